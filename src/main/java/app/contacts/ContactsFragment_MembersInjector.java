package app.contacts;

import com.bumptech.glide.RequestManager;

/**
 * Sets the @Inject field of ContactsFragment that the destination subcomponent fills.
 */
public final class ContactsFragment_MembersInjector {
    private ContactsFragment_MembersInjector() {
    }

    public static void injectGlide(ContactsFragment instance, RequestManager glide) {
        instance.glide = glide;
    }
}
