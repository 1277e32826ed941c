/*
 * Presents backup settings as properties and lists, through RxJava, the destinations that pass
 * shouldMigrate(true). Each stored property reads and writes the BackupSettings field named in its
 * getter, which often differs from the property name; isWifiOnly, for one, goes to
 * settings.isDeleted. supportsBackup, supportsRestore and supportsSync are constant true, so the
 * derived flags reduce to the stored ones they combine. The password helpers fan out over the same
 * filtered destination list.
 */
package app.archive2

import app.archive.BackupSettings
import app.di.Destination
import app.di.DestinationRepository
import app.di.DestinationType
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single

class DestinationSettingsState(
    private val destinationManager: DestinationRepository,
    private val settings: BackupSettings
) {
    val flagFlow = settings.statusFlow

    var isAutoArchive: Boolean
        get() = settings.isRetryOnError
        set(resume) {
            settings.isRetryOnError = resume
        }

    var isScheduledFlag: Boolean
        get() = settings.isCharging
        set(flag) {
            settings.isCharging = flag
        }

    var isNotificationsEnabled: Boolean
        get() = settings.isEnabled
        set(enabled) {
            settings.isEnabled = enabled
        }

    var isWifiOnly: Boolean
        get() = settings.isDeleted
        set(wifiOnly) {
            settings.isDeleted = wifiOnly
        }

    var isRoaming: Boolean
        get() = settings.isNotified
        set(enabled) {
            settings.isNotified = enabled
        }

    var isCompressed: Boolean
        get() = settings.isRetained
        set(value) {
            settings.isRetained = value
        }

    var isCompressionEnabled: Boolean
        get() = settings.isCompressionEnabled
        set(value) {
            settings.isCompressionEnabled = value
        }

    /**
     * Because supportsRestore is always true, this equals isNotificationsEnabled, that is
     * settings.isEnabled.
     */
    val isSupportedAndActive: Boolean get() = supportsRestore && isNotificationsEnabled

    val supportsBackup: Boolean
        get() = true

    /**
     * Reduces to !settings.isOffline && settings.isScheduled; for example, isOffline false and
     * isScheduled true give true, and pausing turns it false.
     */
    val canUseEncryption: Boolean
        get() = supportsBackup && !isPaused && supportsSync && isNetworkAvailable

    var isRestoreSupported: Boolean
        get() = settings.isSilent
        set(value) {
            settings.isSilent = value
        }

    var isPasswordRequired: Boolean
        get() = settings.isSyncing
        set(required) {
            settings.isSyncing = required
        }

    var isEncrypted: Boolean
        get() = settings.isWifiOnly
        set(encrypted) {
            settings.isWifiOnly = encrypted
        }

    var isPaused: Boolean
        get() = settings.isOffline
        set(paused) {
            settings.isOffline = paused
        }

    /**
     * Turns continuous backup off (isPaused, the "continuousBackup" setting that the settings'
     * switch shows); the backup works are planned by it.
     */
    fun disableAutoSync() {
        // Writes false to settings.isOffline, so canUseEncryption then depends on
        // isNetworkAvailable alone.
        isPaused = false
    }

    val supportsRestore: Boolean
        get() = true

    val supportsSync: Boolean
        get() = true

    var isNetworkAvailable: Boolean
        get() = settings.isScheduled
        set(value) {
            settings.isScheduled = value
        }

    var isSyncRunning: Boolean
        get() = settings.isCancelled
        set(value) {
            settings.isCancelled = value
        }

    var backupTimestamp: Long
        get() = settings.createdTime
        set(value) {
            settings.createdTime = value
        }

    var archiveName: String?
        get() = settings.label
        set(value) {
            settings.label = value
        }

    var retentionTime: Long
        get() = settings.nextRunTime
        set(value) {
            settings.nextRunTime = value
        }

    var isAutoUpdate: Boolean
        get() = settings.isActive
        set(autoUpdate) {
            settings.isActive = autoUpdate
        }

    /**
     * Always true, since both parts are constant.
     */
    val isSyncAllowed: Boolean
        get() = supportsBackup && supportsSync

    var password: String?
        get() = settings.token
        set(password) {
            settings.token = password
        }

    var deviceName: String?
        get() = settings.path
        set(deviceName) {
            settings.path = deviceName
        }

    /**
     * Subscribes to forgetAllArchivesPasswords for every active destination at once through
     * flatMapCompletable. The result completes after all of them complete, fails on the first
     * error, and completes at once for an empty list.
     */
    fun clearAllArchivesPasswords(): Completable =
        activeDestinations
            .flattenAsObservable { list -> list.asIterable() }
            .flatMapCompletable { completable -> DestinationToFlagsMapper.invoke(completable) }

    /**
     * Being a getter, each access builds a new Single, and each subscription queries the
     * repository again.
     */
    val activeDestinations: Single<List<Destination>>
        get() = Single.fromCallable { destinationManager.getDestinations().filter { item -> item.shouldMigrate(true) } }

    /**
     * Sums countArchivePasswords over the active destinations, so counts of 2 and 3 give 5, and an
     * empty list gives 0.
     */
    val countActiveDestinations: Single<Int>
        get() = activeDestinations.map { items -> CountResourcesMapper.invoke(items) }

    /**
     * Applies the same filter as activeDestinations, but only to destinations of type CLOUD.
     */
    val cloudDestinations: Single<List<Destination>>
        get() = Single.fromCallable { destinationManager.getDestinationsByType(DestinationType.CLOUD).filter { item -> item.shouldMigrate(true) } }

    private object DestinationToFlagsMapper : (Destination) -> CompletableSource {
        override fun invoke(it: Destination): CompletableSource {
            return it.statistics.forgetAllArchivesPasswords()
        }
    }

    private object CountResourcesMapper : (List<Destination>) -> Int {
        override fun invoke(items: List<Destination>): Int {
            return items.map { item -> item.statistics.countArchivePasswords() }.sum()
        }
    }
}
