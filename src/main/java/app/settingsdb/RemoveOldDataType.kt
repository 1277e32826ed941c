package app.settingsdb

/**
 * The enum to check whether it needed to remove old user data after login or not.
 */
enum class RemoveOldDataType {
    /** do not remove any old data from app data */
    KEEP_OLD_DATA,

    /**
     * Remove old data only when migration returned a present value of true.
     */
    REMOVE_OLD_DATA_IF_SUCCESS,

    /**
     * Remove old data when migration returned any present value, true or false.
     */
    REMOVE_OLD_DATA_IF_OK,

    /** Do remove old data after migration in any case */
    REMOVE_OLD_DATA_ANY_CASE,
}
