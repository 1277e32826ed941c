/*
 * Builds the list of backup destinations for a chooser dialog and starts a connection to an
 * existing destination when one is tapped. Two launch arguments, the screen it was opened from and
 * whether the user is logged in, are stored by create and read lazily. They decide which headers,
 * info texts and checked states appear. updateList first assembles fixed cloud and local entries,
 * then loads linked destinations from destinationManager on an io thread and shows them ahead of
 * the fixed entries. Background jobs are tracked by string tags through addDisposable, clearTag
 * and hasTag; the tags block a second connect run and steer the progress calls.
 */
package com.ralrorel.mobile.ui2.backups.choose

import android.os.Bundle
import app.archive.ErrorType
import app.zalvalix.ZalvaLixPresenter
import app.backup.model2.toErrorInfo
import app.backups.flow.BackupFlowPresenter
import app.backups.flow.DestinationInfo
import app.backups.flow.MainNavigator
import app.di.DestinationType
import logging.Logger2
import app.login.ChooseBackupsView
import app.backup.dashboard.BackupDashboard.ProcessState
import app.backup.dashboard.BackupDashboard.ProcessType
import app.restore.TaggedBaseView
import app.views.ReturnTarget
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.BackupException
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationItem.LinkState.CLOUD
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationItem.LinkState.LINKED
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationItem.LinkState.LOCAL
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationItem.LinkState.NEW
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.LinkedList

class ChooseDestinationDialogPresenter : TaggedBaseView<ChooseBackupsView, BackupFlowPresenter>() {
    init {
        screenName = TAG
        // The injection has to run here, before any injected member such as destinationManager or
        // elScenario is used by the methods below.
        App.appComponent.inject(this)
    }

    /**
     * Read lazily because the arguments bundle is only attached after construction by create;
     * requireArguments fails if no bundle was set, and the cast fails if the stored value is not a
     * FromWhere.
     */
    private val fromWhere by lazy { requireArguments().getSerializable(FROM_WHERE) as FromWhere }
    private val isLoggedIn by lazy { requireArguments().getBoolean(IS_LOGGED_IN) }
    private val isArchivesEmpty by lazy { fromWhere == FromWhere.ARCHIVES_LIST_EMPTY }
    /**
     * ARCHIVES_LIST_EMPTY counts as an archives list too, so whenever isArchivesEmpty is true,
     * isArchivesList is also true.
     */
    private val isArchivesList
            by lazy { fromWhere == FromWhere.ARCHIVES_LIST || fromWhere == FromWhere.ARCHIVES_LIST_EMPTY }

    /**
     * Returns true when either launch argument differs from the given pair, so a caller can tell
     * whether the current instance still matches the requested screen.
     */
    fun hasStateChanged(fromWhere: FromWhere, isLoggedIn: Boolean) =
        this.fromWhere != fromWhere || this.isLoggedIn != isLoggedIn

    fun restoreState(savedInstanceState: Bundle?) {
        // Passes true only on a fresh start, when there is no saved state.
        updateList(savedInstanceState == null)
    }

    /**
     * A check click only reports the item's id and device name to the view; it starts no
     * connection.
     */
    fun onDestinationTypeCheckClick(chooseDestinationListItem: ChooseDestinationItem, fromWhere: FromWhere) {
        Logger2.info("onDestinationTypeCheckClick($chooseDestinationListItem, $fromWhere)")
        onDestinationSelected(chooseDestinationListItem.id, chooseDestinationListItem.deviceName)
    }

    fun onDestinationTypeClick(
        chooseDestinationListItem: ChooseDestinationItem,
        fromWhere: FromWhere,
        zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>
    ) {
        Logger2.info("onDestinationTypeClick($chooseDestinationListItem, $fromWhere)")
        // elScenario gets the click first; only when it returns false does the presenter fall back
        // to connecting to the destination by id.
        viewState.onProgressEnd()
        val consumed =
            elScenario.onDestinationTypeClick(chooseDestinationListItem, fromWhere, zalvaLixPresenter)

        if (!consumed) {
            doConnectToExistingDestination(chooseDestinationListItem.id, fromWhere, zalvaLixPresenter)
        }
    }

    /**
     * Example: from ARCHIVES_LIST_EMPTY while logged out, the list is the unchecked cloud item "0"
     * and the local item "1", both with short info texts and no headers, and it is shown at once.
     * From a screen outside the archives list, the list is CLOUD header, checked item "0" with the
     * long text, LOCAL header, item "1" with the long text, and then the background load runs.
     */
    fun updateList(refresh: Boolean) {
        viewState.onStart()
        val items = LinkedList<ChooseDestinationItem>()
        val empty = isArchivesEmpty

        if (!empty) {
            val itemCloudTitle = ChooseDestinationItem("CLOUD").apply {
                linkState = CLOUD
            }
            items.add(itemCloudTitle)
        }

        val itemToShowWithInfo0 = ChooseDestinationItem(
            "0",
            DestinationType.CLOUD,
            if (isArchivesEmpty || isArchivesList) {
                R.string.fragment_choose_destination_destination_type_cloud_info_short
            } else {
                R.string.fragment_choose_destination_destination_type_cloud_info
            }
        ).apply {
            linkState = CLOUD
            // The cloud entry starts checked only when the dialog was opened from outside the
            // archives list.
            isChecked = !empty && !isArchivesList
        }
        items.add(itemToShowWithInfo0)

        // The LOCAL header is left out only in the empty-archives, logged-out case, the same case
        // that gets the short local text.
        if (!isArchivesEmpty || isLoggedIn) {
            val itemLocalTitle = ChooseDestinationItem("LOCAL").apply {
                linkState = LOCAL
            }
            items.add(itemLocalTitle)
        }

        val itemToShowWithInfo1 = ChooseDestinationItem(
            "1",
            DestinationType.LOCAL,
            if (isArchivesEmpty && !isLoggedIn) {
                R.string.fragment_choose_destination_destination_type_pc_info_short
            } else {
                R.string.fragment_choose_destination_destination_type_pc_info
            }
        ).apply {
            linkState = LOCAL
        }
        items.add(itemToShowWithInfo1)

        // This case skips the destination lookup entirely and finishes synchronously.
        if (isArchivesEmpty && !isLoggedIn) {
            viewState.showBackups(items)
            viewState.onFinish()
            hideProgressIfIdle()
        } else {
            viewState.onProgressEnd()
            // The mutable items list is handed to buildListItems, which may remove or append
            // entries before the main thread shows fromDb followed by items.
            addDisposable(
                UPDATE_LIST_TAG,
                Single.fromCallable { buildListItems(true, items, false, itemToShowWithInfo0, true) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        // The update tag is cleared first so that hideProgressIfIdle reacts only
                        // to connect and unlink jobs that are still running.
                        clearTag(UPDATE_LIST_TAG)
                        viewState.onProgressStart()
                        hideProgressIfIdle()
                    }
                    .subscribe({ fromDb ->

                        viewState.showBackups(fromDb + items)
                        viewState.onFinish()
                    }, { t ->
                        viewState.onFinish()
                        viewState.showError(t)
                    })
            )
        }
    }

    /**
     * The list load is always cancelled, but a running connect is kept when state is being saved
     * so that it survives re-creation.
     */
    override fun destroyView(saveInstanceState: Boolean) {
        clearTag(UPDATE_LIST_TAG)
        if (!saveInstanceState) {
            clearTag(CONNECT_TAG)
        }

        super.destroyView(saveInstanceState)
    }

    /**
     * On success the list is rebuilt so the unlinked destination disappears; on failure the error
     * is only shown.
     */
    fun doUnlink(destinationId: String) {
        addDisposable(
            UNLINK_TAG, getSignOutCompletable(destinationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    clearTag(UNLINK_TAG)
                }
                .subscribe(
                    {
                        updateList(true)
                    }, {
                        viewState.showError(it)
                    }
                )
        )
    }

    //<editor-fold defaultstate="collapsed" desc="INTERNALS">
    private fun unlink(destinationId: String) = doUnlink(destinationId)

    private fun onDestinationSelected(selectedDestinationId: String, subtitle: String?) =
        viewState.showMessage(selectedDestinationId, subtitle)

    /**
     * Runs on the io thread from updateList with addsCloud true, isIRS false and disableSelection
     * true; it edits listItemsToShow in place and returns the linked section.
     */
    private fun buildListItems(
        addsCloud: Boolean,
        listItemsToShow: LinkedList<ChooseDestinationItem>,
        isIRS: Boolean,
        itemToShowWithInfo2: ChooseDestinationItem,
        disableSelection: Boolean
    ): List<ChooseDestinationItem> {
        // Keeps destinations that pass shouldMigrate(true); when isIRS is set, only CLOUD
        // destinations are kept.
        val destinations = destinationManager.destinations
            .filter { it.shouldMigrate(true) && (!isIRS || isIRS && it.type == DestinationType.CLOUD) }

        val items = destinations
            .map { destination ->
                val subtitle: String? = when (destination.type) {
                    DestinationType.CLOUD -> {
                        destination.taskScheduler.getFrom()
                    }

                    DestinationType.LOCAL -> {
                        val destinationInfo = destination.taskScheduler.getVersionPair()

                        if (destinationInfo != null && destinationInfo.first != null) {
                            destinationInfo.first
                        } else {
                            destination.origin
                        }
                    }

                    else -> null
                }

                ChooseDestinationItem(destination.id, destination.type, 0, subtitle).apply {
                    deviceName = destination.name
                    // Because updateList passes disableSelection true, linked items built from
                    // there are never selectable, whatever isEnabled says.
                    isSelectable = !disableSelection && destination.isEnabled
                    linkState = LINKED
                    isActionEnabled = isArchivesEmpty && isLoggedIn || isArchivesList
                }
            }

        // When a linked cloud destination exists, both the fixed CLOUD header and the fixed cloud
        // item are removed, since both carry linkState CLOUD.
        if (addsCloud && items.any { it.type == DestinationType.CLOUD }) {
            listItemsToShow.removeAll { it.linkState == CLOUD }
        }

        if (items.isNotEmpty()) {
            listItemsToShow.removeAll { it.isFake }

            // A NEW header is appended after the remaining fixed entries, and the fixed cloud item
            // is unchecked so that no fixed entry appears preselected next to linked ones.
            if (!isIRS) {
                val newItemTitle = ChooseDestinationItem("NEW").apply {
                    linkState = NEW
                }
                listItemsToShow.add(newItemTitle)
                itemToShowWithInfo2.isChecked = false
            }

            // The LINKED header is added only when at least one destination matched; with no
            // matches an empty list is returned and the fixed entries stand alone.
            return listOf(ChooseDestinationItem("LINKED").apply {
                linkState = LINKED
            }, *items.toTypedArray())
        }

        return items
    }

    /**
     * Calls onProgressEnd once for each connect or unlink job whose tag is still present.
     */
    private fun hideProgressIfIdle() {
        if (hasTag(CONNECT_TAG)) {
            viewState.onProgressEnd()
        }
        if (hasTag(UNLINK_TAG)) {
            viewState.onProgressEnd()
        }
    }

    private fun doConnectToExistingDestination(
        destinationId: String,
        fromWhere: FromWhere,
        zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>
    ) {
        // Thrown when the destination's current process does not allow connecting to it
        class BackupImpossibleException : BackupException()

        Logger2.debug("doConnectToExistingDestination($destinationId, $fromWhere)")

        // The connect tag stays set until doFinally clears it, so repeated taps while a connection
        // runs are dropped.
        if (hasTag(CONNECT_TAG)) {
            Logger2.debug("Ignore 'doConnectToExistingDestination' process because has active one")
            return
        }

        addDisposable(
            CONNECT_TAG,
            Single.fromCallable {
                val destination = destinationManager.getDestinationById(destinationId)
                val process = destination.encryptionKey.currentProcess
                Logger2.debug("process($process)")

                // UNDEFINED and MIGRATION always reject the connection; HASHES, ANALYZE and BACKUP
                // reject it unless their state is ERROR, so a BACKUP in ERROR proceeds; all other
                // process types proceed.
                when (process.processType) {
                    ProcessType.UNDEFINED, ProcessType.MIGRATION -> {
                        throw BackupImpossibleException()
                    }

                    ProcessType.HASHES, ProcessType.ANALYZE, ProcessType.BACKUP -> if (process.processState != ProcessState.ERROR) {
                        throw BackupImpossibleException()
                    }

                    else -> {}
                }

                destination
            }
                .map { item ->
                    DestinationInfo(
                        item.id, item.name, item.certificates.getComputer(
                            item.path, false
                        ), item.destinationInfo.getBackupInfo()
                    )
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { clearTag(CONNECT_TAG) }
                .subscribe({
                    // The successful result goes to elScenario, with the return target derived
                    // from the screen the dialog was opened from.
                    elScenario.onLoginSuccess(it, ReturnTarget.fromScreen(fromWhere), true)
                }, {
                    // Unauthorized errors are checked first and lead to an unlink, which rebuilds
                    // the list; a rejected process state shows loading; any other error is shown
                    // as is.
                    if (toErrorInfo(null, it).backupInfoError == ErrorType.UNAUTHORIZED) {
                        viewState.onError(it)
                        unlink(destinationId)
                    } else if (it is BackupImpossibleException) {
                        viewState.showLoading()
                    } else {
                        viewState.showError(it)
                    }
                })
        )
    }

    companion object {
        private const val TAG = "ChooseDestinationDialogPresenter"
        private const val FROM_WHERE = "from_where"
        private const val IS_LOGGED_IN = "is_logged_in"
        private const val UPDATE_LIST_TAG = "UPDATE_LIST_TAG"
        private const val CONNECT_TAG = "CONNECT_TO_EXISTS_TAG"
        private const val UNLINK_TAG = "UNLINK_TAG"

        /**
         * The arguments written here are the ones the lazy fromWhere and isLoggedIn properties
         * read back later.
         */
        fun create(
            fromWhere: FromWhere,
            isLoggedIn: Boolean
        ) = ChooseDestinationDialogPresenter().apply {
            val args = Bundle()
            args.putSerializable(FROM_WHERE, fromWhere)
            args.putBoolean(IS_LOGGED_IN, isLoggedIn)
            arguments = args
        }

        /**
         * Exposes the same constant that the init block uses as screenName.
         */
        fun getTag() = TAG
    }
//</editor-fold>
}
