package app.messages;

import com.bumptech.glide.RequestManager;

/**
 * Sets the @Inject field of MessagesListFragment that the destination subcomponent fills.
 */
public final class MessagesListFragment_MembersInjector {
    private MessagesListFragment_MembersInjector() {
    }

    public static void injectGlide(MessagesListFragment instance, RequestManager glide) {
        instance.glide = glide;
    }
}
