package app.accounts;

import app.backup3.ContinuousBackupToggle;
import battery.BatteryOptimizationInteractor;
import permissions.hibernation.PermAutoResetAppHibernationInteractor;

/**
 * Sets the @Inject fields of SettingsPresenter that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class SettingsPresenter_MembersInjector {
    private SettingsPresenter_MembersInjector() {
    }

    public static void injectBatteryOptimizationInteractor(SettingsPresenter instance, BatteryOptimizationInteractor batteryOptimizationInteractor) {
        instance.batteryOptimizationInteractor = batteryOptimizationInteractor;
    }

    public static void injectHibernationInteractor(SettingsPresenter instance, PermAutoResetAppHibernationInteractor permAutoResetAppHibernationInteractor) {
        instance.permAutoResetAppHibernationInteractor = permAutoResetAppHibernationInteractor;
    }

    public static void injectViewerCache(SettingsPresenter instance, ContinuousBackupToggle continuosBackupInteractor) {
        instance.continuosBackupInteractor = continuosBackupInteractor;
    }
}
