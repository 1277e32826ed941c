/*
 * Represents one cloud backup destination by keeping its identity, metadata and archive id, and
 * handing out the collaborators it was built with through the DestinationWithStats getters.
 * Construction copies the metadata and, in init, falls back to the device id when the archive id
 * is empty. activate releases the dashboard and starts the status reporter, and awaitCompletion
 * stops that reporter and may run session work on a short-lived thread. Item lookups try the
 * desktop cache before the cloud cache. Owner changes are written into the metadata and then saved
 * asynchronously through the destination repository.
 */
package app.destination.cloud

import analysis.DestinationResourceStore
import analysis.ResourceAnalyzer
import analysis.StatisticsRepository
import app.archive.WelroLixRepository as ArchiveAuthorizerDownloader
import app.archive.ZalvaLixStore
import app.archive.BackupInfoRepository
import app.archive.BackupRepository
import app.archive.CloudArchiveCache
import app.archive.ResourceOriginStore
import app.archive2.DestinationSettingsState
import app.auth.ArchiveOpener
import app.auth.AuthResolver
import app.auth.AuthSession
import app.auth.EncryptedArchiveOpener
import app.auth.PasswordAuthSession
import app.backup.dashboard.BackupDashboard
import app.backup.model3.Backup
import app.contacts2.ContactResource
import app.backup.model3.Identifiable
import app.backup.model3.ItemId
import app.backup2.ContentBackup
import app.di.CompletionWaiter
import app.di.DestinationRepository
import app.di.DestinationType
import app.di.DestinationWithStats
import app.login2.PasswordGate
import app.login2.LoginView
import app.network.DiscoveredInterceptor
import app.statusreporter.AccountInfoResolver
import app.statusreporter.StatusReporter
import com.ralrorel.mobile.domain.serialization.AddedResource
import com.ralrorel.mobile.domain.serialization.wrm.toCalendarResourceItem as serializeCalendar
import com.ralrorel.mobile.domain.serialization.wrm.toAddedItem as serializeContact
import com.ralrorel.mobile.domain.serialization.wrm.toEventResourceItem as serializeEvent
import com.ralrorel.mobile.domain.serialization.wrm.toContactGroupEntity as serializeGroup
import com.ralrorel.mobile.domain.serialization.wrm.MediaResourceMapper.toTransferItem as serializeMedia
import com.ralrorel.mobile.domain.serialization.wrm.MessageMapper.toMessageItem as serializeMessage
import com.ralrorel.mobile.domain.serialization.wrm.MessageMapper.toThreadItem as serializeThread
import device.DeviceInfo
import kotlin.concurrent.thread
import kotlin.reflect.KFunction
import okhttp3.OkHttpClient as z_2
import logging.Logger2
import restore.RestoreService

class CloudDestinationItem(
    private val itemId: String,
    private val itemType: DestinationType,
    private val origin: String,
    metaData: Map<String, String>,
    private var archiveId: String,
    private val destinationManager: DestinationRepository,
    private val device: DeviceInfo,
    private val passwordAuthorization: AuthSession,
    private val oauthAuthorization: AuthSession,
    private val archiveCache: CloudArchiveCache,
    private val desktopArchiveCache: ArchiveAuthorizerDownloader,
    private val mobileArchiveAuthorizer: ArchiveOpener,
    private val desktopArchiveAuthorizer: EncryptedArchiveOpener,
    private val discoveredInterceptor: DiscoveredInterceptor,
    private val httpClient: z_2,
    val analyzer: ResourceAnalyzer,
    val wrmHashCollector: HashUpdater,
    val backuper: ContentBackup,
    private val restorer: RestoreService,
    private val dashboard: BackupDashboard,
    private val accountInfoResolver: AccountInfoResolver,
    private val authResolver: AuthResolver,
    val analyzerStorage: DestinationResourceStore,
    val analyzerResultStorage: StatisticsRepository,
    private val serverStorage: ResourceOriginStore,
    private val backupInfoStorage: BackupInfoRepository,
    private val zalvaLixStorage: ZalvaLixStore,
    private val backupStateWatcher: BackupRepository,
    private val settingsState: DestinationSettingsState,
    private val statusReporter: StatusReporter
) : DestinationWithStats, CompletionWaiter {

    /**
     * toMutableMap makes a fresh copy, so setOwner writes here and never into the map the caller
     * passed in.
     */
    private var metaData: MutableMap<String, String?> = metaData.toMutableMap()
    private var currentTask: LoginView? = null
    /**
     * Gets this item while the constructor is still running, before the init block and the
     * serializer references at the end are assigned.
     */
    private val itemState = BackupRunner(this)

    override fun getSecurityPolicy() = desktopArchiveCache

    fun getDevice() = device

    override fun getSyncSettings() = mobileArchiveAuthorizer

    override fun getSyncSettingsLegacy() = settingsState

    /**
     * Only changes the value that getPath returns. Nothing is saved here, unlike in setOwner.
     */
    override fun setAlias(newArchiveId: String) {
        Logger2.debug("MIGRATION FIXME Changing archiveId. ${id.substring(33)}, old: ${getPath().substring(33)}, new: ${newArchiveId.substring(33)}")
        setArchiveId(newArchiveId)
    }

    override fun openArchive(
        archive: Backup
    ): PasswordGate = ZalvaLixRetry(this, archive, archive.itemId)

    override fun getGroupSerializer() = groupFlow

    override fun getBackupStatistics() = discoveredInterceptor
    override fun getRetentionSettings() = desktopArchiveAuthorizer

    override fun getMediaSerializer() = mediaFlow
    override fun getMessageSerializer() = messageFlow

    override fun getMetadata() = metaData

    override fun getThreadSerializer() = threadFlow
    override fun getCredentials() = passwordAuthorization

    override fun getHealth() = itemState

    override fun getProgressTracker() = accountInfoResolver

    override fun getBackupPlan() = authResolver

    fun setArchiveId(id: String) {
        archiveId = id
    }

    /**
     * The dashboard is released before the status reporter starts. awaitCompletion later stops
     * that reporter.
     */
    fun activate() {
        Logger2.info("Activating ${getType()} DestinationItem:$id ${getOrigin()}")
        getEncryptionKey().release()

        statusReporter.start()
    }

    override fun getTaskScheduler() = serverStorage
    override fun getHttpClient() = httpClient

    override fun getEncryptionKey() = dashboard

    override fun getStatistics() = zalvaLixStorage
    override fun getConnectionInfo() = restorer


    override fun getType() = itemType
    override fun setOptions(value: LoginView?) {
        currentTask = value
    }


    override fun getCertificates() = archiveCache
    /**
     * Reflects the login state of the password session, not the OAuth one.
     */
    override fun isEnabled() = getCredentials().isLoggedIn()

    /**
     * last set to true, or a logged-out session, skips the background work; the status reporter is
     * stopped in every case.
     */
    override fun awaitCompletion(last: Boolean) {
        Logger2.info("Unlinking destination item $this")

        statusReporter.stop()
        if (!last && isEnabled) {
            // The session is closed in the background; wait at most five seconds for it.
            val thread = thread {
                try {
                    getCertificates().openSession()
                } catch (e: Exception) {
                    Logger2.error("endMobileArchiveSession $e")
                }
            }
            // interrupt is sent whether or not the thread finished within 5000 ms; on a finished
            // thread it has no effect.
            thread.join(5000)
            thread.interrupt()
        }
    }

    override fun getId() = itemId

    override fun getName() = getMetadata()["name"]

    override fun getOrigin() = origin

    override fun setOrigin(deviceId: String) {
        statusReporter.registerDevice(deviceId)
    }


    override fun getArchiveOptions() = currentTask

    /**
     * The desktop archive cache wins. The cloud cache is asked only when the first lookup returns
     * null, and the same refresh flag goes to both.
     */
    override fun getItem(id: ItemId, refresh: Boolean): Identifiable? {
        return getSecurityPolicy().getItem(id, refresh)
                ?: getCertificates().getItem(id, refresh)
    }

    /**
     * The metadata changes at once, but the save runs on the io scheduler and this method returns
     * before it finishes. A failed save is only logged.
     */
    override fun setOwner(value: String?) {
        getMetadata()["sourceName"] = value
        io.reactivex.Completable.fromAction { destinationManager.saveDestination(this) }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({ Logger2.debug("di:$this") }, { Logger2.exception(it, "name") })

    }

    // Falls back to the device name when no non-blank source name is stored.
    override fun getOwner(): String? {
        return getMetadata()["sourceName"]?.takeIf { it.isNotBlank() } ?: getDevice().name
    }

    override fun getEventSerializer() = eventFlow
    override fun getPath() = archiveId
    override fun getDestinationInfo() = backupInfoStorage
    override fun getCalendarSerializer() = calendarFlow

    /**
     * Returns false when the credentials are not a PasswordAuthSession, or when no password is
     * stored.
     */
    override fun isValid() = (getCredentials() as? PasswordAuthSession)?.loadPassword() != null

    /**
     * The name can be null, in which case it prints as "null".
     */
    override fun toString() = "${getType()} $id ${getOrigin()} $name"

    override fun getOauthAuthorization() = oauthAuthorization

    override fun getContactSerializer() = contactFlow

    /**
     * Parsed as !empty || (checkMigration && isValid). For example, platform "x" gives true no
     * matter what the flag is; a null platform with checkMigration true and a stored password also
     * gives true.
     */
    override fun shouldMigrate(checkMigration: Boolean): Boolean {
        return !getTaskScheduler().getPlatform().isNullOrEmpty() || checkMigration && isValid
    }

    /**
     * Runs after the fields declared above it but before the serializer references below. Code
     * here must not read those references, because they are still null.
     */
    init {
        if (getPath() == "") {
            setArchiveId(getDevice().id)
            Logger2.debug("MIGRATION FIXME Initializing CloudDestinationItem, setting archiveId = device.id")
        }
        Logger2.debug(
            "MIGRATION FIXME Initializing CloudDestinationItem, ${id.substring(33)}->" + getPath().substring(
                33
            )
        )

    }

    /**
     * Each reference below is handed out unchanged by the matching get…Serializer method. Media
     * items are keyed by String, and all the others by Long.
     */
    private val contactFlow: KFunction<AddedResource<Long>> = ContactResource::serializeContact
    private val groupFlow: KFunction<AddedResource<Long>> = ::serializeGroup

    private val messageFlow: KFunction<AddedResource<Long>> = ::serializeMessage
    private val threadFlow: KFunction<AddedResource<Long>> = ::serializeThread

    private val calendarFlow: KFunction<AddedResource<Long>> = ::serializeCalendar
    private val eventFlow: KFunction<AddedResource<Long>> = ::serializeEvent

    private val mediaFlow: KFunction<AddedResource<String>> = ::serializeMedia
}
