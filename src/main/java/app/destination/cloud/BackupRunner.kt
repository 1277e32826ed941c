/*
 * Runs the backup or the resource analysis for one cloud destination when a PIN entry callback
 * fires. onPinDigits checks permissions and then either resumes a backup that still has pending
 * resources, or refreshes hashes, analyzes and then starts the backup. onPinCleared only analyzes.
 * A shared AtomicBoolean lets one callback run at a time per runner, and a call that arrives while
 * another runs returns at once without doing anything. On interruption the destination's stored
 * analyzer state is cleared and the exception is rethrown.
 */
package app.destination.cloud

import app.backup.model2.AppConfig
import app.backup.model2.blockingAwait as awaitCompletion
import app.di.PinEntryListener
import app.model.ResourceKind
import com.ralrorel.mobile.domain.exception.ArchiveSessionExpiredException
import com.ralrorel.mobile.domain.exception.OutOfDevicesException
import com.ralrorel.mobile.domain.wrm.backup.WrmBackupException
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger2

class BackupRunner(private val destinationItem: CloudDestinationItem) : PinEntryListener {
    /**
     * True only while a callback body runs; the finally blocks reset it even when an exception or
     * an early return leaves the method.
     */
    private val running = AtomicBoolean()

    /**
     * Throws only when AppConfig.isDeviceAccessAllowed is true and the tracker denies the path;
     * when that flag is false, no check is made.
     */
    private fun checkPermissions(devicePath: String) {
        if (AppConfig.isDeviceAccessAllowed && !destinationItem.progressTracker.hasPermission(devicePath, true)) {
            throw WrmBackupException("No backup permissions", OutOfDevicesException())
        }
    }

    /**
     * Refreshes the hashes first when needed, then blocks until the analyzer has finished with
     * this destination.
     */
    private fun analyzeResources(resourceKinds: Int) {
        with(destinationItem) {
            val archive = certificates.fetchArchive(path, true)
            val backup = archive?.getLastBackup()
            val devicesHostName: String? = backup?.hostName
            // For example, with no archive or no last backup devicesHostName is null, so any
            // non-null stored state forces a refresh; missing hashes force one as well.
            if (devicesHostName != analyzerStorage.getStoredState(this) || !analyzerStorage.hasHashes(this)) {
                Logger2.debug("Updating hashes for %s", this@BackupRunner.destinationItem)
                wrmHashCollector.updateHashes(resourceKinds)
            }
            Logger2.debug("Analyzing resources for %s", this@BackupRunner.destinationItem)
            val resourceTypes = ResourceKind.fromInt(resourceKinds).flatMap { it.resourceTypes }.toSet()
            try {
                // Only this one destination is passed, so the first value is its result, and
                // awaitCompletion blocks the calling thread.
                analyzer.analyze(setOf(this), resourceTypes).values.first().awaitCompletion()
            } catch (e: InterruptedException) {
                // Stops the analysis for this destination before the interruption is passed up.
                analyzer.cancel(destinationItem.id)
                throw e
            }
        }
    }

    override fun onPinDigits(resourceKinds: Int, pin: CharArray?) {
        if (running.compareAndSet(false, true)) {
            try {
                Logger2.important("Starting the backup operation for %s (resources %s) with%s a password", destinationItem, resourceKinds, if (pin == null) "out" else "")
                val oldId = destinationItem.id.substring(33)
                val newId = destinationItem.path.substring(33)
                Logger2.info("MIGRATION FIXME Starting a backup, checking device quota, $oldId->$newId")

                checkPermissions(destinationItem.path)
                // Attempts are indexed 0..2; each return leaves onPinDigits itself, not just the
                // lambda, and the finally still runs.
                repeat(3) {
                    try {
                        with(destinationItem) {
                            // Pending resources skip the analysis and the backup resumes directly.
                            if (analyzerResultStorage.hasPendingResources()) {
                                Logger2.debug("There are resources not backed up yet for %s, resuming backup", destinationItem)
                                backuper.startBackup(resourceKinds, pin)
                                return // successful
                            } else {
                                analyzeResources(resourceKinds)
                                Logger2.debug("Backing up resources for %s", destinationItem)
                                backuper.startBackup(resourceKinds, pin)
                                return // successful
                            }
                        }
                    } catch (e: ArchiveSessionExpiredException) {
                        // Clears the destination's stored state so the next attempt does not build
                        // on the expired session.
                        destinationItem.analyzerStorage.clearDestination(destinationItem.id)
                        // The third failure (index 2) is wrapped and thrown instead of retried.
                        if (it >= 2) throw WrmBackupException("Archive session has expired, backup still didn't complete after 3 attempt(s)", e)
                        Logger2.warn(e, "Archive session has expired during attempt ${it + 1}, trying to run the backup operation again from the clean state")
                    }
                }
            } catch (e: InterruptedException) {
                // An interruption in any attempt clears the stored state before it is rethrown.
                destinationItem.analyzerStorage.clearDestination(destinationItem.id)
                throw e
            } finally {
                running.set(false)
            }
        }
    }

    override fun onPinCleared(resourceKinds: Int) {
        if (running.compareAndSet(false, true)) {
            try {
                analyzeResources(resourceKinds)
            } catch (e: InterruptedException) {
                destinationItem.analyzerStorage.clearDestination(destinationItem.id)
                throw e
            } finally {
                running.set(false)
            }
        }
    }
}
