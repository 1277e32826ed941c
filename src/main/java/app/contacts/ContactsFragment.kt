/*
 * Loads the contacts of one backup slice of a destination archive and presents them grouped by
 * display name and filtered by a search query. updateRestoreState is the single entry point. It
 * either refilters items already loaded or starts one tagged Rx load on an io thread that resolves
 * the destination, archive and backup, groups each emitted list and appends it through onNext. The
 * tag blocks concurrent loads and is cleared in doFinally, or by destroyView when the instance is
 * not retained. Search callbacks and toggleRefresh all route back into updateRestoreState.
 */
package app.contacts

import restore.RestorableItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.os.Bundle
import app.di.DestinationItem
import app.glide.DestinationItemHolder
import app.backup.model2.PermissionHelper
import app.backup.model3.Contact
import app.backup.model3.RetrievalStrategy
import app.model.ResourceKind
import app.restore.toMainThreadObservable
import app.backups.flow.FilesScenario
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.RestoreSelectionPresenter
import com.bumptech.glide.RequestManager
import logging.Logger2
import app.glide.GlideHolder
import io.reactivex.Observable as o_2
import io.reactivex.Single as t_2
import java.util.EnumSet
import java.util.LinkedList

class ContactsFragment: RestoreSelectionPresenter<ContactItem, ContactsView>(EnumSet.of<ResourceKind>(ResourceKind.Contacts)), GlideHolder {
    var searchQuery: String? = null
        private set
    private var pendingRefresh: Boolean = false
    private var enabled: Boolean = true
    private var destinationName: String? = null

    override lateinit var glide: RequestManager

    lateinit var destinationItem: DestinationItem

    init {
        screenName = "ContactsListPresenter"
    }

    companion object {
        private const val TAG = "GET_LIST_TASK_TAG"

        /**
         * Arguments carry the destination, archive and backup ids; backupId is stored under
         * slice_id, where -1 later selects the latest backup.
         */
        fun create(
            destinationId: String, archiveId: String, backupId: Long
        ): ContactsFragment {
            return ContactsFragment().also {
                it.setArguments(Bundle().also { args ->
                    args.putString("di_id", destinationId)
                    args.putString("archive_id", archiveId)
                    args.putLong("slice_id", backupId)
                })
            }
        }
    }

    override fun updateRestoreState(refreshItems: Boolean) {
        viewState.showProgress()
        // Progress is already shown, so a skipped call leaves it visible until the running load
        // finishes.
        if (hasTag(TAG)) {
            Logger2.warn("Ignore updateList($refreshItems) process because has active one")
            return
        }

        Logger2.debug("updateList($refreshItems)")

        if (refreshItems) {
            getItems().clear()
        }

        // Reuse path: with items loaded and the destination name known, only the filter is
        // reapplied and no load starts.
        if (getItems().isNotEmpty() && destinationName != null) {
            viewState.showItems(filterItems(getItems()))
            viewState.hideProgress()
            release()
            return
        }

        val tag = TAG
        val task = t_2.fromCallable<DestinationItem> { createDestinationItem() }
            .doOnSuccess { destinationItem ->
                setDestinationName(destinationItem.name)
                viewState.showTitle()
            }
            .flatMapObservable { destinationItem ->
                val device = destinationItem.certificates
                    .getComputer(archiveId, refreshItems)
                    ?.let { archive ->
                        when (sliceId) {
                            -1L -> archive.getLastBackup(RetrievalStrategy.CACHED_REFRESH_IF_NULL)
                            else -> archive.listBackups(false).firstOrNull { it.hostName.toLongOrNull() == sliceId }
                        }
                    }

                // device is null when the archive is unknown or no backup's hostName parses to
                // sliceId; the empty stream then completes into onListLoaded with nothing added.
                if (device == null) {
                    o_2.empty<List<Contact>>()
                } else {
                    device
                        .getContacts(refreshItems, enabled)
                        ?.toMainThreadObservable()
                        ?: o_2.empty<List<Contact>>()
                }
            }
            .map { list ->
                val items = LinkedList<ContactItem>()
                // Grouping works per emitted list: each contact joins the first earlier top-level
                // item with an equal displayName, so Ann, Bob, Ann yields two rows with the second
                // Ann inside the first.
                list.forEach { contact ->
                    val item = ContactItem(contact)
                    item.setExpanded(isItemSelected(item))

                    // contacts with the same display name are grouped unless the expand mode keeps them apart
                    var anchor: ContactItem? = null
                    val mode = ExpandDefaults.getDefaultExpandMode()
                    // With the shown default ALWAYS_COLLAPSED this branch is never taken; MANUAL
                    // keeps contacts apart only while pendingRefresh is set.
                    if (mode == ExpandMode.ALWAYS_EXPANDED
                        || (ExpandDefaults.getDefaultExpandMode() == ExpandMode.MANUAL && pendingRefresh)) {
                    } else {
                        items.forEach {
                            if (anchor == null && it.displayName == item.displayName) {
                                anchor = it
                            }
                        }
                    }

                    anchor?.addInnerItem(item) ?: items
                        .add(item)
                }

                items
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { clearTag(tag) }

        // Completion, not each emission, hides progress and releases; errors go to onError, which
        // does the same and shows the error.
        val disposable = task.subscribe(this::onNext, this::onError) {
            onListLoaded()
        }

        addDisposable(tag, disposable)
    }

    private fun matchesQuery(item: ContactItem): Boolean {
        // Only reached with a non-empty query, through filterItems. Names match by word prefix and
        // phones by substring of the normalized form; "jo" matches "Mary Jones".
        return item.nameWords.any { it.startsWith(searchQuery!!, ignoreCase = true) }
            || item.normalizedPhones.any { it.contains(searchQuery!!, ignoreCase = true) }
    }

    /** SelectedItemsHolder's question, answered by the base's selection. */
    override fun hasSelection(): Boolean = hasSelection

    override fun filterItems(items: List<ContactItem>): List<ContactItem> {
        return if (searchQuery.isNullOrEmpty()) {
            items
        } else {
            // A group stays whole when any member matches, so inner items are never filtered out
            // on their own.
            items.filter {
                (it.innerItems + it).any { contact -> matchesQuery(contact) }
            }
        }
    }

    override fun buildPermissionsSet(itemsToRestore: Collection<Pair<String, RestorableItem>>): Set<String> {
        return PermissionHelper.getKindPermissions(ResourceKind.Contacts)
    }

    override val isSelectable: Boolean
        get() = false

    override fun destroyView(retainInstance: Boolean) {
        // A retained instance keeps its running load and tag.
        if (!retainInstance) {
            clearTag(TAG)
        }

        super.destroyView(retainInstance)
    }

    private fun setDestinationName(name: String?) {
        destinationName = name
    }

    private fun createDestinationItem(): DestinationItem {
        return destinationManager.getDestinationById(diId)
    }

    private fun onNext(items: List<ContactItem>) {
        getItems().addAll(items)
        viewState.showItems(filterItems(getItems()))
    }

    private fun onListLoaded() {
        viewState.hideProgress()
        release()
    }

    private fun onError(t: Throwable) {
        viewState.hideProgress()
        viewState.showError(t)
        release()
    }

    fun withDestination(func: () -> Unit) {
        // Re-resolves the destination and re-injects only when it is not yet set or diId has
        // changed; func always runs afterwards.
        if (!(this::destinationItem.isInitialized) || destinationItem.id != diId) {
            destinationItem = destinationManager.getDestinationById(diId)
            App.component.plus(DestinationItemHolder(destinationItem)).inject(this)
        }

        func()
    }

    /**
     * force = true drops any URI cached by setUri, so every avatar of the group is offered again.
     */
    override fun selectItem(item: ContactItem) {
        (scenario as FilesScenario).openArchiveObjects(
            diId, archiveId, sliceId,
            item.contact.displayName,
            item.collectUris(force = true),
            item.allContacts,
            item.view,
            enabled
        )
    }

    fun onSearchClose(): Boolean {
        // Returns false in every case; a reload happens only when a query was active.
        if (!searchQuery.isNullOrEmpty()) {
            searchQuery = null
            updateRestoreState(false)
        }
        return false
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        updateRestoreState(false)
    }

    fun onQuerySubmit(query: String?): Boolean {
        return onQueryChanged(query)
    }

    fun onQueryChanged(newText: String?): Boolean {
        // Reloads only on an actual change. updateRestoreState(false) can reuse loaded items and just
        // refilter.
        if (searchQuery != newText) {
            searchQuery = newText
            updateRestoreState(false)
        }
        return false
    }

    fun clearSearchQuery() {
        searchQuery = null
        updateRestoreState(false)
    }

    fun hasVisibleItems(isVisible: Boolean): Boolean {
        // Checks all loaded items, not just the filtered ones on screen.
        return isVisible && getItems().isNotEmpty()
    }

    /**
     * Ignored while a load runs. Otherwise it flips pendingRefresh and clears the items to reload
     * them, which changes grouping only in MANUAL mode.
     */
    fun toggleRefresh() {
        if (!hasTag(TAG)) {
            pendingRefresh = !pendingRefresh
            updateRestoreState(refreshItems = true)
        }
    }
}
