package battery;

/**
 * Sets the @Inject fields of BatteryOptimizationDialogFragment that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class BatteryOptimizationDialogFragment_MembersInjector {
    private BatteryOptimizationDialogFragment_MembersInjector() {
    }

    public static void injectBatteryOptimizationInteractor(BatteryOptimizationDialogFragment instance, BatteryOptimizationInteractor batteryOptimizationInteractor) {
        instance.batteryOptimizationInteractor = batteryOptimizationInteractor;
    }
}
