package com.ralrorel.mobile.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.backup.model2.ErrorResult
import app.backup.model2.MaybeBase
import app.settingsdb.MigrationInteractor
import app.settingsdb.RemoveOldDataType
import com.ralrorel.mobile.App
import javax.inject.Inject
import kotlin.concurrent.thread
import logging.Logger

/**
 * Moves the older app's account (log-in, settings, archive passwords) into a destination of this
 * app with [MigrationInteractor.migrate], then lets [MigrationInteractor.shouldRemoveOldData]
 * remove the old data and release the migration lock. Started from onboarding ([start]) and
 * started again from the backups list while the dashboard shows the migration ([resume]).
 */
class MigrationService : Service() {

    @Inject
    lateinit var migrationInteractor: MigrationInteractor

    override fun onCreate() {
        super.onCreate()
        App.appComponent().inject(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        thread {
            // migrate leaves the lock held, so shouldRemoveOldData runs after it whatever the outcome.
            val result: MaybeBase<Boolean> = try {
                migrationInteractor.migrate(this, ACCOUNT_TYPE)
            } catch (e: Exception) {
                Logger.error(e, "Migration failed")
                ErrorResult(e)
            }
            migrationInteractor.shouldRemoveOldData(this, ACCOUNT_TYPE, RemoveOldDataType.REMOVE_OLD_DATA_IF_SUCCESS, result)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    companion object {
        /** The account type of the older app's accounts (res/xml/authenticator.xml). */
        private const val ACCOUNT_TYPE = "com.ralrorel.cyberb2c"

        fun start() {
            val context = App.instance()
            context.startService(Intent(context, MigrationService::class.java))
        }

        fun resume() = start()
    }
}
