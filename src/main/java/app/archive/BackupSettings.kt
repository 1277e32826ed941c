package app.archive

import ud.o_2

/**
 * statusFlow is the only read-only property. The notified, forced and retained flags can only be
 * set through this interface.
 */
interface BackupSettings {

    var isWifiOnly: Boolean

    var isCompressionEnabled: Boolean

    var isCharging: Boolean

    var isRetryOnError: Boolean

    var lastRunTime: Long

    var isVerified: Boolean

    var isLocked: Boolean

    var isSilent: Boolean

    var isDeleted: Boolean

    var isActive: Boolean

    var token: String

    var name: String

    var isEnabled: Boolean

    var isSyncing: Boolean

    val statusFlow: o_2<Boolean>

    var isUpdated: Boolean

    fun setNotified(notified: Boolean)

    var serverUrl: String

    var userName: String

    fun setForced(forced: Boolean)

    fun setRetained(retained: Boolean)

    var timeout: Long

    var priority: Int
}
