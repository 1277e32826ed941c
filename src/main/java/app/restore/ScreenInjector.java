/*
 * Sets two MainActivityPresenter fields, notificationsInteractor from a NotificationPresenter and
 * settings from a BackupSettings, with each method writing only its own field.
 */
package app.restore;

import app.archive.BackupSettings;
import app.notification.NotificationPresenter;
import com.ralrorel.mobile.ui.MainActivityPresenter;

public final class ScreenInjector {
    public static void injectPresenter(MainActivityPresenter instance, NotificationPresenter presenter) {
        instance.notificationsInteractor = presenter;
    }

    public static void injectRouter(MainActivityPresenter instance, BackupSettings router) {
        instance.settings = router;
    }
}
