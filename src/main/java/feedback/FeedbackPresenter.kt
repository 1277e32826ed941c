/*
 * Runs the feedback screen: it keeps the attached image URIs, turns them into list items capped at
 * four plus a trailing add button, and validates the email and text before sending. Sends run on
 * the io scheduler and report on the main thread. Work in flight is tracked by the tags "SEND_TAG"
 * and "UPDATE_ACCOUNT_INFO_TAG". The sendLatch reference is handed to the sender, and back
 * presses, beginSending, cancelSend and releaseSendLatch swap or count down its latch.
 * refreshState redraws everything from this state.
 */
package feedback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import app.backup.model2.Maybe
import app.backup.model2.toMaybe
import app.backups.flow.SettingsScenario
import app.di.Destination
import app.feedback.FeedbackSender
import logging.Logger2
import app.restore.TaggedBaseView
import com.ralrorel.mobile.App
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.LinkedList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class FeedbackPresenter constructor() : TaggedBaseView<FeedbackView, SettingsScenario>() {
    private var lastEmail: String? = null
    lateinit var feedbackInteractor: FeedbackSender

    private var emailCleared: Boolean = false
    /**
     * Its latch is read by handleBackPress, and null means no latch is set.
     */
    private val sendLatch = AtomicReference<CountDownLatch?>()
    private val attachedUris: LinkedList<Uri> = LinkedList<Uri>()
    /**
     * Null-uri item with id Integer.MAX_VALUE, so it sorts after every image. The same instance is
     * reused for every show and remove.
     */
    private val addButtonItem: FeedbackItem = FeedbackItem(Integer.MAX_VALUE, null as Uri?)
    init {
        screenName = "FeedbackPresenter"
        App.appComponent().inject(this)
    }

    private fun updateSendButton() {
        if (hasTag("SEND_TAG")) {
            viewState.showProgress()
        } else {
            viewState.showFeedbackForm()
        }
    }

    fun canAddAttachment(): Boolean {
        return true
    }

    private fun showStoredEmail(email: String?) {
        this.lastEmail = email
        this.emailCleared = false
        viewState.showEmail(this.lastEmail)
    }

    fun cancelSend() {
        clearTag("SEND_TAG")
        sendLatch.set(null as CountDownLatch?)
        viewState.showFeedbackForm()
    }

    /**
     * Counts down whatever latch is current, and does nothing while the reference is null.
     */
    fun releaseSendLatch() {
        val countDownLatch: CountDownLatch? = sendLatch.get()
        countDownLatch?.countDown()
    }

    fun hasNoError(): Boolean {
        return !this.emailCleared
    }

    fun isSending(): Boolean {
        return hasTag("SEND_TAG")
    }

    fun isNotSending(): Boolean {
        return !hasTag("SEND_TAG")
    }

    fun requestPickImage() {
        this.viewState.openImagePicker()
    }

    fun onDeleteClick(feedbackListItem: FeedbackItem) {
        Logger2.info("onCheckClick " + feedbackListItem.id + ", " + feedbackListItem.uri)
        if (hasTag("SEND_TAG")) {
            return
        }
        // The list item is removed only if its uri was actually attached. With no images left the
        // add button goes too. Otherwise it is shown again, so dropping from 4 images to 3
        // restores it.
        if (feedbackListItem.uri != null && this.attachedUris.remove(feedbackListItem.uri)) {
            this.viewState.removeItem(feedbackListItem)
            if (this.attachedUris.isEmpty() && canAddAttachment()) {
                this.viewState.removeItem(this.addButtonItem)
                return
            } else if (canAddAttachment()) {
                this.viewState.showItems(java.util.Collections.singletonList<FeedbackItem>(this.addButtonItem))
                return
            } else {
                return
            }
        }
    }

    fun onItemClick(feedbackListItem: FeedbackItem) {
        Logger2.info("onClick " + feedbackListItem.id + ", " + feedbackListItem.uri)
        if (hasTag("SEND_TAG")) {
            return
        }
        // Only the null-uri add button opens the picker, and taps on image items do nothing here.
        if (feedbackListItem.uri == null) {
            requestPickImage()
        }
    }

    /**
     * Runs after both success and error via doAfterTerminate, clearing the send tag and returning
     * to the form.
     */
    private fun onSendStart() {
        clearTag("SEND_TAG")
        this.viewState.showFeedbackForm()
    }

    private fun onSendFinished() {
        this.viewState.showSendComplete()
    }
    fun refreshState() {
        updateAccountEmail()
        updateItems()
        updateSendButton()
    }
    fun sendFeedback(feedbackEmail: String, feedbackText: String) {
        Logger2.info("onSend " + feedbackText)
        if (!isValidEmail(feedbackEmail)) {
            this.viewState.showInvalidEmail()
            return
        }
        if (feedbackText.length == 0) {
            this.viewState.showEmptyTextError()
            return
        }
        // A zero-count latch means handleBackPress sees count 0 during the send and turns the
        // first back press into beginSending.
        this.sendLatch.set(CountDownLatch(0))
        this.viewState.showProgress()
        val onError: (Throwable) -> Unit = { t ->
            this.viewState.showError(t)
        }

        // toSet passes a copy, so later edits to attachedUris don't reach this send.
        val subscribe: Disposable = this.feedbackInteractor.sendFeedback(feedbackEmail, feedbackText, attachedUris.toSet(), sendLatch)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate(Action { onSendStart() })
            .subscribe(Action { onSendFinished() }, Consumer { onError(it) })
        addDisposable("SEND_TAG", subscribe)
    }

    fun addImage(context: Context, uri: Uri) {
        if (!this.attachedUris.contains(uri) && this.attachedUris.add(uri)) {
            // The id is the new item's index, so the first image gets 0. The add button is
            // re-shown after images 1 to 3, and the fourth image removes it.
            val feedbackListItem: FeedbackItem = FeedbackItem(this.attachedUris.size - 1, uri)
            if (canAddAttachment() && this.attachedUris.size < 4) {
                this.viewState.showItems(java.util.Arrays.asList<FeedbackItem>(feedbackListItem, this.addButtonItem))
                return
            }
            this.viewState.removeItem(this.addButtonItem)
            this.viewState.showItems(java.util.Collections.singletonList<FeedbackItem>(feedbackListItem))
        }
    }

    fun dismissDialog() {
        scenario.onSuccessSentFeedback()
    }

    fun openDialog() {
        scenario.openApplicationSettings(2)
    }

    fun beginSending() {
        this.sendLatch.set(CountDownLatch(1))
        this.viewState.showWaiting()
    }

    /**
     * With keepState false, the attachments and the send tag are dropped before the base teardown.
     */
    override fun destroyView(keepState: Boolean) {
        if (!keepState) {
            this.attachedUris.clear()
            clearTag("SEND_TAG")
        }
        super.destroyView(keepState)
    }

    private fun isValidEmail(target: CharSequence): Boolean {
        return target.length > 0 && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    private fun updateAccountEmail() {
        // Loading shows even when a fetch is already running, and the early return only avoids a
        // second subscription. doFinally clears the tag so a later call can fetch again.
        this.viewState.showAccountLoading()
        if (hasTag("UPDATE_ACCOUNT_INFO_TAG")) {
            return
        }
        val onSuccess: (Maybe<String>) -> Unit = { email ->
            showStoredEmail(email.value)
        }

        val onError: (Throwable) -> Unit = { error ->
            Logger2.error("Get account info $error")
            showStoredEmail(null as String?)
        }

        // The account e-mail is taken from the first active cloud item, if any
        val subscribe: Disposable = settingsInteractor.cloudDestinations
            .map { activeCloudItems: List<Destination> ->
                val active = activeCloudItems.firstOrNull()
                (if (active != null) active.progressTracker.getUser(false).contact.email else null).toMaybe()
            }
            .subscribeOn(this.destinationManager.scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action { clearTag("UPDATE_ACCOUNT_INFO_TAG") })
            .subscribe(Consumer { onSuccess(it) }, Consumer { onError(it) })
        addDisposable("UPDATE_ACCOUNT_INFO_TAG", subscribe)
    }

    private fun updateItems() {
        this.viewState.clearItems()
        // Ids are renumbered from 0 in attachment order. The add button is appended only for 1 to
        // 3 images, so an empty list shows nothing.
        val feedbackList = ArrayList<FeedbackItem>(this.attachedUris.size)

        var index = 0
        for (uri in this.attachedUris) {
            val next: Int = index + 1
            feedbackList.add(FeedbackItem(index, uri))
            index = next
        }
        val mutable: MutableList<FeedbackItem> = feedbackList.toMutableList()
        if (canAddAttachment() && !mutable.isEmpty() && mutable.size < 4) {
            mutable.add(this.addButtonItem)
        }
        this.viewState.showItems(mutable)
        this.viewState.refreshItems()
    }

    fun handleBackPress(): Boolean {
        // A latch count above 0 cancels the send. With no send running, the caller handles back. A
        // running send with count 0 calls beginSending, so a second press cancels.
        val countDownLatch: CountDownLatch? = this.sendLatch.get()
        if ((if (countDownLatch != null) countDownLatch.count else 0L) > 0L) {
            cancelSend()
            return true
        } else if (!hasTag("SEND_TAG")) {
            return false
        } else {
            beginSending()
            return true
        }
    }

    companion object {
        fun newInstance(): FeedbackPresenter {
            val feedbackPresenter: FeedbackPresenter = FeedbackPresenter()
            val bundle: Bundle = Bundle()
            feedbackPresenter.setArguments(bundle)
            return feedbackPresenter
        }
    }
}
