package app.contactdetails;

import com.bumptech.glide.RequestManager;

/**
 * Sets the @Inject field of ContactDetailsPresenter that the destination subcomponent fills.
 */
public final class ContactDetailsPresenter_MembersInjector {
    private ContactDetailsPresenter_MembersInjector() {
    }

    public static void injectGlide(ContactDetailsPresenter instance, RequestManager glide) {
        instance.glide = glide;
    }
}
