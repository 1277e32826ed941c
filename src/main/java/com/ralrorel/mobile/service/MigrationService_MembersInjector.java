package com.ralrorel.mobile.service;

import app.settingsdb.MigrationInteractor;

/**
 * Sets the @Inject field of MigrationService that the application component fills.
 */
public final class MigrationService_MembersInjector {
    private MigrationService_MembersInjector() {
    }

    public static void injectMigrationInteractor(MigrationService instance, MigrationInteractor migrationInteractor) {
        instance.migrationInteractor = migrationInteractor;
    }
}
