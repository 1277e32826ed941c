/*
 * Writes what was learned about an archive's last backup into the destination's info record and
 * returns that backup. With no archive, only an error type and the update time are written and
 * null is returned. With no last backup, nothing is written. Otherwise the device is fetched, any
 * failure is turned into an ErrorType, and one observe block records the archive, backup, device
 * and error fields together.
 */
package app.archive2

import app.archive.ErrorType
import app.backup.model2.toErrorInfo
import app.backup.model3.Computer
import app.backup.model3.Device
import app.backup.model3.DeviceView
import app.backup.model3.RetrievalStrategy
import app.di.Destination
import logging.Logger2
import com.ralrorel.mobile.domain.exception.InvalidZalvaLixException
import com.ralrorel.mobile.domain.exception.PasswordRequestSkippedException

fun updateBackupInfo(destinationItem: Destination, archive: Computer?, exception: Exception?, getType: RetrievalStrategy, silentForPassword: Boolean): Device? {
    if (archive == null) {
        destinationItem.destinationInfo.observe {
            if (exception != null) {
                it.error = toErrorInfo(null, exception).backupInfoError
            } else {
                it.error = ErrorType.UNKNOWN
            }
            it.updateTime = System.currentTimeMillis()
        }
        return null
    }

    // A null last backup skips the let block, so the record stays as it was and null is returned.
    val device = archive.getLastBackup(getType)
    device?.let {
        val result: Pair<DeviceView?, ErrorType> =
            try {
                val d = device.getDevice(getType, silentForPassword)
                Pair(d, ErrorType.NONE)
            } catch (e: Exception) {
                Logger2.error("getDevice error $e")

                // Unwrapping a RuntimeException to its cause lets a wrapped password exception map
                // to NO_PASSWORD; a RuntimeException with no cause gives null here, which maps to
                // UNKNOWN.
                val throwable = if (e is RuntimeException) {
                    e.cause
                } else {
                    e
                }

                val errorType: ErrorType =
                    when (throwable) {
                        is InvalidZalvaLixException, is PasswordRequestSkippedException -> {
                            ErrorType.NO_PASSWORD
                        }
                        else -> {
                            ErrorType.UNKNOWN
                        }
                    }

                Pair(null, errorType)
            }

        destinationItem.destinationInfo.observe { destinationInfoRecord ->
            destinationInfoRecord.archiveId = archive.id

            // hostName must hold a whole number, because toLong throws NumberFormatException
            // otherwise.
            destinationInfoRecord.backupId = device.hostName.toLong()

            val d = result.first

            // Device fields are written only when getDevice succeeded; after a failure this block
            // leaves them as they were.
            if (d != null) {
                // set filled device fields
                destinationInfoRecord.deviceName = d.model ?: ""
                destinationInfoRecord.deviceId = d.id
                destinationInfoRecord.possibleResources = d.osVersion ?: 0
            }

            // set error, archive and backup fields
            destinationInfoRecord.error = result.second
            destinationInfoRecord.encrypted = archive.isEncrypted ?: false
            destinationInfoRecord.archiveSize = archive.size ?: 0L
            destinationInfoRecord.creationTime = device.model ?: ""
            destinationInfoRecord.commitTime = device.status ?: ""
            destinationInfoRecord.committed = device.isOnline ?: false
            destinationInfoRecord.compressedSize = device.usedSpace ?: 0L
            destinationInfoRecord.userDataSize = device.lastSeen ?: 0L

            destinationInfoRecord.updateTime = System.currentTimeMillis()
        }
    }
    return device
}
