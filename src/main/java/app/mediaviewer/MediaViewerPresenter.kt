/*
 * Presents a photo and video viewer on top of the restore base presenter, configured by an
 * argument bundle that create() fills. loadItem either reuses the items already held or, on first
 * load or refresh, walks from destination to computer to last backup to its media items on an IO
 * thread. It then appends, sorts, filters by kind and hands the view the list and the index of the
 * current item. A load subscription is held under MEDIA_IMAGE_TAG, so a second load is ignored
 * until the first ends.
 */
package app.mediaviewer

import android.os.Bundle
import app.backup.model2.PermissionHelper
import app.backup.model3.RetrievalStrategy
import app.di.Destination
import app.glide.DestinationItemHolder
import logging.Logger2
import app.media.MediaListItem
import app.media.SortComparators
import app.media.common.MediaFilter
import app.media.common.SortDirection
import app.media.common.SortField
import app.media.common.SortOption
import app.model.ResourceKind
import app.restore.toMainThreadObservable
import app.restore.ui.RestorePresenterBase
import app.selection.SelectableItem
import restore.RestorableItem
import com.ralrorel.mobile.App
import com.bumptech.glide.RequestManager as l_2
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.concurrent.Callable
import javax.inject.Inject

/**
 * The base is given Photos and Videos as the resource kinds it handles.
 */
class MediaViewerPresenter : RestorePresenterBase<MediaViewerView, MediaListItem>(EnumSet.of(ResourceKind.Photos, ResourceKind.Videos)) {
    /**
     * Null means no kind filtering: filterItems then returns its input as is.
     */
    private val mediaFilter: MediaFilter? by lazy {
        requireArguments().getSerializable(ARG_FILTER_TYPE) as MediaFilter?
    }
    /**
     * When null, loadItem sorts by DATE, DESC.
     */
    private val sortOption by lazy { requireArguments().getSerializable(ARG_SORT_TYPE) as SortOption? }
    private val showDeleted by lazy { requireArguments().getBoolean(ARG_SHOW_DELETED) }

    /**
     * Set by the component injection in withDestinationItem, so it is only usable after that runs.
     */
    lateinit var requestManager: l_2
            @Inject set

    /**
     * Cached destination, fetched again whenever its id no longer matches getDiId().
     */
    lateinit var destinationItem: Destination

    init {
        screenName = "MediaViewerPresenter"
    }

    /** SelectedItemsHolder's question, answered by the base's selection. */
    override fun hasSelection(): Boolean = hasSelection

    /**
     * Asks for Photos-kind permissions whatever the items are, videos included.
     */
    override fun buildPermissionsSet(itemsToRestore: Collection<Pair<String, RestorableItem>>): Set<String> {
        return PermissionHelper.getKindPermissions(ResourceKind.Photos)
    }

    /**
     * Leaves the restore state alone; the enabled flag is not used.
     */
    override fun updateRestoreState(enabled: Boolean) {

    }

    override fun onRestoreFinished() {
        (viewState as MediaViewerView).showEmptyState()
    }

    /**
     * Only forwards to onItemClick, which just logs, so selection is not changed here.
     */
    override fun selectItem(item: MediaListItem) {
        onItemClick(item)
    }

    override fun onItemClick(item: MediaListItem) {
        Logger2.debug("onClickImpl")
    }

    /**
     * newPos indexes the full items list and must be within its bounds.
     */
    fun selectItemAt(newPos: Int) {
        selectSingleItem(items[newPos])
    }

    // True when any of the given arguments differs from the ones this presenter was created with
    fun isFilterChanged(destinationItemId: String, archiveId: String, backupId: Long, sourceId: String,
                        itemId: String, mediaFilter: MediaFilter?, sort: SortOption?, showDeleted: Boolean): Boolean =
            isDifferentBackup(destinationItemId, archiveId, backupId) ||
            this.sourceId != sourceId ||
            getItemId() != itemId ||
            this.mediaFilter != mediaFilter ||
            this.sortOption != sort ||
            this.showDeleted != showDeleted

    /**
     * A non-final destroy cancels any running load and leaves selection mode; a final one only
     * runs the base logic.
     */
    override fun destroyView(isFinal: Boolean) {
        if (!isFinal) {
            clearTag(MEDIA_IMAGE_TAG)
            disableSelectionMode()
        }
        super.destroyView(isFinal)
    }

    /**
     * Keeps items whose kind equals the filter's kind, in order; e.g. a Videos filter on [photo,
     * video, photo] gives [video].
     */
    override fun filterItems(list: List<MediaListItem>): List<MediaListItem> {
        val filter = mediaFilter
        if (filter != null) {
            val selection = mutableListOf<MediaListItem>()
            for (item in list.withIndex()) {
                if (item.value.kind == filter.kind)
                    selection.add(item.value)
            }
            return selection
        }
        return list
    }

    private fun showItemDetails(item: SelectableItem) {
        (viewState as MediaViewerView).updateItem(item)
    }

    /**
     * Progress is shown before the early return, so it also shows when a load is already running.
     */
    private fun loadItem(forceRefresh: Boolean) {
        val view = viewState as MediaViewerView
        view.showProgress()
        // The tag stays registered until doFinally clears it, which happens on completion, error
        // or disposal.
        if (hasTag(MEDIA_IMAGE_TAG)) {
            Logger2.info("Ignore 'loadItem' process because has active one")
            return
        }

        Logger2.debug("loadItem=${sourceId}${getItemId()}"  )
        // Emptying the list forces the network path below instead of the cached one.
        if (forceRefresh)
            items.clear()

        if (items.count() > 0) {
            val items = filterItems(items)
            // -1 when the current item is not in the filtered list
            val selectedIdx = items.indexOfFirst {
                // A match needs both the item id and a subtitle equal to sourceId.
                it.id == getItemId() && it.subtitle == sourceId
            }
            view.showItemsAt(items,selectedIdx)
            view.hideProgress()
            return
        }
        // A null at any step (certificate, last backup or media items) falls through to
        // Observable.empty().
        val itemsObs = Single
                .fromCallable(Callable<Destination> {
                    // Runs on the IO scheduler set by subscribeOn below.
                    destinationManager.getDestinationById(getDiId())
                }).flatMapObservable { destination ->
                destination.getCertificates()
                        .getComputer(archiveId, forceRefresh)
                        ?.let { Certificate -> Certificate.getLastBackup(RetrievalStrategy.CACHED_REFRESH_IF_NULL) }
                        ?.let { backup ->
                            backup.getMediaItems(forceRefresh, showDeleted)
                                    ?.toMainThreadObservable()
                        }
                        ?: Observable.empty()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { clearTag(MEDIA_IMAGE_TAG) }

        // Registering under the tag is what makes hasTag block re-entry while this subscription
        // lives.
        addDisposable(MEDIA_IMAGE_TAG, itemsObs.subscribe({ resources ->
            items.addAll(resources.map { MediaListItem(it) })
            // The comparator sorts all held items, not only the new batch.
            items.sortWith(SortComparators.getComparator(sortOption ?: SortOption(SortField.DATE, SortDirection.DESC)))
            val files = filterItems(items)

            val currentIndex = files.indexOfFirst {
                it.id == getItemId() && it.subtitle == sourceId
            }

            (viewState as MediaViewerView).showItemsAt(
                    files, currentIndex)

        }, { err ->
            (viewState as MediaViewerView).hideProgress()
            // hideProgress is called only through the view cast, while showError is called on
            // viewState directly.
            viewState.showError(err)
        }, {
            (viewState as MediaViewerView).hideProgress()
        }))
    }

    /**
     * The bundle is unused; this is a non-forced load, so held items are shown without fetching.
     */
    fun loadInitialItems(bundle: Bundle?) {
        loadItem(false)
    }

    fun onItemSelected(items: List<MediaListItem>, position: Int) {
        // Writes the chosen id back into the arguments under ARG_ITEM_ID.
        requireArguments().putString(ARG_ITEM_ID, items[position].id)
        selectSingleItem(items[position])
        showItemDetails(items[position])
    }

    fun withDestinationItem(func: () -> Unit) {
        // Fetches and injects only when no destination is held yet or its id has changed, so
        // repeated calls are cheap.
        if (!::destinationItem.isInitialized || destinationItem.id != getDiId()) {
            destinationItem = destinationManager.getDestinationById(getDiId())
            App.getComponent().plus(DestinationItemHolder(destinationItem)).inject(this)
        }
        // Runs after injection, so func can use requestManager.
        func()
    }

    fun refresh() {
        // A forced load clears held items and fetches again.
        loadItem(true)
    }

    companion object {

        /**
         * Key that both guards against concurrent loads and cancels them.
         */
        private val MEDIA_IMAGE_TAG = "LOAD_IMAGE_TAG"
        private val ARG_ITEM_ID = "item_id"
        private val ARG_SOURCE_ID = "source_id"
        private val ARG_FILTER_TYPE = "filter_type"
        private val ARG_SORT_TYPE = "sort_type"
        private val ARG_SHOW_DELETED = "show_deleted"

        /**
         * Builds the presenter with all its settings in a fresh arguments bundle.
         */
        fun create(destinationId: String, archiveId: String, sliceId: Long, sourceId: String,
                   itemId: String, mediaFilter: MediaFilter?, sort: SortOption?, showDeleted: Boolean): MediaViewerPresenter {
            val presenter = MediaViewerPresenter()
            val bundle = Bundle()

            bundle.putString("di_id", destinationId)
            bundle.putString("archive_id", archiveId)
            bundle.putLong("slice_id", sliceId)
            bundle.putString(ARG_SOURCE_ID, sourceId)
            bundle.putString(ARG_ITEM_ID, itemId)
            bundle.putSerializable(ARG_FILTER_TYPE, mediaFilter)
            bundle.putSerializable(ARG_SORT_TYPE, sort)
            bundle.putBoolean(ARG_SHOW_DELETED, showDeleted)

            // The lazy fields above read these arguments on first access.
            presenter.setArguments(bundle)
            return presenter
        }
    }
}
