package app.player;

import device.DeviceInfo;

/**
 * Sets the @Inject field of PhotoFragment that the destination subcomponent fills.
 */
public final class PhotoFragment_MembersInjector {
    private PhotoFragment_MembersInjector() {
    }

    public static void injectAndroidDevice(PhotoFragment instance, DeviceInfo androidDevice) {
        instance.androidDevice = androidDevice;
    }
}
