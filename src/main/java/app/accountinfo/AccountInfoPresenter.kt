/*
 * Loads the login of the first active cloud destination off the main thread and passes it to the
 * view on the main thread, but only when it is not blank. The dependencies are injected in init,
 * so they are set before any fetch can start. Each fetch is tracked under one tag in
 * TaggedDisposables. A call made while that tag is still live is ignored. The tag is cleared when
 * the stream ends, fails or is cancelled through clearAccountInfo.
 */
package app.accountinfo

import com.ralrorel.mobile.App
import app.di.DestinationRepository
import logging.Logger2
import app.archive2.DestinationSettingsState
import io.reactivex.android.schedulers.AndroidSchedulers as a_2

class AccountInfoPresenter(private val viewState: AccountInfoView) {
    private val disposables = TaggedDisposables()

    /**
     * Both lateinit fields are assigned by the inject call in init; reading them before that
     * throws.
     */
    lateinit var settingsInteractor: DestinationSettingsState
    lateinit var destinationManager: DestinationRepository

    init {
        App.component().inject(this)
    }

    fun clearAccountInfo() {
        disposables.clear(UPDATE_ACCOUNT_INFO_TAG)
    }

    fun fetchAccountName() {
        // Stops a second overlapping fetch, so at most one subscription exists under the tag.
        if (disposables.isActive(UPDATE_ACCOUNT_INFO_TAG)) return

        disposables.add(UPDATE_ACCOUNT_INFO_TAG,
            settingsInteractor.cloudDestinations
                .map { activeCloudItems ->
                    val item = activeCloudItems.firstOrNull()
                    // An empty list gives a null item, and the map then yields an empty name.
                    if (item != null) {
                        try {
                            // Only the first active cloud item is queried; any exception is logged
                            // and the lambda falls through to an empty name.
                            return@map item.progressTracker.getUser(true).login ?: ""
                        } catch (e: Exception) {
                            Logger2.error("Account fetch error", e)
                        }
                    }
                    ""
                }
                .subscribeOn(destinationManager.scheduler)
                .observeOn(a_2.mainThread())
                .doFinally {
                    // Runs on completion, error or disposal and frees the tag, so the next call
                    // can subscribe again.
                    disposables.clear(UPDATE_ACCOUNT_INFO_TAG)
                }
                .subscribe(
                    { accountName ->
                        if (!accountName.isNullOrBlank()) {
                            viewState.showAccountName(accountName)
                        }
                    },
                    { Logger2.error("Account fetch error*", it) }
                )
        )
    }

    fun getDefaultAccountName(): String = ""

    fun refreshView() {
        viewState.refreshView()
    }

    companion object {
        const val UPDATE_ACCOUNT_INFO_TAG = "UPDATE_ACCOUNT_INFO_TAG"
    }
}
