/*
 * Presents one backup's message threads for restore selection. updateList fetches the destination
 * off the main thread and picks either the archive's latest backup or the one matching sliceId. It
 * then wraps each emitted group in a ThreadItem, keeping its earlier selection, and appends these
 * to items for the view. One tag blocks overlapping loads and is cleared when a load ends or the
 * view goes away.
 */
package app.messages

import android.app.Activity
import android.content.ContentResolver
import android.os.Bundle
import app.restore.toMainThreadObservable
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.restore.RestorableRepositoryObject
import restoremode.UiRestoreParams as RestoreParams
import com.ralrorel.mobile.ui.RestoreSelectionPresenter
import app.di.Destination
import app.glide.DestinationItemHolder
import app.glide.GlideHolder
import logging.Logger2
import app.backup.model3.RetrievalStrategy
import app.backups.flow.FilesScenario
import com.tbruyelle.rxpermissions2.RxPermissions as b_2
import app.model.ResourceKind
import io.reactivex.Observable as o_2
import io.reactivex.Single as t_2
import app.backup.model2.PermissionHelper
import java.util.EnumSet
import restore.RestorableItem

class ThreadsListFragment2 : RestoreSelectionPresenter<ThreadItem, MessagesView>(EnumSet.of(ResourceKind.Messages)),
        GlideHolder {

    override lateinit var glide: com.bumptech.glide.RequestManager
    private var destinationName: String? = null
    lateinit var destinationItem: Destination

    /**
     * Passed both to the thread query and to openMessageThread; nothing here changes it from true.
     */
    private var showAll = true

    init {
        screenName = "ThreadsListPresenter"
    }

    /** SelectedItemsHolder's question, answered by the base's selection. */
    override fun hasSelection(): Boolean = hasSelection

    fun getImageClient() = destinationItem.getHttpClient()

    companion object Companion {
        // The ids go into the arguments under the keys di_id, archive_id and slice_id.
        fun newInstance(destinationId: String, archiveId: String, sliceId: Long): ThreadsListFragment2 {
            val presenter = ThreadsListFragment2()

            val args = Bundle().apply {
                putString("di_id", destinationId)
                putString("archive_id", archiveId)
                putLong("slice_id", sliceId)
            }
            presenter.setArguments(args)

            return presenter
        }
    }

    /**
     * Sets destinationItem before injection so the DestinationItemHolder sub-component is built
     * around it, then runs func.
     */
    fun withDestination(func: () -> Unit) {
        destinationItem = destinationManager.getDestinationById(diId)
        App.getAppComponent().plus(DestinationItemHolder(destinationItem)).inject(this)
        func()
    }

    /**
     * The scenario must be a FilesScenario or the cast throws; contactsSource is resolved here if
     * not read before.
     */
    override fun selectItem(item: ThreadItem) {
        val scenario = this.scenario as FilesScenario
        scenario.openMessageThread(diId, archiveId, sliceId,
                (item.restorable as RestorableRepositoryObject).repositoryObject,
                item.contactsSource, showAll)
    }

    /**
     * arguments is not read; this is a plain non-refreshing updateList.
     */
    fun loadThreads(arguments: Bundle?, rxPermissions: b_2, contentResolver: ContentResolver) {
        updateList(false, rxPermissions, contentResolver)
    }

    fun updateList(refresh: Boolean, rxPermissions: b_2, contentResolver: ContentResolver) {
        viewState.reloadMessages()

        // While a load is registered under this tag, a second call only logs instead of starting
        // another load.
        if (hasTag("GET_LIST_TASK_TAG")) {
            Logger2.info("Ignore updateList($refresh) process because has active one")
        } else {
            Logger2.debug("updateList($refresh)")
            // Emptying items makes the branch below always fetch again.
            if (refresh) {
                items.clear()
            }

            // destinationName is set only by doOnSuccess, so once a fetch has succeeded and items
            // are kept, later non-refresh calls reuse the list.
            if (items.isEmpty() || destinationName == null) {
                val disposable = t_2.fromCallable { destinationManager.getDestinationById(diId) }
                    .doOnSuccess { it1 ->
                        destinationName = it1.getName()
                        viewState.showContent()
                    }
                    .flatMapObservable { destination ->
                        val backup = destination.getCertificates().getComputer(archiveId, refresh)?.let {
                            // -1 selects the latest backup; any other value picks the first listed
                            // backup whose hostName parses to that number, so a non-numeric
                            // hostName never matches.
                            if (sliceId == -1L) {
                                it.getLastBackup(RetrievalStrategy.CACHED_REFRESH_IF_NULL)
                            } else {
                                val backups = it.listBackups(false)
                                backups?.firstOrNull { it.hostName.toLongOrNull() == sliceId }
                            }
                        }
                        val threads = backup?.getMessageThreads(refresh, showAll)
                        // A missing archive, backup or group list falls back to an empty observable instead of
                        // passing null on.
                        if (threads == null) o_2.empty() else threads.toMainThreadObservable()
                    }
                    .map { it.map { val selectableItem = ThreadItem(it, rxPermissions, contentResolver)
                        // Carries over selection by asking the base whether an equal item is
                        // already selected.
                        selectableItem.isSelected = isItemSelected(selectableItem)
                        selectableItem } }
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally { clearTag("GET_LIST_TASK_TAG") }
                    .subscribe({
                        // Each emitted batch is appended, so several emissions accumulate and the
                        // view gets the whole list each time.
                        items.addAll(it)
                        viewState.showMessages(filterItems(items))
                    }, { t ->
                        viewState.showProgress()
                        viewState.showError(t)
                        release()
                    }, {
                        // A load that emits nothing, such as the empty fallback, ends here without
                        // showMessages being called.
                        viewState.showProgress()
                        release()
                    })
                // doFinally clears this tag on success, error or disposal, which lets the guard
                // above admit the next load.
                addDisposable("GET_LIST_TASK_TAG", disposable)
            } else {
                viewState.showMessages(filterItems(items))
                viewState.showProgress()
                release()
            }
        }
    }

    override fun filterItems(validItems: List<ThreadItem>) =
        validItems

    override fun onRestoreTypesSelection(activity: Activity, rxPermissions: b_2) {
    }

    override fun restoreWithUiParams(activity: Activity, rxPermissions: b_2,
                                     uiRestoreParams: RestoreParams) {
        proceedWithRestore(activity, rxPermissions, false)
    }

    override fun updateRestoreState(enabled: Boolean) {
    }

    override fun buildPermissionsSet(itemsToRestore: Collection<Pair<String, RestorableItem>>): Set<String> {
        // Depends only on the Messages kind, not on which items were chosen.
        return PermissionHelper.getKindPermissions(ResourceKind.Messages)
    }

    override fun destroyView(restoreLocale: Boolean) {
        // The load tag survives a locale-restore teardown and is cleared on any other.
        if (!restoreLocale) {
            clearTag("GET_LIST_TASK_TAG")
        }
        super.destroyView(restoreLocale)
    }
}
