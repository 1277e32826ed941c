package app.model

/**
 * Available device classes.
 * @param id numeric id of the device class
 *
 */
enum class DeviceClass(val id: Int) {
    /**
     * Ids are explicit, so reordering the constants never changes their id values.
     */
    UNKNOWN(0),
    PHONE(1),
    TABLET(2),
    DESKTOP(3)
}
