package app.media;

import com.bumptech.glide.RequestManager;

/**
 * Sets the @Inject field of MediaListPresenter that the destination subcomponent fills.
 */
public final class MediaListPresenter_MembersInjector {
    private MediaListPresenter_MembersInjector() {
    }

    public static void injectGlide(MediaListPresenter instance, RequestManager glide) {
        instance.glide = glide;
    }
}
