package com.ralrorel.mobile.service.worker.workers;

import app.backup.control.BackupStatusController;
import app.backup.works.BackupWorksManager;
import app.notification.NotificationPresenter;
import backup.protection.BackupWorkHandler;

/**
 * Sets the @Inject fields of BaseBackupWorker that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class BaseBackupWorker_MembersInjector {
    private BaseBackupWorker_MembersInjector() {
    }

    public static void injectNotificationPresenter(BaseBackupWorker instance, NotificationPresenter notificationsInteractor) {
        instance.notificationsInteractor = notificationsInteractor;
    }

    public static void injectBackupWorkHandler(BaseBackupWorker instance, BackupWorkHandler backupWorkHandler) {
        instance.backupWorkHandler = backupWorkHandler;
    }

    public static void injectBackupWorksManager(BaseBackupWorker instance, BackupWorksManager backupWorksManager) {
        instance.backupWorksManager = backupWorksManager;
    }

    public static void injectStatusController(BaseBackupWorker instance, BackupStatusController backupInfoMarker) {
        instance.backupInfoMarker = backupInfoMarker;
    }
}
