/*
 * Sends a user feedback report as one Completable. It collects log files and screenshot
 * attachments, logs in to the report service, creates a report filled with the text, account
 * names, a device id and device settings, uploads each attachment and commits the report. Between
 * network steps it waits on an optional latch held in an AtomicReference, which lets the caller
 * pause the send, and it honors thread interruption. Log files it obtained are deleted afterwards
 * whether the send succeeded or not.
 */
package app.feedback

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import app.archive.BackupSettings
import app.di.DestinationRepository
import logging.Logger2
import com.ralrorel.mobile.domain.wrm.entity.ReportEntity
import device.DeviceInfo
import io.reactivex.Completable
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class FeedbackSender(private val context: Context,
                     private val logsProvider: FeedbackLogsProvider,
                     private val reportProvider: FeedbackLoginProvider,
                     private val androidDevice: DeviceInfo,
                     private val settingsStorage: BackupSettings,
                     private val destinationManager: DestinationRepository) {
    fun sendFeedback(feedbackEmail: String,
                     feedbackText: String,
                     screenShootsUris: Set<Uri>,
                     refWithCountDownLatch: AtomicReference<CountDownLatch?>): Completable {
        // Nothing runs until the Completable is subscribed, and an exception thrown inside becomes
        // the Completable's error.
        return Completable.fromCallable {
            Logger2.debug("sendFeedback " + feedbackText + " \n " + screenShootsUris)
            val attachments = HashMap<String, Uri>()
            var logFiles: List<File>? = null
            try {
                logFiles = logsProvider.logFiles
                for (file in logFiles) {
                    // Attachments are keyed by name in a HashMap, so a screenshot with the same
                    // name as a log file replaces it.
                    attachments[file.name] = Uri.fromFile(file)
                }
                for (uri in screenShootsUris) {
                    var name: String? = null
                    // The provider's display name is used when it is present and non-blank.
                    // Otherwise the Uri's last path segment is used.
                    val cursor:Cursor? = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    if (cursor != null) {
                        name = cursor.use {
                            if (it.moveToFirst()) {
                                val nameTmp = it.getString(0)
                                if (nameTmp.isNullOrBlank()) null else nameTmp
                            } else {
                                null
                            }
                        }
                    }
                    if (name == null) {
                        name = uri.lastPathSegment
                    }
                    // If the Uri has no path segment either, the !! throws and the whole send
                    // fails.
                    attachments[name!!] = uri
                }
                awaitLatch(refWithCountDownLatch)
                val session: ReportSession = reportProvider.loginApi
                session.login("mobile", "FEEDBACK_PASSWORD_PLACEHOLDER")
                awaitLatch(refWithCountDownLatch)
                val reportFactory = session.getReportFactory()
                awaitLatch(refWithCountDownLatch)

                val entity =
                        ReportEntity()
                entity.details = feedbackText + "\n\n\n" + feedbackEmail
                entity.reporter = logsProvider.accountNames.toString()
                entity.deviceID = findOtherDeviceId()
                // Only the characters after the first 33 of the id are logged.
                val substring = entity.deviceID.substring(33)

                Logger2.debug("MIGRATION FIXME Feedback got deviceId: $substring")

                val info = ReportEntity.ReportInfo()
                info.deviceType = androidDevice.deviceType.toString()
                info.osType = androidDevice.osOrdinal.toString()
                info.osVersion = androidDevice.release
                info.model = androidDevice.model
                info.name = androidDevice.name
                info.buildVersion = logsProvider.appVersion
                info.productName = context.packageName
                info.requiredNetworkReachability = if (settingsStorage.isDeleted) "WIFI" else "ANY"
                info.continuousBackup = settingsStorage.isOffline.toString()
                entity.info = info

                val upload = reportFactory.createReport(entity)
                val attachmentAdder: AttachmentAdder = upload.attachmentAdder
                for ((key, uri) in attachments) {
                    awaitLatch(refWithCountDownLatch)
                    attachmentAdder.addAttachment(key, uri)
                }
                awaitLatch(refWithCountDownLatch)
                val committedReport = upload.commit()
                // A report that comes back uncommitted is turned into an IOException, so
                // subscribers see an error.
                if (!committedReport.committed) {
                    throw IOException("The feedback was not sent")
                }
            } finally {
                // Screenshot Uris are not touched. Only the generated log files are removed, also
                // when a step above threw.
                if (logFiles != null) {
                    for (file in logFiles) {
                        file.delete()
                    }
                }
            }
        }
    }

    // Prefers the id of a destination that does not belong to this device
    private fun findOtherDeviceId(): String {
        // Returns the matching destination's id, not its path. With no destinations, or all of
        // them matching the device, the device's own id is used.
        for (destination in destinationManager.destinations) {
            if (destination.path != androidDevice.id) {
                return destination.id
            }
        }
        return androidDevice.id
    }

    private fun checkInterrupted() {
        if (Thread.interrupted()) {
            throw InterruptedException("sendFeedback was interrupted")
        }
    }

    private fun awaitLatch(refWithCountDownLatch: AtomicReference<CountDownLatch?>) {
        val lath = refWithCountDownLatch.get()
        // With no latch set there is no wait. Otherwise this blocks until the latch reaches zero,
        // and the check afterwards also clears the interrupt flag when it throws.
        lath?.await()
        checkInterrupted()
    }
}
