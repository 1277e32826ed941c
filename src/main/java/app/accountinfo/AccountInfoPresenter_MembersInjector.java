package app.accountinfo;

import app.archive2.DestinationSettingsState;
import app.di.DestinationRepository;

/**
 * Sets the @Inject fields of AccountInfoPresenter that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class AccountInfoPresenter_MembersInjector {
    private AccountInfoPresenter_MembersInjector() {
    }

    public static void injectSettingsState(AccountInfoPresenter instance, DestinationSettingsState settingsInteractor) {
        instance.settingsInteractor = settingsInteractor;
    }

    public static void injectDestinationRepository(AccountInfoPresenter instance, DestinationRepository destinationManager) {
        instance.destinationManager = destinationManager;
    }
}
