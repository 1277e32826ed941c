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

/**
 * With a null archive, only the error and update time are written and null is returned. The error
 * comes from the exception, or is UNKNOWN when there is none.
 */
fun updateBackupInfo(destinationItem: Destination, archive: Computer?, exception: Exception?, getType: RetrievalStrategy, silentForPassword: Boolean): Device? {
    if (archive == null) {
        destinationItem.destinationInfo.update {
            if (exception != null) {
                it.setError(toErrorInfo(null, exception).errorType)
            } else {
                it.setError(ErrorType.UNKNOWN)
            }
            it.setUpdateTime(System.currentTimeMillis())
        }
        return null
    }

    val device = archive.getLastBackup(getType)
    // When there is no last backup, nothing is written and null is returned.
    device?.let {
        val result: Pair<DeviceView?, ErrorType> =
            try {
                val d = device.getDevice(getType, silentForPassword)
                Pair(d, ErrorType.NONE)
            } catch (e: Exception) {
                Logger2.error("getDevice error $e")

                // A RuntimeException is unwrapped to its cause, so wrapped password failures still
                // map to NO_PASSWORD. A RuntimeException without a cause yields null, which maps
                // to UNKNOWN.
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

        destinationItem.destinationInfo.update { destinationInfoRecord ->
            destinationInfoRecord.setArchiveId(archive.id)

            // hostName must parse as a decimal Long; otherwise toLong throws inside the update.
            destinationInfoRecord.setBackupId(device.hostName.toLong())

            val d = result.first

            // When getDevice failed, the device name, id and possible resources keep their
            // previous stored values.
            if (d != null) {
                // set filled device fields
                destinationInfoRecord.setDeviceName(d.model ?: "")
                destinationInfoRecord.setDeviceId(d.id)
                destinationInfoRecord.setPossibleResources(d.osVersion ?: 0)
            }

            // set error, archive and backup fields
            destinationInfoRecord.setError(result.second)
            // Null archive or backup values are stored as false, 0 or an empty string.
            destinationInfoRecord.setEncrypted(archive.isEncrypted ?: false)
            destinationInfoRecord.setArchiveSize(archive.size ?: 0L)
            destinationInfoRecord.setCreationTime(device.model ?: "")
            destinationInfoRecord.setCommitTime(device.status ?: "")
            destinationInfoRecord.setCommitted(device.isOnline ?: false)
            destinationInfoRecord.setCompressedSize(device.usedSpace ?: 0L)
            destinationInfoRecord.setUserDataSize(device.lastSeen ?: 0L)

            destinationInfoRecord.setUpdateTime(System.currentTimeMillis())
        }
    }
    // The last backup is returned even when getDevice failed; the failure is visible only through
    // the stored error.
    return device
}
