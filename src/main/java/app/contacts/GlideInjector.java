/*
 * Sets the glide field of a ContactsFragment to the given RequestManager.
 */
package app.contacts;

import com.bumptech.glide.RequestManager;

public final class GlideInjector {
    public static void injectRequestManager(ContactsFragment instance, RequestManager requestManager) {
        instance.glide = requestManager;
    }
}
