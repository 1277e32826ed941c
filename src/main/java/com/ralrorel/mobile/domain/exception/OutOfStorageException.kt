/*
 * Backup failure whose toString reports the free storage against the estimated bytes the backup
 * needs.
 */
package com.ralrorel.mobile.domain.exception

class OutOfStorageException(private val totalEstimation: Long, private val storageLeft: Long): BackupException() {
    override fun toString(): String = "Storage free space size is: $storageLeft bytes but needed is: " +
            "$totalEstimation bytes"
}
