package app.archive

import io.reactivex.Observable as o_2

/**
 * The app's settings. statusFlow emits the wifi-only flag (isDeleted) whenever it is written.
 * accountId and retryCount are read-only here; they are written through setName and setPriority.
 */
interface BackupSettings {

    val statusFlow: o_2<Boolean>

    val accountId: String

    fun setName(value: String)

    val retryCount: Int

    fun setPriority(value: Int)

    fun isAutoBackupEnabled(): Boolean

    fun setLocked(value: Boolean)

    var isRetryOnError: Boolean

    var isCharging: Boolean

    var isEnabled: Boolean

    var isDeleted: Boolean

    var isNotified: Boolean

    var isRetained: Boolean

    var isCompressionEnabled: Boolean

    var isSilent: Boolean

    var isSyncing: Boolean

    var isWifiOnly: Boolean

    var isOffline: Boolean

    var isScheduled: Boolean

    var isCancelled: Boolean

    var createdTime: Long

    var label: String?

    var nextRunTime: Long

    var isActive: Boolean

    var token: String?

    var path: String?
}
