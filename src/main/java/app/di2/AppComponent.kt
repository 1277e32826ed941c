/*
 * Declares the app-wide dependency graph: the Android context, device info, sync, discovery,
 * backup settings and repository, feedback providers, task runner and destination services it
 * exposes. It also declares a factory for a cloud-scoped child component.
 */
package app.di2

import android.content.Context
import restore.TaskRunner
import analysis.DestinationApi
import api2.ComponentHolder
import app.archive.BackupRepository
import app.archive.BackupSettings
import app.di.DestinationRepository
import app.di.factory.AuthModule
import app.di.factory.DestinationModule
import app.di.factory.NetworkSecurityModule
import app.discovery.ServiceDiscovery
import app.feedback.FeedbackLoginProvider
import app.feedback.FeedbackLogsProvider
import app.sync2.DestinationSync
import device.DeviceInfo

interface AppComponent {
    val context: Context
    val appSettings: DeviceInfo
    val analytics: DestinationSync
    val discoverySource: ServiceDiscovery

    val backupStorage: BackupSettings
    val preferences: FeedbackLoginProvider
    val taskRunner: TaskRunner
    val fileSystem: DestinationRepository
    val cloudSession: BackupRepository
    val storage: FeedbackLogsProvider
    val database: DestinationApi

    /**
     * Each call takes the destination, network-security and auth modules that configure the child
     * graph and returns its ComponentHolder.
     */
    fun createCloudComponent(
        cloudModule: DestinationModule,
        networksModule: NetworkSecurityModule,
        authorizationModule: AuthModule
    ): ComponentHolder
}
