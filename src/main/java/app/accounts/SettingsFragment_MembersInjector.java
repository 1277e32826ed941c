package app.accounts;

import battery.BatteryOptimizationInteractor;
import permissions.hibernation.PermAutoResetAppHibernationInteractor;

/**
 * Sets the @Inject fields of SettingsFragment that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class SettingsFragment_MembersInjector {
    private SettingsFragment_MembersInjector() {
    }

    public static void injectBatteryOptimizationInteractor(SettingsFragment instance, BatteryOptimizationInteractor batteryOptimizationInteractor) {
        instance.batteryOptimizationInteractor = batteryOptimizationInteractor;
    }

    public static void injectHibernationInteractor(SettingsFragment instance, PermAutoResetAppHibernationInteractor permAutoResetAppHibernationInteractor) {
        instance.permAutoResetAppHibernationInteractor = permAutoResetAppHibernationInteractor;
    }
}
