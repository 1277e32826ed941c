package com.ralrorel.mobile.service.worker.workers;

import app.backup.works.BackupWorksManager;
import backup.protection.BackupProtectionChecker;

/**
 * Sets the @Inject fields of CheckProtectionWorker that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class CheckProtectionWorker_MembersInjector {
    private CheckProtectionWorker_MembersInjector() {
    }

    public static void injectBackupProtectionChecker(CheckProtectionWorker instance, BackupProtectionChecker workHandler) {
        instance.workHandler = workHandler;
    }

    public static void injectBackupWorksManager(CheckProtectionWorker instance, BackupWorksManager backupWorksManager) {
        instance.backupWorksManager = backupWorksManager;
    }
}
