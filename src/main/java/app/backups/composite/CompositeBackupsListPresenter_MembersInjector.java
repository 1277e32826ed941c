package app.backups.composite;

import android.content.Context;
import app.backup3.ContinuousBackupToggle;
import app.backups.permissions.PermissionsCheckInteractor;
import app.notification.NotificationPresenter;
import app.sync2.DestinationSync;
import battery.BatteryOptimizationInteractor;
import permissions.hibernation.PermAutoResetAppHibernationInteractor;
import t2.MigrationV2LocalInteractor;

/**
 * Sets the @Inject fields of CompositeBackupsListPresenter that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class CompositeBackupsListPresenter_MembersInjector {
    private CompositeBackupsListPresenter_MembersInjector() {
    }

    public static void injectDestinationSync(CompositeBackupsListPresenter instance, DestinationSync backupScheduler) {
        instance.backupScheduler = backupScheduler;
    }

    public static void injectConnectionChecker(CompositeBackupsListPresenter instance, ConnectionChecker noSuitableConnectionQuickFix) {
        instance.noSuitableConnectionQuickFix = noSuitableConnectionQuickFix;
    }

    public static void injectBatteryOptimizationInteractor(CompositeBackupsListPresenter instance, BatteryOptimizationInteractor batteryOptimizationInteractor) {
        instance.batteryOptimizationInteractor = batteryOptimizationInteractor;
    }

    public static void injectHibernationInteractor(CompositeBackupsListPresenter instance, PermAutoResetAppHibernationInteractor permAutoResetAppHibernationInteractor) {
        instance.permAutoResetAppHibernationInteractor = permAutoResetAppHibernationInteractor;
    }

    public static void injectContext(CompositeBackupsListPresenter instance, Context context) {
        instance.context = context;
    }

    public static void injectPermissionsCheckInteractor(CompositeBackupsListPresenter instance, PermissionsCheckInteractor permissionsCheckInteractor) {
        instance.permissionsCheckInteractor = permissionsCheckInteractor;
    }

    public static void injectViewerCache(CompositeBackupsListPresenter instance, ContinuousBackupToggle continuousBackupInteractor) {
        instance.continuousBackupInteractor = continuousBackupInteractor;
    }

    public static void injectNotificationPresenter(CompositeBackupsListPresenter instance, NotificationPresenter notificationPresenter) {
        instance.notificationPresenter = notificationPresenter;
    }

    public static void injectCloudAuth(CompositeBackupsListPresenter instance, MigrationV2LocalInteractor migrationV2LocalInteractor) {
        instance.migrationV2LocalInteractor = migrationV2LocalInteractor;
    }
}
