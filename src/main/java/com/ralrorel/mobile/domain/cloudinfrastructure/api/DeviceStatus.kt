/*
 * Holds one device's backup status: its plan, id, progress, state list, status text and system
 * info, all private. getInProgress looks only at the latest state entry. equals and hashCode are
 * overridden so that two statuses differing only in lastBackupTime still compare equal and hash
 * alike.
 */
package com.ralrorel.mobile.domain.cloudinfrastructure.api

import androidx.annotation.Keep

@Keep
data class DeviceStatus(private val backupPlan:BackupPlan,
                        private val id:String,
                        private val lastBackupTime:String?,
                        private val progress:Int,
                        private val state:List<String>,
                        private val status:String,
                        private val systemInfo:SystemInfo
){
    /**
     * Reads only the last entry of state; an empty state (an idle device) is not in progress.
     */
    fun getInProgress():Boolean{
        return state.lastOrNull() == "backup" || state.lastOrNull() == "recover"
    }

    // lastBackupTime is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares runtime classes, so null or any other type returns false before the cast below.
        if (javaClass != other?.javaClass) return false

        other as DeviceStatus

        if (backupPlan != other.backupPlan) return false
        if (id != other.id) return false
        if (progress != other.progress) return false
        if (state != other.state) return false
        if (status != other.status) return false
        if (systemInfo != other.systemInfo) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same six fields as equals, so equal statuses always get the same hash, each
        // step multiplying by 31.
        var result = backupPlan.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + progress
        result = 31 * result + state.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + systemInfo.hashCode()
        return result
    }
}
