/*
 * Checks the user's destinations in the background before onboarding continues, and locks or
 * unlocks destination changes through destinationManager. Each background Single is stored under a
 * tag, and doFinally removes the tag when the Single ends. The silent check and the
 * continue-button check look at each other's tags, so they never run twice at once. The continue
 * check also waits for any silent check still running before it starts its own. On success it
 * hands the result to the navigation scenario; on failure it enables the button again and shows
 * the error.
 */
package onboarding

import android.os.Bundle
import app.archive2.DestinationDiscovery
import com.ralrorel.mobile.App
import com.ralrorel.mobile.service.MigrationService
import app.di.Destination
import app.backups.flow.StartupNavigator
import logging.Logger
import app.login.LoginScreen
import app.backup.model2.EmptyMaybe
import app.backup.model2.Maybe
import app.restore.TaggedBaseView
import io.reactivex.Single as t_2

class OnboardingPresenter : TaggedBaseView<OnboardingView, StartupNavigator>() {

    /**
     * Uses the same "from_where" key that newInstance stores, so the presenter must be built
     * through newInstance.
     */
    private val fromWhere: LoginScreen by lazy { requireArguments().getSerializable("from_where") as LoginScreen }

    init {
        screenName = "OnboardingPresenter"
        App.component().inject(this)
    }

    fun onViewReady() {
        // During migration the migration service starts and no destination check runs; in every
        // other case the silent check runs.
        if (fromWhere == LoginScreen.MIGRATION) {
            MigrationService.start()
        } else {
            checkBackgroundDestinations()
        }

    }

    private fun checkBackgroundDestinations() {
        if (hasTag(TAG_CHECK_DESTINATIONS)) {
            // If a continue request is already running, for example when the view is built again,
            // the button stays disabled.
            viewState.disableContinueButton()
        } else {
            if (hasTag(TAG_SILENT_CREATING_DESTINATION)) {
                return
            }

            // The subscriber has no observeOn, so it runs on the io thread, and that includes the
            // setLocked call.
            val silentCreateOperation = t_2.fromCallable { collectDestinations("SilentCreating") }
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .doFinally { clearTag(TAG_SILENT_CREATING_DESTINATION) }
                    .subscribe({ destinationMaybe ->
                        Logger.debug("Silent creating a new cloud destination: " + destinationMaybe.value?.toString())
                        // Unlocks "SilentCreating" only when a non-empty result arrives.
                        if (destinationMaybe !is EmptyMaybe<*>) {
                            destinationManager.setLocked("SilentCreating", false)
                        }
                    }, { error -> Logger.error(error) })
            // The tag lets hasTag in both checks see that this operation is running until
            // doFinally clears it.
            addDisposable(TAG_SILENT_CREATING_DESTINATION, silentCreateOperation)
        }
    }

    /**
     * Counts three overlapping filtered lists only for the debug log, then returns an EmptyMaybe.
     */
    private fun collectDestinations(locker: String): Maybe<Pair<DestinationDiscovery.DiscoveryStatus, Destination>> {
        val destinationList = destinationManager.destinations

        val destinationInNeedOfMigrationList = destinationList.filter { r -> r.shouldMigrate(true) }
        val destinationInNeedOfMigrationCounter = destinationInNeedOfMigrationList.size

        val loggedInOrMigDestinationList = destinationList.filter { r -> r.isValid || r.isEnabled }
        val loggedInOrMigDestinationCounter = loggedInOrMigDestinationList.size

        val onlyLoggedInDestinationList = destinationList.filter { r -> r.isValid }
        val onlyLoggedInDestinationCounter = onlyLoggedInDestinationList.size

        Logger.debug("$locker checking: full destinationList size: ${destinationList.size}, filtered by active size: $destinationInNeedOfMigrationCounter where logged in & migrating count: $loggedInOrMigDestinationCounter only migrating count: $onlyLoggedInDestinationCounter")
        Logger.debug("fromWhere=$fromWhere, isLockedDestinationsChanges=${destinationManager.isLockedDestinationsChanges}")
        if (fromWhere === LoginScreen.MIGRATION) {
            destinationManager.isLockedDestinationsChanges
        }

        return EmptyMaybe()
    }

    fun onContinueButtonClicked() {
        // Disables the button before the tag check, so a quick second tap does nothing visible.
        viewState.disableContinueButton()
        if (hasTag(TAG_CHECK_DESTINATIONS)) {
            // already sent request
            return
        }

        val continueOperation = t_2.fromCallable {
                    // wait until the silent check has finished
                    while (hasTag(TAG_SILENT_CREATING_DESTINATION)) {
                        // Polls every 10 ms on the io thread until the silent check clears its
                        // tag.
                        Thread.sleep(10)
                    }
                    collectDestinations("ContinueButton")
                }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally { clearTag(TAG_CHECK_DESTINATIONS) }
                .subscribe({ destinationMaybe ->
                    scenario.onLoginStateChanged(destinationMaybe)
                    // Locks "ContinueButton" after the scenario receives the result. The observeOn
                    // above keeps both calls on the main thread.
                    destinationManager.setLocked("ContinueButton", true)
                }, { error ->
                    viewState.enableContinueButton()
                    // The button is enabled again so the user can retry. doFinally then clears the
                    // tag, so a retry is not blocked.
                    viewState.showError(error)
                })
        addDisposable(TAG_CHECK_DESTINATIONS, continueOperation)
    }

    companion object {

        private const val TAG_CHECK_DESTINATIONS = "CHECK_DESTINATIONS_TAG"
        private const val TAG_SILENT_CREATING_DESTINATION = "SILENT_CREATING_DESTINATION_TAG"

        fun newInstance(fromWhere: LoginScreen): OnboardingPresenter {
            val presenter = OnboardingPresenter()
            val args = Bundle()
            args.putSerializable("from_where", fromWhere)
            presenter.arguments = args
            return presenter
        }
    }
}
