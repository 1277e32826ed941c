package com.ralrorel.mobile.ui2.widget;

import app.archive2.DestinationSettingsState;
import app.backup.works.BackupWorksFacade;

/**
 * Sets the @Inject fields of BackupCardView that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class BackupCardView_MembersInjector {
    private BackupCardView_MembersInjector() {
    }

    public static void injectBackupWorksFacade(BackupCardView instance, BackupWorksFacade continuousBackupEngine) {
        instance.continuousBackupEngine = continuousBackupEngine;
    }

    public static void injectSettingsState(BackupCardView instance, DestinationSettingsState settingsInteractor) {
        instance.settingsInteractor = settingsInteractor;
    }
}
