package feedback;

import app.feedback.FeedbackSender;

/**
 * Sets the @Inject fields of FeedbackPresenter that the application component fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class FeedbackPresenter_MembersInjector {
    private FeedbackPresenter_MembersInjector() {
    }

    public static void injectFeedbackSender(FeedbackPresenter instance, FeedbackSender feedbackInteractor) {
        instance.feedbackInteractor = feedbackInteractor;
    }
}
