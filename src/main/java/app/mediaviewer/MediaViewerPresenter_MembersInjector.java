package app.mediaviewer;

import com.bumptech.glide.RequestManager;

/**
 * Sets the @Inject field of MediaViewerPresenter that the destination subcomponent fills.
 */
public final class MediaViewerPresenter_MembersInjector {
    private MediaViewerPresenter_MembersInjector() {
    }

    public static void injectRequestManager(MediaViewerPresenter instance, RequestManager requestManager) {
        instance.setRequestManager(requestManager);
    }
}
