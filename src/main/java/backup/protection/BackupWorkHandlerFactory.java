package backup.protection;

import analysis.DestinationApi;
import android.content.Context;
import app.archive2.BackupController;
import app.archive2.DestinationSettingsState;
import app.backup.control.BackupStatusController;
import app.backups.permissions.PermissionsCheckInteractor;
import app.di.DestinationRepository;
import app.notification.NotificationPresenter;
import app.sync2.DestinationSync;
import dagger.internal.Factory;
import javax.inject.Provider;
import permissions.hibernation.PermAutoResetAppHibernationInteractor;

/**
 * Builds a new BackupWorkHandler on every get() from the current values of its providers; the component
 * wraps it in DoubleCheck where one instance is shared.
 */
public final class BackupWorkHandlerFactory implements Factory<BackupWorkHandler> {
    private final Provider<Context> contextProvider;
    private final Provider<DestinationRepository> destinationManagerProvider;
    private final Provider<DestinationSettingsState> settingsInteractorProvider;
    private final Provider<DestinationApi> analysisSchedulerProvider;
    private final Provider<BackupController> backupInteractorProvider;
    private final Provider<NotificationPresenter> notificationsInteractorProvider;
    private final Provider<BackupStatusController> backupInfoMarkerProvider;
    private final Provider<DestinationSync> backupSchedulerProvider;
    private final Provider<PermissionsCheckInteractor> permissionsCheckInteractorProvider;
    private final Provider<PermAutoResetAppHibernationInteractor> permAutoResetAppHibernationInteractorProvider;

    public BackupWorkHandlerFactory(Provider<Context> contextProvider, Provider<DestinationRepository> destinationManagerProvider, Provider<DestinationSettingsState> settingsInteractorProvider, Provider<DestinationApi> analysisSchedulerProvider, Provider<BackupController> backupInteractorProvider, Provider<NotificationPresenter> notificationsInteractorProvider, Provider<BackupStatusController> backupInfoMarkerProvider, Provider<DestinationSync> backupSchedulerProvider, Provider<PermissionsCheckInteractor> permissionsCheckInteractorProvider, Provider<PermAutoResetAppHibernationInteractor> permAutoResetAppHibernationInteractorProvider) {
        this.contextProvider = contextProvider;
        this.destinationManagerProvider = destinationManagerProvider;
        this.settingsInteractorProvider = settingsInteractorProvider;
        this.analysisSchedulerProvider = analysisSchedulerProvider;
        this.backupInteractorProvider = backupInteractorProvider;
        this.notificationsInteractorProvider = notificationsInteractorProvider;
        this.backupInfoMarkerProvider = backupInfoMarkerProvider;
        this.backupSchedulerProvider = backupSchedulerProvider;
        this.permissionsCheckInteractorProvider = permissionsCheckInteractorProvider;
        this.permAutoResetAppHibernationInteractorProvider = permAutoResetAppHibernationInteractorProvider;
    }

    @Override
    public BackupWorkHandler get() {
        return newInstance(contextProvider.get(), destinationManagerProvider.get(), settingsInteractorProvider.get(), analysisSchedulerProvider.get(), backupInteractorProvider.get(), notificationsInteractorProvider.get(), backupInfoMarkerProvider.get(), backupSchedulerProvider.get(), permissionsCheckInteractorProvider.get(), permAutoResetAppHibernationInteractorProvider.get());
    }

    public static BackupWorkHandlerFactory create(Provider<Context> contextProvider, Provider<DestinationRepository> destinationManagerProvider, Provider<DestinationSettingsState> settingsInteractorProvider, Provider<DestinationApi> analysisSchedulerProvider, Provider<BackupController> backupInteractorProvider, Provider<NotificationPresenter> notificationsInteractorProvider, Provider<BackupStatusController> backupInfoMarkerProvider, Provider<DestinationSync> backupSchedulerProvider, Provider<PermissionsCheckInteractor> permissionsCheckInteractorProvider, Provider<PermAutoResetAppHibernationInteractor> permAutoResetAppHibernationInteractorProvider) {
        return new BackupWorkHandlerFactory(contextProvider, destinationManagerProvider, settingsInteractorProvider, analysisSchedulerProvider, backupInteractorProvider, notificationsInteractorProvider, backupInfoMarkerProvider, backupSchedulerProvider, permissionsCheckInteractorProvider, permAutoResetAppHibernationInteractorProvider);
    }

    public static BackupWorkHandler newInstance(Context context, DestinationRepository destinationManager, DestinationSettingsState settingsInteractor, DestinationApi analysisScheduler, BackupController backupInteractor, NotificationPresenter notificationsInteractor, BackupStatusController backupInfoMarker, DestinationSync backupScheduler, PermissionsCheckInteractor permissionsCheckInteractor, PermAutoResetAppHibernationInteractor permAutoResetAppHibernationInteractor) {
        return new BackupWorkHandler(context, destinationManager, settingsInteractor, analysisScheduler, backupInteractor, notificationsInteractor, backupInfoMarker, backupScheduler, permissionsCheckInteractor, permAutoResetAppHibernationInteractor);
    }
}
