/*
 * Holds the options of one manual backup run and turns them into WorkManager input Data;
 * WorkerParamsKt reads the values back under the same keys. Because userPassword is a CharArray,
 * equals and hashCode compare and hash it by content, so two instances with the same password
 * characters are equal.
 */
package app.operation

import androidx.work.Data
import androidx.work.workDataOf

data class ManualBackupParams(
    val manualOperation: Boolean,
    val manuallyBackedUpItemId: String?,
    val userPassword: CharArray?,
    val savePassword: Boolean,
    val messengerId: Int,
) {
    /**
     * Computed once at construction, which is safe because manuallyBackedUpItemId is a val.
     */
    private val hasManuallyBackedUpItemId: Boolean = manuallyBackedUpItemId != null

    fun getHasItemId(): Boolean = hasManuallyBackedUpItemId

    /**
     * Null item id and null password are stored as null values. The password goes in as a String,
     * and WorkerParamsKt turns it back into a CharArray.
     */
    fun toWorkData(): Data {
        return workDataOf(
            IS_MANUAL_OPERATION_KEY to manualOperation,
            MANUAL_BACKED_UP_ITEM_KEY to manuallyBackedUpItemId,
            USER_PASSWORD_KEY to userPassword?.let { String(it) },
            SAVE_PASSWORD_KEY to savePassword,
            MESSENGER_ID_KEY to messengerId
        )
    }

    /**
     * Leaves out userPassword and messengerId, so logging an instance does not print the password.
     */
    override fun toString(): String {
        return "manualOperation: [$manualOperation], manuallyBackedUpItemId: [$manuallyBackedUpItemId]" +
                ", savePassword: [$savePassword]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ManualBackupParams) return false

        if (manualOperation != other.manualOperation) return false
        if (manuallyBackedUpItemId != other.manuallyBackedUpItemId) return false
        // Compares the arrays by content: two null passwords are equal, but null and an empty
        // array are not.
        if (!userPassword.contentEquals(other.userPassword)) return false
        if (savePassword != other.savePassword) return false
        if (messengerId != other.messengerId) return false

        return true
    }

    /**
     * Force kotlin to use "contentHashCode" for "userPassword" field instead of object hashCode
     */
    override fun hashCode(): Int {
        var result = if (manualOperation) 1 else 0
        result = 31 * result + (manuallyBackedUpItemId?.hashCode() ?: 0)
        result = 31 * result + (userPassword?.contentHashCode() ?: 0)
        result = 31 * result + (if (savePassword) 1 else 0)
        result = 31 * result + messengerId.hashCode()
        return result
    }

    companion object {
        const val IS_MANUAL_OPERATION_KEY = "IS_MANUAL_OPERATION_KEY"
        const val MANUAL_BACKED_UP_ITEM_KEY = "MANUAL_BACKED_UP_ITEM_KEY"
        const val USER_PASSWORD_KEY = "USER_PASSWORD_KEY"
        const val SAVE_PASSWORD_KEY = "SAVE_PASSWORD_KEY"
        const val MESSENGER_ID_KEY = "MESSENGER_ID_KEY"
        /**
         * Used as the messengerId when the Data has no MESSENGER_ID_KEY.
         */
        const val NO_MESSENGER_SPECIFIED = -1
    }
}
