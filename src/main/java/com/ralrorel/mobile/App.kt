/*
 * Pins the application locale, wires logging and Crashlytics, builds the two dependency components
 * and tracks whether the process is in the foreground. onCreate keeps a fixed order: logging and
 * Firebase first, then the infrastructure component, then the application component built on it,
 * then the code that reads either component. The companion hands the components, analytics and the
 * foreground flag to the rest of the app. Its lateinit fields throw if they are read before
 * onCreate assigns them.
 */
package com.ralrorel.mobile

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import analytics.AnalyticsLogger
import app.archive.DatabaseMigrations
import app.backup.model2.AppConfig
import app.backup.model2.LocaleManager
import app.backup.model2.applyLocalePolicy
import app.backup.model2.englishLocale
import app.di.DestinationType
import app.di.factory.ContextModule
import app.di.factory.DataCollectorModule
import app.di.factory.DatabaseModule
import app.di.factory.NetworkModule
import app.di2.AppComponent
import app.di2.AppComponentImpl as InfrastructureComponentImpl
import app.di3.ApplicationComponent
import app.di3.AppComponentImpl
import app.logging.FileLogConfigurer
import app.net.addresses.getAddressesForNetwork
import app.network.AppInfo
import app.util.DeviceUtils
import collector.DataCollector
import collector.DataCollectorEvent
import logging.Logger2
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.storage.Database
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.exceptions.CompositeException
import io.reactivex.plugins.RxJavaPlugins
import java.net.URI
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import startup.AppInitializer

open class App : Application(), LifecycleObserver {
    /**
     * An unsupported default locale is replaced by English by wrapping base; a supported one keeps
     * base unchanged and is then pushed into the app.
     */
    override fun attachBaseContext(base: Context) {
        val defaultLocale = Locale.getDefault()
        if (AppConfig.isLocaleNotSupported(defaultLocale)) {
            super.attachBaseContext(LocaleManager.applyLocale(base, englishLocale))
        } else {
            super.attachBaseContext(base)
            // Must follow super.attachBaseContext, since before that the application has no base
            // context to update.
            LocaleManager.updateLocale(this, defaultLocale)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-applies the locale rules on every configuration change, such as the user switching
        // the system language while the app runs.
        applyLocalePolicy()
    }

    // Fills the application info with name, version, id, build number and OS version.
    private fun initAppInfo() {
        AppInfo.appName = getString(R.string.app_name)
        // Keeps only the text before the first dot: indexOf('.') is 1, so substring(0, 1) yields
        // "6".
        AppInfo.appVersion = "6.3.1.1643".substring(0, "6.3.1.1643".indexOf('.'))
        AppInfo.applicationId = "com.example.backupclient"
        AppInfo.buildNumber = "1643"
        AppInfo.androidVersion = Build.VERSION.RELEASE
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Logger2.plant(FileLogConfigurer(this), CrashReportingTree())
        FirebaseApp.initializeApp(this)
        // Drops crash reports left unsent from earlier runs, then turns collection on for this
        // run.
        FirebaseCrashlytics.getInstance().apply {
            deleteUnsentReports()
            setCrashlyticsCollectionEnabled(true)
        }
        analytics = AnalyticsLogger(FirebaseAnalytics.getInstance(this))
        AppInitializer.init(this)
        // Registering with the process lifecycle is what makes onStart and onStop below fire and
        // update the foreground flag.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        AppConfig.isMessagesBackupEnabled = DeviceUtils.hasTelephony(this)

        // Handed to DatabaseModule rather than built here; for any version jump the three
        // migrations don't cover, Room drops and recreates Storage.db, losing its data.
        val databaseFactory: (Context) -> Database = { ctx ->
            Room.databaseBuilder(ctx, Database::class.java, "Storage.db")
                .addMigrations(DatabaseMigrations.firstMigration())
                .addMigrations(DatabaseMigrations.secondMigration())
                .addMigrations(DatabaseMigrations.thirdMigration())
                .fallbackToDestructiveMigration()
                .build()
        }

        // Used as the RxJava error handler, so undeliverable errors are logged instead of reaching
        // the thread's uncaught handler; a CompositeException is unpacked so each inner error is
        // logged separately.
        val fatalErrorHandler: (Throwable) -> Unit = { throwable ->
            when (throwable) {
                is CompositeException -> for (t in throwable.exceptions) {
                    Logger2.e(t)
                }
                else -> Logger2.e(throwable)
            }
        }

        infrastructureComponent = InfrastructureComponentImpl.builder()
            .contextModule(ContextModule(this))
            .databaseModule(DatabaseModule(databaseFactory))
            .networkModule(NetworkModule(AppConfig.feedbackUrl))
            .dataCollectorModule(DataCollectorModule(ServerRegistry()))
            .build()
        // Built on infrastructureComponent, so it must follow that builder, and the backup works
        // call below needs it in turn.
        appComponent = AppComponentImpl.builder()
            .appComponent(infrastructureComponent)
            .build()

        // Keeps the handler installed before this one, so the chain continues after the fatal
        // error is logged.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            handleUncaughtException(previous, t, e)
        }

        RxJavaPlugins.setErrorHandler(fatalErrorHandler)
        logStartupInfo()
        getAppComponent().backupWorksManager().startUpdatingWorksOnDestinationChanges()
        initAppInfo()
    }

    /**
     * Ignores priority, tag and message; only log calls that carry a throwable reach Crashlytics,
     * as non-fatal reports.
     */
    class CrashReportingTree : Logger2.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            t?.let { FirebaseCrashlytics.getInstance().recordException(it) }
        }
    }

    // Reports known servers to the crash reporter.
    private class ServerRegistry : DataCollector {
        /**
         * Keyed by destinationId; insertion order is kept, and replacing an entry leaves it in
         * place, so the reported list stays in first-seen order.
         */
        private val servers: MutableMap<String, DataCollectorEvent> = LinkedHashMap()

        override fun reportDesktopServer(uri: URI?) {
            FirebaseCrashlytics.getInstance().setCustomKey("Desktop server", uri?.toString() ?: "Not found")
        }

        @Synchronized
        override fun addServer(serverInfo: DataCollectorEvent) {
            // Skips the rewrite when an equal entry is already stored for this destination.
            if (servers[serverInfo.destinationId] == serverInfo)
                return

            servers[serverInfo.destinationId] = serverInfo
            // Example: a local destination named Phone and a cloud one named Backup at uri u give
            // "[local (Phone), u (Backup)]".
            servers.values.joinToString(prefix = "[", postfix = "]") { (type, name, backupLocationUri) ->
                val typeName = when(type) {
                    DestinationType.LOCAL -> "local"
                    DestinationType.CLOUD -> backupLocationUri.toString()
                }
                "$typeName ($name)"
            }.let {
                FirebaseCrashlytics.getInstance().setCustomKey("Mobile servers", it)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        Logger2.i("App in foreground")
        inForeground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Logger2.i("App in background")
        inForeground = false
    }

    companion object {
        private lateinit var infrastructureComponent: AppComponent
        lateinit var appComponent: ApplicationComponent
            private set
        lateinit var analytics: AnalyticsLogger
            private set
        private lateinit var instance: App

        val component: ApplicationComponent
            get() = appComponent
        private var inForeground: Boolean = false

        fun instance(): App = instance

        fun getInstance(): App = instance

        fun component(): ApplicationComponent = appComponent

        /**
         * The JvmName overrides avoid JVM signature clashes: getComponent, getAnalytics and
         * getAppComponent would otherwise collide with the getters Kotlin generates for the
         * properties of those names.
         */
        @JvmName("component2")
        fun getComponent(): ApplicationComponent = appComponent

        fun appComponent(): ApplicationComponent = appComponent

        fun analytics(): AnalyticsLogger = analytics

        fun isRestricted(): Boolean = AppConfig.isRestricted

        @JvmName("analytics2")
        fun getAnalytics(): AnalyticsLogger {
            return analytics
        }

        @JvmName("appComponent2")
        fun getAppComponent(): ApplicationComponent {
            return appComponent
        }

        fun isInForeground(): Boolean {
            return inForeground
        }

        fun getInfrastructureComponent(): AppComponent {
            return infrastructureComponent
        }

        private fun Context.activeNetworkDescription(): String {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Null when no network is active, which gives the fallback text; otherwise the result
            // reads like "type=WIFI; ip=..." with the addresses for that network.
            val networkInfo = cm.activeNetworkInfo
            return if (networkInfo != null) {
                "type=${networkInfo.typeName}; ip=${getAddressesForNetwork(
                    networkInfo
                )}"
            } else
                "no active network available"
        }
    }

    private fun logStartupInfo() {
        Logger2.d(infrastructureComponent.appSettings.toString())
        Logger2.d("App version: exampleMobile release 6.3.1.1643 (1643)-1643 " +
                DateFormat.getDateTimeInstance()
                    .format(Date(1698136624256L)))
        Logger2.d("Active network: " + activeNetworkDescription())
    }

    private fun handleUncaughtException(previous: Thread.UncaughtExceptionHandler?, t: Thread, e: Throwable) {
        Logger2.e(e, "An uncaught FATAL EXCEPTION in thread: $t")
        // With no earlier handler, only the log entry is written.
        previous?.uncaughtException(t, e)
    }
}
