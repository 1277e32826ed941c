package app.archives;

import device.DeviceInfo;

/**
 * Sets the @Inject fields of CompositeArchivesListPresenter that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class CompositeArchivesListPresenter_MembersInjector {
    private CompositeArchivesListPresenter_MembersInjector() {
    }

    public static void injectAppSettings(CompositeArchivesListPresenter instance, DeviceInfo androidDevice) {
        instance.androidDevice = androidDevice;
    }
}
