/*
 * Declares the Room database, which exposes eleven store objects as abstract properties and
 * carries an RxJava scheduler that is attached after construction. Room supplies the
 * implementations of the store properties. withScheduler stores the scheduler and returns the same
 * instance, so it can be chained onto the built database before anything reads dbScheduler.
 */
package com.ralrorel.mobile.domain.storage

import androidx.room.RoomDatabase
import app.backup.DestinationRepository
import app.backup.DestinationStateStore
import app.backup.DestinationStatusStore
import app.backup.DiscoveryStore
import app.backup.ItemStore
import app.backup.JobScheduleStore
import app.backup.JobStore
import app.backup.ProcessStore
import app.backup.ResourceIdStore
import app.backup.ResourceStore
import app.backup.SessionStore
import io.reactivex.Scheduler as s_2

abstract class Database : RoomDatabase() {
    abstract val deviceDao: DestinationStatusStore
    abstract val accountDao: ResourceStore
    abstract val backupDao: DestinationStateStore
    abstract val fileDao: ItemStore
    abstract val settingsDao: JobScheduleStore
    abstract val logDao: SessionStore
    abstract val cacheDao: DiscoveryStore
    abstract val sessionDao: ResourceIdStore
    abstract val taskDao: JobStore
    abstract val resourceDao: DestinationRepository
    abstract val policyDao: ProcessStore

    /**
     * Must be set through withScheduler before it is first read; reading a lateinit property
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var dbScheduler: s_2

    /**
     * Replaces any scheduler set earlier, and returns this so the call can be chained after the
     * database is built.
     */
    fun withScheduler(dbScheduler: s_2): Database {
        this.dbScheduler = dbScheduler
        return this
    }
}
