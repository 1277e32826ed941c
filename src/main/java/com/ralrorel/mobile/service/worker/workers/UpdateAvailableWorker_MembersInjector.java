package com.ralrorel.mobile.service.worker.workers;

import backup.protection.NotificationsHelper;

/**
 * Sets the @Inject fields of UpdateAvailableWorker that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class UpdateAvailableWorker_MembersInjector {
    private UpdateAvailableWorker_MembersInjector() {
    }

    public static void injectNotificationsHelper(UpdateAvailableWorker instance, NotificationsHelper workHandler) {
        instance.workHandler = workHandler;
    }
}
