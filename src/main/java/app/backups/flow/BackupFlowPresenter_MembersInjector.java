package app.backups.flow;

import app.archive2.DestinationDiscovery;
import app.backup.works.BackupWorksFacade;
import app.di.DestinationRepository;
import t2.MigrationV2LocalInteractor;
import t2.ZalvaLixResolver;

/**
 * Sets the @Inject fields of BackupFlowPresenter that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class BackupFlowPresenter_MembersInjector {
    private BackupFlowPresenter_MembersInjector() {
    }

    public static void injectDeviceInfo(BackupFlowPresenter instance, DestinationDiscovery newDestinationInteractor) {
        instance.newDestinationInteractor = newDestinationInteractor;
    }

    public static void injectDestinationRepository(BackupFlowPresenter instance, DestinationRepository destinationManager) {
        instance.destinationManager = destinationManager;
    }

    public static void injectBackupWorksFacade(BackupFlowPresenter instance, BackupWorksFacade continuousBackupEngine) {
        instance.continuousBackupEngine = continuousBackupEngine;
    }

    public static void injectCloudSession(BackupFlowPresenter instance, ZalvaLixResolver migrationV2RemoteInteractor) {
        instance.migrationV2RemoteInteractor = migrationV2RemoteInteractor;
    }

    public static void injectCloudAuth(BackupFlowPresenter instance, MigrationV2LocalInteractor migrationV2LocalInteractor) {
        instance.migrationV2LocalInteractor = migrationV2LocalInteractor;
    }
}
