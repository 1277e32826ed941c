package restore

/**
 * How a scheduled item is restored: needVerify skips items already on the device (duplicates),
 * enableDeepScan skips items deleted from the device since the backup.
 */
data class ItemState(val needVerify: Boolean, val enableDeepScan: Boolean)
