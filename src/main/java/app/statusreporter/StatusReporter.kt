package app.statusreporter

import android.annotation.SuppressLint
import cloud.ellazo.DeviceStatusApi
import app.archive.BackupInfo
import app.archive.BackupRepository
import app.backup.dashboard.BackupDashboard
import app.backup.dashboard.BackupProgress
import app.backup.model2.EmptyMaybe
import app.backup.model2.Maybe
import app.backup.model2.ValueResult
import app.backup.model2.toMaybe
import app.backup.model2.withTrailingSlash
import device.DeviceInfo
import app.di.DestinationRepository
import app.di.DestinationType
import logging.Logger
import app.model.ResourceKind
import app.retry.retry
import app.retry.retryForBody
import app.statusreporter.StatusMappings.addToList
import com.ralrorel.mobile.domain.cloudinfrastructure.api.BackupOptions
import com.ralrorel.mobile.domain.cloudinfrastructure.api.BackupPlan
import com.ralrorel.mobile.domain.cloudinfrastructure.api.DeviceStatus
import com.ralrorel.mobile.domain.cloudinfrastructure.api.InclusionRules
import com.ralrorel.mobile.domain.cloudinfrastructure.api.SpecificParameters
import com.ralrorel.mobile.domain.cloudinfrastructure.api.SystemInfo
import io.reactivex.Flowable as h_2
import io.reactivex.disposables.CompositeDisposable
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * Keeps the status of this device's backup up to date on the server.
 * [start] subscribes to the backup, process and progress information
 * and reports every change of the resulting status.
 */
class StatusReporter(
    private val destinationId: String,
    private val destinationType: DestinationType,
    private val platformResolver: PlatformResolver,
    private val amsResolver: AmsResolver,
    private val statusReporterApi: DeviceStatusApi,
    private val dashboard: BackupDashboard,
    private val backupStateWatcher: BackupRepository,
    private val device: DeviceInfo,
    private val destinationManager: DestinationRepository,
) {
    /**
     * While null, the next status from start() is posted to register the device, and the returned
     * URL is stored here. Later statuses are sent as updates to that URL. stop(), registerDevice()
     * and a missing backup reset it, which forces a new registration.
     */
    private var registeredUrl: URI? = null
    /**
     * Statuses are only sent while this is true. start() sets it and stop() clears it.
     */
    private val running = AtomicBoolean()
    /**
     * What start() subscribes, disposed by stop() so that a later start() doesn't add to it.
     */
    private val subscriptions = CompositeDisposable()

    /**
     * Creates the status reported for this device.
     *
     * @param backupInfo Contains information about the latest backup. May be null.
     * @param processInfo Contains information about what operation is being run
     * and in which state it is. May be null.
     * @return The [DeviceStatus] to send to the server.
     */
    private fun createStatus(
        deviceId: String,
        backupInfo: BackupInfo?,
        progress: Int?,
        processInfo: BackupDashboard.ProcessMonitor?
    ): DeviceStatus {
        // This list is empty when there is no backup info. getValue throws if a desired kind has
        // no entry in StatusMappings.
        val contentTypes = backupInfo?.let { info ->
            ResourceKind.fromInt(info.desiredResources)
                .map { StatusMappings.getContentTypeIds().getValue(it) }
        } ?: listOf()

        // A missing process monitor is reported as IDLE.
        val processType = processInfo?.processType ?: BackupDashboard.ProcessType.IDLE
        val processState = processInfo?.processState ?: BackupDashboard.ProcessState.IDLE
        // Holds at most two texts, phase first and then state. IDLE and any other unmapped value
        // add nothing, so an idle device reports an empty list.
        val info = mutableListOf<String>().apply {
            addToList(StatusMappings.getPhaseTexts().get(key = processType))
            addToList(StatusMappings.getStateTexts().get(key = processState))
        }

        // Report the Backup section of the status.
        val backup = BackupPlan(
            "Mobile backup",
            BackupOptions(
                backupInfo?.encrypted ?: false,
                SpecificParameters(
                    InclusionRules(
                        contentTypes
                    )
                )
            )
        )

        // Report the device section of the status.
        return DeviceStatus(
            backup,
            deviceId,
            backupInfo?.commitTime,
            progress ?: 0,
            info,
            if (contentTypes.isEmpty()) "unknown" else "ok",
            SystemInfo(
                device.versionName,
                StatusMappings.getPlatformNames().getValue(device.deviceType),
                device.model, device.name, "Android", device.release
            )
        )
    }

    /**
     * Creates a status without backup, process or progress information.
     *
     * @param deviceId The device ID reported in the status.
     * @return The [DeviceStatus] to send to the server.
     */
    private fun createEmptyStatus(deviceId: String) = createStatus(
        deviceId,
        null,
        null,
        null
    )

    /**
     * Posts the status to the devices URL and resolves the returned link
     * against it.
     *
     * @param deviceStatus status of device to be sent to cloud
     *
     * @return the device URL
     */
    private fun buildDeviceUrl(
        deviceStatus: DeviceStatus,
        shard: String
    ): URI {
        // The returned link is resolved against the devices URL by java.net.URI rules. For
        // example, ".../devices/" with "abc" gives ".../devices/abc", but without the trailing
        // slash the last segment is replaced.
        val devicesUrl = amsResolver.getDevicesUrl()
        val link =
            statusReporterApi.postDeviceStatus(devicesUrl.toString(), deviceStatus, shard)
                .retryForBody().link
        return devicesUrl.resolve(link)
    }

    /**
     * Stops the reporter. After this, no statuses will be send.
     */
    fun stop() {
        Logger.info("MIGRATION FIXME StatusReporter Stopping. This: ${toString().takeLast(6)}")
        dashboard.setTag("StatusReporter")
        // The next start() then needs a fresh registration, because registeredUrl is cleared as
        // well.
        running.compareAndSet(true, false)
        subscriptions.clear()
        synchronized(this) { registeredUrl = null }
    }

    fun registerDevice(deviceId: String) {
        // The resolved platform name is passed to the API as the shard.
        val platformName = platformResolver.resolve().shard as String
        Logger.info("MIGRATION FIXME StatusReporter, registerDevice, this: ${toString().takeLast(6)}, destinationId: ${destinationId.substring(33)}, About to call empty device status, deviceId: ${deviceId.substring(33)}")
        val emptyStatus = createEmptyStatus(deviceId)

        // The URL returned below is used for one update only and is not stored, so registeredUrl
        // stays null.
        synchronized(this) { registeredUrl = null }
        val url = buildDeviceUrl(emptyStatus, platformName)
        statusReporterApi.updateDeviceStatus(url.toString(), emptyStatus, platformName).retry()
    }

    /**
     * Starts the reporter. Each change of the device status is uploaded
     * to the AMS.
     */
    @SuppressLint("CheckResult")
    fun start() {
        // This is set before subscribing, so the first status that arrives already passes the
        // running check.
        running.compareAndSet(false, true)

        val contentUpdates = dashboard.observeByTag("StatusReporter")
        val progressUpdates = contentUpdates.second.map { ProgressPercentMapper.percentOf(progress = it) }
            .sample(
                when (destinationType) {
                    // Cloud destinations use a 20-second period, and all other destinations use 1
                    // second.
                    DestinationType.CLOUD -> 20L
                    else -> 1L
                }, TimeUnit.SECONDS
            )

        // Selects the backup whose id equals destinationId, or an empty value when there is none.
        val lastBackups = backupStateWatcher.getBackups().map { backupInfoList ->
            backupInfoList.firstOrNull { it.id == destinationId }.toMaybe()
        }
        // Only empty values get through, meaning the backup for this destination has disappeared.
        val missingBackups = lastBackups.filter { option ->
            EmptyOptionFilter.isEmptyOption(option = option)
        }.distinctUntilChanged()
        // The backup of this destination is gone: delete the device on the server.
        subscriptions.add(missingBackups.subscribe { option ->
            if (running.get()) {
                // Failures are logged and swallowed, so one failed delete does not stop later
                // notifications.
                try {
                    // The device URL is the archive id resolved against the devices URL, with a
                    // trailing slash added.
                    val archiveId = destinationManager.getDestinationById(destinationId).path
                    val url = amsResolver.getDevicesUrl().resolve(archiveId).toString().withTrailingSlash()
                    val platformName = platformResolver.resolve().shard as String
                    Logger.info("MIGRATION FIXME Deleting device, this: ${toString().takeLast(6)}, archiveId ${archiveId.substring(33)}, url: $url")
                    statusReporterApi.deleteDevice(url, platformName).retry()
                } catch (ex: Exception) {
                    Logger.warn(option.toString())
                }
            }
            // The registration is cleared even when the reporter is not running, so the next
            // status registers the device again.
            synchronized(this@StatusReporter) {
                registeredUrl = null
            }
        })

        val handleMostRecentBackup =
            { backupInfo: Maybe<BackupInfo>, processInfo: BackupDashboard.ProcessMonitor, progress: Int ->
                backupInfo.value
                    ?.let { info ->
                        Logger.debug("MIGRATION FIXME StatusReporter BackupInfo handling: this: ${toString().takeLast(6)}, destinationId: ${destinationId.substring(33)}, archiveId: ${info.archiveId}, backupinfo: $info, processInfo: $processInfo, progress: $progress")
                        // A backup without an archive id produces no status. The status carries
                        // the destination's archive id, not the one in info.
                        if (info.archiveId.isNotEmpty()) {
                            val archiveId = destinationManager.getDestinationById(destinationId).path
                            ValueResult(createStatus(archiveId, info, progress, processInfo))
                        } else EmptyMaybe<DeviceStatus>()
                    }
                    ?: EmptyMaybe<DeviceStatus>()
            }

        // Each combined value is built by handleMostRecentBackup and then expanded by
        // pollUntilDone.
        val statuspipeline = h_2.combineLatest(
            lastBackups,
            contentUpdates.first,
            progressUpdates, handleMostRecentBackup
        ).map { InProgressPoller.pollUntilDone(status = it) }

        subscriptions.add(h_2.switchOnNext(statuspipeline).distinctUntilChanged()
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribeWith(object : io.reactivex.subscribers.DisposableSubscriber<DeviceStatus>() {
                override fun onComplete() {
                }

                override fun onError(t: Throwable) {
                    Logger.error(t, "Error when listening to database changes, this: ${this@StatusReporter.toString().takeLast(6)}")
                }

                override fun onNext(deviceStatus: DeviceStatus) {
                    // Statuses that arrive after stop() are dropped.
                    if (!running.get()) {
                        return
                    }
                    try {
                        val platformName = platformResolver.resolve().shard as String
                        synchronized(this@StatusReporter) {
                            // The first status is posted, and that post is also the send for this
                            // status. Later statuses are sent as updates to the stored URL.
                            if (registeredUrl == null) {
                                registeredUrl = buildDeviceUrl(
                                    deviceStatus = deviceStatus,
                                    shard = platformName
                                )
                                Logger.info("MIGRATION FIXME StatusReporter Registering device. This: ${this@StatusReporter.toString().takeLast(6)}, destinationId: ${destinationId.substring(33)}, url: $registeredUrl")
                            } else {
                                Logger.info("MIGRATION FIXME StatusReporter Updating device. This: ${this@StatusReporter.toString().takeLast(6)}, destinationId: ${destinationId.substring(33)}, url: $registeredUrl")
                                statusReporterApi.updateDeviceStatus(
                                    registeredUrl.toString(),
                                    deviceStatus,
                                    platformName
                                ).retry()
                            }
                        }
                    } catch (ex: Exception) {
                        // The exception is handled here, so a failed send is logged and does not
                        // propagate out of this handler.
                        Logger.error(
                            ex,
                            "StatusReporter Unable to send the status, this: ${this@StatusReporter.toString().takeLast(6)}"
                        )
                    }
                }
            }))
    }

    /**
     * Re-emits a status of a running operation every 20 seconds, emits a
     * finished status once and nothing for an empty option.
     */
    object InProgressPoller {
        /**
         * Only created for a ValueResult, so the cast in currentStatus holds. The tick argument is
         * ignored.
         */
        class DeviceStatusExtractor(val status: Maybe<DeviceStatus>) {
            fun currentStatus(it: Long) = (status as ValueResult<*>).first as DeviceStatus
        }

        fun pollUntilDone(status: Maybe<DeviceStatus>): h_2<DeviceStatus> {
            return when (status) {
                is ValueResult -> when (status.first.getInProgress()) {
                    true -> h_2.interval(0L, 20L, TimeUnit.SECONDS).map(
                        DeviceStatusExtractor(status)::currentStatus
                    )
                    else -> h_2.just(status.first)
                }
                else -> h_2.empty()
            }
        }
    }

    object ProgressPercentMapper {

        /**
         * Calculates how much of a running backup or restore is done, as a
         * number between 0 and 100.
         *
         * @param progress The progress of the current operation.
         * @return The percentage for a backup or restore, otherwise 0.
         */
        fun percentOf(progress: BackupProgress): Int {
            when {
                // An end time of 0 returns 0 before the division. Otherwise the result would be
                // NaN or infinite, and roundToInt throws on NaN.
                progress.endTime == 0L -> return 0
                progress.type == BackupProgress.OperationType.BACKUP ||
                        progress.type == BackupProgress.OperationType.RESTORE -> {
                    // For example, start 30 and end 120 gives 30 / 120 * 100 = 25.
                    val percent = progress.startTime.toDouble() / progress.endTime * 100
                    return percent.roundToInt() // Return the backup percentage
                }
                else -> return 0
            }
        }
    }

    object EmptyOptionFilter {

        /**
         * Checks whether the option holds no backup info for this destination.
         */
        fun isEmptyOption(option: Maybe<BackupInfo>): Boolean {
            // Any non-empty Maybe counts as present, whatever value it holds.
            return option is EmptyMaybe
        }
    }
}
