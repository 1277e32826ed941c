package com.ralrorel.mobile.ui;

import app.archive.BackupSettings;
import app.notification.NotificationPresenter;

/**
 * Sets the @Inject fields of MainActivityPresenter that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class MainActivityPresenter_MembersInjector {
    private MainActivityPresenter_MembersInjector() {
    }

    public static void injectBackupSettings(MainActivityPresenter instance, BackupSettings settings) {
        instance.settings = settings;
    }

    public static void injectNotificationPresenter(MainActivityPresenter instance, NotificationPresenter notificationsInteractor) {
        instance.notificationsInteractor = notificationsInteractor;
    }
}
