package app.backups.flow;

import app.archive2.RestoreScheduler;

/**
 * Sets the @Inject fields of FilesScenario that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class FilesScenario_MembersInjector {
    private FilesScenario_MembersInjector() {
    }

    public static void injectLocaleInfo(FilesScenario instance, RestoreScheduler restoreInteractor) {
        instance.restoreInteractor = restoreInteractor;
    }
}
