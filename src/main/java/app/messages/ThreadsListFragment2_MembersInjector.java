package app.messages;

import com.bumptech.glide.RequestManager;

/**
 * Sets the @Inject field of ThreadsListFragment2 that the destination subcomponent fills.
 */
public final class ThreadsListFragment2_MembersInjector {
    private ThreadsListFragment2_MembersInjector() {
    }

    public static void injectGlide(ThreadsListFragment2 instance, RequestManager glide) {
        instance.glide = glide;
    }
}
