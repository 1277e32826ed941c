/*
 * Loads the media items of one backup, sorts them, groups them under header rows and keeps a
 * per-group "all selected" flag in step with item selection. updateList is the entry point. It
 * reuses the cached rows unless a refresh, or a sort, grouping or layout change that set isDirty,
 * forces a new load. A new load fetches the backup on an IO thread, runs the result through
 * buildItems and hands the filtered rows to the view. Rows whose isReady is true act as headers:
 * updateHeaderSelection, updateSelectAllState and collectItemsAfterHeader all treat each one as
 * owning the rows up to the next header.
 */
package app.media

import android.os.Bundle
import app.backup.model3.MediaItem
import app.backup.model3.RetrievalStrategy
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.RestoreSelectionPresenter
import restore.RestorableItem
import com.bumptech.glide.RequestManager as l_2
import app.restore.toMainThreadObservable
import app.database.cursor.normalizeTimestamp
import app.di.Destination
import app.glide.DestinationItemHolder
import app.glide.GlideHolder
import app.media.common.MediaFilter
import app.media.common.SortDirection
import app.media.common.SortField
import app.media.common.SortOption
import logging.Logger2
import app.model.ResourceKind
import app.backup.model2.PermissionHelper
import app.archive.CloudArchiveCache
import app.backups.flow.FilesScenario
import app.selection.SelectableItem
import java.util.EnumSet
import java.util.LinkedList

/**
 * Limited to photo and video resource kinds through the base constructor; the row list and item
 * selection come from the base class through getItems and isItemSelected.
 */
class MediaListPresenter : RestoreSelectionPresenter<MediaListItem, MediaListView>(
    EnumSet.of(
        ResourceKind.Photos,
        ResourceKind.Videos
    )
), GlideHolder {

    override lateinit var glide: l_2

    /**
     * Changing the filter triggers no reload; it takes effect the next time updateList passes rows
     * through filterItems.
     */
    var kindFilter: MediaFilter? = null
        set(value) {
            if (field != value) {
                field = value
            }
        }

    /**
     * Set by withDestination; reading destinationRoot before that throws, because the property is
     * lateinit.
     */
    lateinit var destinationItem: Destination

    /**
     * A change marks the list dirty because grouping is passed to getMediaItems, so the cached
     * rows no longer match it.
     */
    var grouping = true
        set(value) {
            if (field != value) {
                field = value
                isDirty = true
            }
        }

    /**
     * When true, the next updateList discards the cached rows and loads again; sort, grouping and
     * layout changes set it, and clearing the cache resets it.
     */
    private var isDirty = false

    /**
     * Last layout passed to updateList; updateRestoreState reuses it.
     */
    private var listViewType: LayoutMode = LayoutMode.GRID

    init {
        screenName = "MediaListPresenter"
    }

    /** SelectedItemsHolder's question, answered by the base's selection. */
    override fun hasSelection(): Boolean = hasSelection

    /**
     * Returns the rows after headerItem up to, but not including, the next header. Example: rows
     * [H1, a, b, H2, c] with H1 give [a, b]. If headerItem is absent, indexOf gives -1, so
     * collection starts at the first row and stops at the first header.
     */
    private fun collectItemsAfterHeader(
        headerItem: MediaListItem
    ): LinkedList<MediaListItem> =
        LinkedList<MediaListItem>().also { result ->
            getItems().indexOf(headerItem).let { headerIndex ->
                getItems().forEachIndexed { index, item ->
                    if (index > headerIndex) {
                        // Leaves only the also block, so the rows gathered so far are still
                        // returned.
                        if (item.isReady) return@also
                        result.add(item)
                    }
                }
            }
        }

    /**
     * Wraps each MediaItem and restores its selection from the base, then sorts with sortSpec. For
     * every sort except name, it inserts one header before each day or size bucket. Positions are
     * assigned last so they match the final row order.
     */
    private fun buildItems(resources: List<MediaItem>): LinkedList<MediaListItem> {
        val out = LinkedList<MediaListItem>()
        for (res in resources) {
            val item = MediaListItem(res)
            item.isSelected = isItemSelected(item)
            out.add(item)
        }

        // The comparators end ties on id, so items with equal keys still get a fixed order.
        java.util.Collections.sort(out, Comparator { a, b -> SortComparators.compare2(a, b, sortSpec) })

        // Name sorting gives a flat list with no headers.
        if (sortSpec.field == SortField.NAME) {
            assignPositions(out)
            return out
        }

        // Group items under a header per day or per size bucket
        val cal = java.util.Calendar.getInstance()
        // LinkedHashMap keeps buckets in first-seen order; out is already sorted, so the headers
        // follow the chosen direction.
        val groups = LinkedHashMap<Long, MutableList<MediaListItem>>()

        for (item in out) {
            val bucket = when (sortSpec.field) {
                // The key is the item's day with hour, minute, second and millisecond zeroed, so
                // items from the same calendar day share one bucket.
                SortField.DATE ->
                    cal.apply {
                        normalizeTimestamp(this, item.date)
                        set(java.util.Calendar.HOUR_OF_DAY, 0)
                        set(java.util.Calendar.MINUTE, 0)
                        set(java.util.Calendar.SECOND, 0)
                        set(java.util.Calendar.MILLISECOND, 0)
                    }.timeInMillis

                // The key is the smallest threshold not below sortKey. Example: 700_000 falls in
                // 1_000_000, 100_000 in 100_000, and anything over 500_000_000 in Long.MAX_VALUE.
                SortField.SIZE ->
                    SortComparators.getSizeThresholds().firstOrNull { item.sortKey <= it } ?: Long.MAX_VALUE

                else -> 0L
            }

            groups.getOrPut(bucket) { mutableListOf() }.add(item)
        }


        out.clear()
        for (bucketKey in groups.keys) {
            val bucket = groups[bucketKey]
            if (bucket == null || bucket.isEmpty()) continue
            // The header reuses the media of the bucket's first item and carries the bucket key in
            // selectedId and the sort option in filterType.
            val header = MediaListItem(bucket[0].media)
            header.selectedId = bucketKey
            header.filterType = sortSpec
            out.add(header)
            out.addAll(bucket)
        }

        assignPositions(out)
        return out
    }

    /**
     * Ignores an unchanged option. Otherwise it stores the option, marks the list dirty and
     * reloads through updateRestoreState(false), which loads afresh because isDirty is set.
     */
    private fun applySort(sort: SortOption) {
        if (sort == sortSpec) return
        sortSpec = sort
        isDirty = true
        viewState.onSortChanged()
        updateRestoreState(false)
    }

    /**
     * In one pass, sets each header's isSelectionMode to whether all of its rows are selected. A
     * header's flag is written when the next header or the end of the list is reached. Example:
     * [H, a selected, b not] leaves H false; a header with no rows gets true, since 0 equals 0.
     */
    private fun updateHeaderSelection() {
        var selectedCount = 0
        var totalCount = 0
        var headerIndex = -1
        var index = 0

        getItems().forEach { item ->
            if (item.isReady) {
                if (headerIndex != -1) {
                    getItems()[headerIndex].isSelectionMode = selectedCount == totalCount
                }
                selectedCount = 0
                totalCount = 0
                headerIndex = index
            } else {
                totalCount += 1
                if (item.isSelected) selectedCount += 1
            }
            index++
        }

        if (headerIndex != -1) {
            getItems()[headerIndex].isSelectionMode = selectedCount == totalCount
        }
    }

    /**
     * Sets only the header rows' flags and pushes just those rows to the view; item selection
     * itself is left as it is.
     */
    private fun setAllSelected(isSelected: Boolean) {
        val changedItems = mutableListOf<MediaListItem>()
        for (item in getItems()) {
            if (item.isReady) {
                item.isSelectionMode = isSelected
                changedItems.add(item)
            }
        }
        viewState.updateItems(changedItems)
    }

    /**
     * Finds the group holding clickedItem and refreshes only that group's header. Counts restart
     * at each header, and the first header after clickedItem ends the scan, so the counts belong
     * to its group. The view is told only when the flag actually changes.
     */
    private fun updateSelectAllState(clickedItem: MediaListItem) {
        var selectedCount = 0
        var totalCount = 0
        var headerIndex = -1

        var onSameGroup = false
        var index = 0

        var currentIndex = 0
        while (currentIndex < getItems().size) {
            val item = getItems()[currentIndex]
            if (item.isReady) {
                if (onSameGroup) break
                selectedCount = 0
                totalCount = 0
                headerIndex = index
            } else {
                if (item == clickedItem) onSameGroup = true

                totalCount += 1
                if (item.isSelected) selectedCount += 1
            }
            index++
            currentIndex++
        }

        // No header means an ungrouped, name-sorted list, so there is nothing to update.
        if (headerIndex == -1) return

        val headerItem = getItems()[headerIndex]
        val shouldSelectHeader = selectedCount == totalCount

        if (headerItem.isSelectionMode != shouldSelectHeader) {
            headerItem.isSelectionMode = shouldSelectHeader
            viewState.updateItem(headerItem)
        }
    }

    /**
     * A position equals the row's index in the final list, headers included.
     */
    private fun assignPositions(items: LinkedList<MediaListItem>) {
        items.forEachIndexed { position, item -> item.position = position }
    }

    /**
     * Opens the item through the scenario, which must be a FilesScenario or the cast throws; the
     * current filter, sort and grouping are passed along.
     */
    override fun selectItem(item: MediaListItem) {
        val selectableItem = item
        (scenario as FilesScenario).openMediaItem(
            diId, archiveId, this.sliceId,
            selectableItem.subtitle,
            selectableItem.id, selectableItem.view, kindFilter, sortSpec,
            grouping
        )
    }

    fun onItemClicked(selectablesItem: MediaListItem) =
        selectItem(selectablesItem)

    /**
     * Resets every header flag to false; onPreRestore below sets them all to true.
     */
    override fun onSelectionChanged() =
        setAllSelected(false)

    override fun onPreRestore() =
        setAllSelected(true)

    /**
     * The base toggles the item first, so the group count in updateSelectAllState sees the new
     * state; headers are refreshed only in selection mode.
     */
    fun onItemSelected(selectableItem: MediaListItem) {
        super.onItemClick(selectableItem)
        if (isSelectionMode())
            updateSelectAllState(selectableItem)
    }

    fun onItemLongPressed(selectableItem: MediaListItem) {
        super.onItemLongClick(selectableItem)
        if (isSelectionMode())
            updateSelectAllState(selectableItem)
    }

    /**
     * The saved state is not read; the list reloads without forcing a refresh, so cached rows are
     * reused if present.
     */
    fun restoreList(savedInstanceState: Bundle?) {
        updateRestoreState(false)
    }

    /**
     * Re-resolves the destination and re-injects this presenter when none is held yet or when diId
     * names a different one, then runs callback synchronously.
     */
    fun withDestination(callback: () -> Unit) {
        if (!::destinationItem.isInitialized || destinationItem.id != diId) {
            destinationItem = destinationManager.getDestinationById(diId)
            App.component().plus(DestinationItemHolder(destinationItem)).inject(this)
        }
        callback()
    }

    val destinationRoot: CloudArchiveCache
        get() = destinationItem.certificates

    /**
     * Flips a whole group: if every row after the header is selected, all become deselected;
     * otherwise all become selected. Example: with 2 of 3 selected, the third gets selected.
     * Disabled or unselectable rows keep their state but still count toward allSelected.
     */
    fun toggleHeaderSelection(headerItem: MediaListItem) {
        val header = headerItem

        val innerItems = collectItemsAfterHeader(header)
        val selectedItems = ArrayList<MediaListItem>()
        for (item in innerItems) {
            if (item.isSelected) selectedItems.add(item)
        }

        val allSelected = selectedItems.size == innerItems.size
        header.isSelectionMode = !allSelected

        for (item in innerItems) {
            if (item.isDisabled || !item.isSelectable) continue
            item.isSelected = !allSelected
        }

        notifySelectionChanged(header)
        setSelectedItems(innerItems)
    }

    /**
     * Each sort shortcut keeps the other half of sortSpec and changes only the field or the
     * direction.
     */
    fun sortByDate() = applySort(SortOption(SortField.DATE, sortSpec.direction))

    fun sortByName() = applySort(SortOption(SortField.NAME, sortSpec.direction))

    fun sortBySize() = applySort(SortOption(SortField.SIZE, sortSpec.direction))

    fun sortAscending() = applySort(SortOption(sortSpec.field, SortDirection.ASC))

    fun sortDescending() = applySort(SortOption(sortSpec.field, SortDirection.DESC))

    /**
     * Defaults to newest first; changed only through applySort.
     */
    var sortSpec: SortOption = SortOption(SortField.DATE, SortDirection.DESC)
        private set

    /**
     * Shows progress first, then returns early if a tagged load is still running. A refresh, or
     * isDirty (also set here by a layout change), empties the cache. A non-empty cache is shown at
     * once; otherwise the backup loads off the main thread.
     */
    fun updateList(refresh: Boolean, listViewType: LayoutMode) {
        if (this.listViewType != listViewType) {
            isDirty = true
            this.listViewType = listViewType
        }
        viewState.showProgress()
        // The running load hides the progress indicator itself when it ends.
        if (hasTag("GET_LIST_TASK_TAG")) {
            Logger2.info("Ignore updateList($refresh) process because has active one")
            return
        }
        Logger2.debug("updateList($refresh)")
        if (refresh || isDirty) {
            getItems().clear()
            isDirty = false
        }
        if (getItems().isNotEmpty()) {
            viewState.setItems(filterItems(getItems()))
            viewState.hideProgress()
            release()
        } else {
            // A sliceId of -1 picks the latest backup; any other value is matched against each
            // backup's host name parsed as a number. A missing computer, backup or media list
            // becomes an empty Observable, which completes and hides progress without adding rows.
            val task = io.reactivex.Single
                .fromCallable { destinationManager.getDestinationById(diId) }
                .flatMapObservable { destination ->
                    destination.certificates.getComputer(archiveId, refresh).let { computer ->
                        // -1 selects the latest backup
                        if (sliceId == -1L) {
                            computer?.getLastBackup(RetrievalStrategy.CACHED_REFRESH_IF_NULL)
                        } else {
                            // Backups are matched by host name against sliceId.
                            computer?.listBackups(false)?.find { it.hostName.toLongOrNull() == sliceId }
                        }
                    }?.let { backup ->
                        backup.getMediaItems(refresh, grouping)?.toMainThreadObservable()
                    }
                        ?: io.reactivex.Observable.empty()
                }
                .map { buildItems(it) }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally { clearTag("GET_LIST_TASK_TAG") }
                .subscribe({ items ->
                    getItems().addAll(items)
                    // Recomputed here because buildItems creates headers without deriving their
                    // flags from item selection.
                    updateHeaderSelection()
                    viewState.setItems(filterItems(getItems()))
                }, { error ->
                    viewState.hideProgress()
                    viewState.showError(error)
                    release()
                }, {
                    // Progress is hidden on completion rather than per emission, so it stays up
                    // until every batch has arrived.
                    viewState.hideProgress()
                    release()
                })
            // Registering under the tag is what hasTag checks; doFinally clears the tag when the
            // load ends, fails or is disposed.
            addDisposable("GET_LIST_TASK_TAG", task)
        }
    }

    override fun updateRestoreState(fromPrevious: Boolean) =
        updateList(fromPrevious, listViewType)

    /**
     * When the system destroys the view, the load's tag is kept; otherwise it is cleared before
     * the base teardown.
     */
    override fun destroyView(isDestroyedBySystem: Boolean) {
        if (!isDestroyedBySystem)
            clearTag("GET_LIST_TASK_TAG")
        super.destroyView(isDestroyedBySystem)
    }

    /**
     * Header rows are filtered by their own kind too; with no filter, the list passes through
     * unchanged.
     */
    override fun filterItems(items: List<MediaListItem>): List<MediaListItem> =
        kindFilter?.let { filter -> items.filter { item -> item.kind == filter.kind } } ?: items

    /**
     * Always returns the photo-kind permissions, whatever items are being restored.
     */
    override fun buildPermissionsSet(itemsToRestore: Collection<Pair<String, RestorableItem>>): Set<String> =
        PermissionHelper.getKindPermissions(ResourceKind.Photos)

    companion object {

        // Stores the three ids in the arguments bundle; updateList treats a sliceId of -1 as the
        // latest backup.
        fun newInstance(destinationId: String, archiveId: String, backupId: Long) =
            MediaListPresenter().apply {
                arguments = Bundle().apply {
                    putString("di_id", destinationId)
                    putString("archive_id", archiveId)
                    putLong("slice_id", backupId)
                }
            }
    }
}
