/*
 * Shows a swipeable full-screen pager of photo and video items, one child fragment per page, fed
 * by a MediaViewerPresenter. onViewCreated asks the presenter for the initial items, and the
 * presenter answers through showItemsAt with a list and a start position. showItemsAt then builds
 * a fresh MediaItemsHolder, which is both the data source and the page listener, and a fresh
 * MediaPagerAdapter over the child fragment manager. Each page selection goes through
 * MediaItemsHolder.selectPage. It updates the title and prunes, stops, refreshes and activates the
 * page fragments through the adapter. It then stores the selected id in the arguments and reports
 * the selection to the presenter. The presenter must be set by initPresenter before onViewCreated
 * uses it.
 */
package app.mediaviewer

import android.graphics.Color
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.backup.model3.MediaKind
import app.backups.flow.FilesScenario
import logging.Logger2
import app.media.MediaListItem
import app.media.common.MediaFilter
import app.media.common.SortOption
import app.photoviewer.PhotoViewFragment
import app.player.VideoFragment
import app.restore.ListLayoutMode
import app.restore.MenuHandler
import app.restore.Selectable
import app.restore.Titled
import app.restore.ui.RestoreFragmentBase
import app.util.ViewUtils
import com.ralrorel.cyberb2c.R

class MediaDetailFragment : RestoreFragmentBase<MediaViewerPresenter, MediaViewerView, MediaListItem>(), MediaViewerView, MenuHandler, Selectable,
    Titled {

    companion object Factory {

        /**
         * Packs every parameter into the arguments Bundle under fixed keys. filter_type, sort_type
         * and show_deleted are read back lazily below, and item_id is overwritten on each page
         * selection. A null filter or sort is stored as a null Serializable and reads back as
         * null.
         */
        fun newInstance(destinationId: String,
                        archiveId: String,
                        sliceId: Long,
                        sourceId: String,
                        itemId: String,
                        mediaFilter: MediaFilter?,
                        sort: SortOption?,
                        showDeleted: Boolean): MediaDetailFragment {
            return MediaDetailFragment().apply {
                arguments = Bundle().apply {
                    putString("archive_id", archiveId)
                    putString("di_id", destinationId)
                    putLong("slice_id", sliceId)
                    putString("source_id", sourceId)
                    putString("item_id", itemId)
                    putSerializable("filter_type", mediaFilter)
                    putSerializable("sort_type", sort)
                    putBoolean("show_deleted", showDeleted)
                }
            }
        }
    }

    /**
     * Position-indexed view of the items that each page fragment receives. Valid positions run
     * from 0 until getCount().
     */
    interface MediaItemsSource {

        fun getIdAt(position: Int): String

        fun getTitleAt(position: Int): String

        fun getContentAt(position: Int): String

        fun getTypeAt(position: Int): MediaKind

        fun getCount(): Int
    }

    /**
     * Holds the current item list and turns page-selected events into selectPage calls.
     * updateItems must run before any getter, because reading the lateinit items earlier throws.
     */
    inner class MediaItemsHolder : MediaItemsSource, ViewPager.OnPageChangeListener {

        lateinit var items: List<MediaListItem>

        override fun getIdAt(position: Int) =
                items[position].uri.toString()

        override fun getCount() = items.size

        override fun getTitleAt(position: Int) =
                items[position].title

        override fun getContentAt(position: Int) =
                items[position].media.contentUri.toString()

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            selectPage(position)
        }

        override fun getTypeAt(position: Int) =
                items[position].kind

        fun onAttached() {
        }

        /**
         * Runs the per-page steps in a set order. Fragments outside the kept range are removed
         * first, so the stop, refresh and activation steps mostly touch the pages that remain.
         */
        fun selectPage(position: Int) {
            titleHolder.updateTitle()

            // The adapter is briefly null while showItemsAt swaps adapters; the cast assumes only
            // MediaPagerAdapter is ever installed.
            viewPager.adapter?.let {
                it as MediaPagerAdapter
                it.removeDistantFragments(position)
                it.stopOthers(position)
                it.scheduleRefresh(position)
                it.updateSelection(position)
            }
            // Writes the selected item's id back under the key newInstance used, so the arguments
            // always name the page currently shown.
            arguments!!.putString("item_id", items[position].id)

            presenter.onItemSelected(items, position)
        }

        fun updateItems(items: List<MediaListItem>) {
            this.items = items
        }
    }

    inner class MediaPagerAdapter(private val fragmentManager: FragmentManager,
                                  private val dataHolder: MediaItemsSource
    ) : FragmentStatePagerAdapter(fragmentManager) {

        /**
         * Positions whose refresh was asked for before their fragment existed. getItem applies
         * each one once and then drops it.
         */
        private val pendingPositions = mutableSetOf<Int>()

        override fun getCount() = dataHolder.getCount()

        /**
         * Refreshes the page's fragment at once if it exists; otherwise the refresh is deferred
         * until getItem creates that fragment.
         */
        fun scheduleRefresh(position: Int) {
            val fragment = findFragment(position)
            if (fragment != null) {
                fragment.refresh()
            } else {
                pendingPositions.add(position)
            }
        }

        /**
         * Removes every page fragment with commitNow, so they are gone before a new adapter starts
         * asking for pages. It does nothing when the manager holds no fragments.
         */
        fun removeMediaFragments() {
            fragmentManager.fragments
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        val transaction = fragmentManager.beginTransaction()
                        it.forEach { fragment ->
                            if (fragment is BaseViewFragment<*, *>) {
                                transaction.remove(fragment)
                            }
                        }
                        transaction.commitNow()
                    }
        }

        /**
         * Matches by the fragment's own position property rather than by tag; if several match,
         * the first in manager order wins.
         */
        fun findFragment(position: Int) = fragmentManager.fragments
                .filterIsInstance(BaseViewFragment::class.java)
                .filter { it.position == position }
                .firstOrNull()

        /**
         * An existing fragment for the position is reused instead of creating a duplicate. The
         * when has branches only for PHOTOS and VIDEOS, and any pending refresh for the position
         * is applied here.
         */
        override fun getItem(position: Int): BaseViewFragment<*, *> {
            return when (dataHolder.getTypeAt(position)) {
                MediaKind.PHOTOS -> findFragment(position) ?: PhotoViewFragment.newInstance(diId, position, dataHolder)
                MediaKind.VIDEOS -> findFragment(position) ?: VideoFragment.newInstance(diId, position, dataHolder)
            }.apply {
                if (pendingPositions.contains(position)) {
                    refresh()
                    pendingPositions.remove(position)
                }
            }
        }

        fun getTitleAt(position: Int) = dataHolder.getTitleAt(position)

        /**
         * Activates only fragments whose position equals selected and deactivates the rest. If
         * that page has no fragment yet, none is active.
         */
        fun updateSelection(selected: Int) {
            fragmentManager.fragments
                    .filterIsInstance(BaseViewFragment::class.java)
                    .forEach { it.setActive(it.position == selected) }
        }

        /**
         * Calls stop directly on every page fragment whose position differs, so only the selected
         * page keeps playing or loading.
         */
        fun stopOthers(position: Int) {
            fragmentManager.fragments
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        val transaction = fragmentManager.beginTransaction()
                        it.forEach { fragment ->
                            if (fragment is BaseViewFragment<*, *>) {
                                if (fragment.position != position) {
                                    fragment.stop()
                                }
                            }
                        }
                        transaction.commit()
                    }
        }

        /**
         * Example: position 5 with offscreenPageLimit 1 keeps positions 4..6 and removes the
         * others. The commit is asynchronous, so the removal happens after this call returns.
         */
        fun removeDistantFragments(position: Int) {
            val range = (position - offscreenPageLimit)..(position + offscreenPageLimit)
            fragmentManager.fragments
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        val transaction = fragmentManager.beginTransaction()
                        it.forEach { fragment ->
                            if (fragment is BaseViewFragment<*, *>) {
                                if (fragment.position !in range) {
                                    transaction.remove(fragment)
                                }
                            }
                        }
                        transaction.commit()
                    }
        }
    }

    private lateinit var viewPager: ViewPager

    private var itemsHolder: MediaItemsHolder? = null

    private var pagerAdapter: MediaPagerAdapter? = null

    /**
     * Read from the arguments on first access only; null when the key is absent.
     */
    private val filterType: MediaFilter? by lazy {
        requireArguments().getSerializable("filter_type") as MediaFilter?
    }

    private val sortType: SortOption? by lazy {
        requireArguments().getSerializable("sort_type") as SortOption?
    }

    private val showDeleted: Boolean by lazy {
        requireArguments().getBoolean("show_deleted")
    }

    /**
     * Used both as the ViewPager's offscreen limit and as the half-width of the range
     * removeDistantFragments keeps, so the two stay in step.
     */
    private val offscreenPageLimit = 1

    override fun initPresenter() {
        // A cached presenter is reused only while its filter parameters still match
        val mediaViewerPresenter = (presentersHolder.findScreen("MediaViewerPresenter") as MediaViewerPresenter?)
                ?.takeUnless { it.isFilterChanged(diId, archiveId, sliceId, sourceId, itemId, filterType, sortType, showDeleted) }
                ?: MediaViewerPresenter.create(diId, archiveId, sliceId, sourceId, itemId, filterType, sortType, showDeleted).also {
                    presentersHolder.attachScreen(it)
                }
        // The scenario is set on every init, whether the cached presenter was reused or a new one
        // was created.
        mediaViewerPresenter.setScenario(navigation.getScenario(FilesScenario::class.java, context, fragmentNavigation))
        presenter = mediaViewerPresenter
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_media_viewer, container, false)

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    /**
     * The shared-element enter uses the platform move transition. The enter transition is
     * postponed here and is not started in this class.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition()
        sharedElementEnterTransition = TransitionInflater
                .from(context)
                .inflateTransition(android.R.transition.move)
        exitTransition = null
    }

    /**
     * Detaches the old holder as a listener and removes its fragments before new ones are built,
     * so no stale page keeps responding to selection.
     */
    override fun showItemsAt(items: List<MediaListItem>, position: Int) {
        Logger2.i("onNextItems:${items.size}, selectItemPos=$position")
        itemsHolder?.onAttached()
        itemsHolder?.let { viewPager.removeOnPageChangeListener(it) }
        pagerAdapter?.removeMediaFragments()

        itemsHolder = MediaItemsHolder().apply {
            updateItems(items)
        }

        pagerAdapter = MediaPagerAdapter(childFragmentManager, itemsHolder!!)

        // The adapter is cleared before the offscreen limit and listener are set, so the new
        // adapter is installed into an already configured pager.
        viewPager.adapter = null
        viewPager.offscreenPageLimit = offscreenPageLimit
        viewPager.addOnPageChangeListener(itemsHolder!!)
        viewPager.adapter = pagerAdapter
        // Moves to the start position without animation.
        viewPager.setCurrentItem(position, false)
        // A ViewPager already at page 0 fires no page-selected callback when set to 0, so the
        // selection steps are run directly.
        if (position == 0) {
            itemsHolder!!.selectPage(position)
        }
    }

    override fun onDestroyView() {
        // Media pages are cleared only when the navigation is finishing.
        if (fragmentNavigation.isFinishing()) {
            itemsHolder?.onAttached()
            pagerAdapter?.removeMediaFragments()
        }
        super.onDestroyView()
    }

    /**
     * Re-runs the selection steps for the current page, refreshing its title, fragments and
     * presenter state.
     */
    override fun showEmptyState() {
        val pos = viewPager.currentItem
        itemsHolder?.onPageSelected(pos)
    }

    /**
     * Title of the current page, or an empty string while no adapter is installed.
     */
    override val title: String?
        get() = viewPager.adapter?.let {
            it as MediaPagerAdapter
            val position = viewPager.currentItem
            it.getTitleAt(position)
        } ?: ""

    override val displayMode: ListLayoutMode
        get() = ListLayoutMode.HIDDEN

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPager = view.findViewById(R.id.view_pager)

        presenter.withDestinationItem {}

        // Full screen is requested only when the host context implements FullScreenHolder.
        if (context is FullScreenHolder) {
            (context as FullScreenHolder).enterFullScreen()
        }

        presenter.loadInitialItems(savedInstanceState)
    }

    override fun createMenu(menu: Menu, inflater: MenuInflater): Boolean {
        inflater.inflate(getMenuRes(), menu)
        return true
    }

    /**
     * Returns true for the two handled ids so the event counts as consumed, and false for any
     * other id.
     */
    override fun onMenuItemSelected(item: MenuItem) =
            when (item.itemId) {
                R.id.action_info -> {
                    true
                }
                R.id.action_share -> {
                    presenter.refresh()
                    true
                }
                else -> false
            }

    /**
     * Tints every icon with the themed action-bar colour, falling back to black. Share is visible
     * only while the presenter reports a selection.
     */
    override fun prepareMenu(menu: Menu): Boolean {
        val tintColor = ViewUtils.getThemeColor(context, R.attr.themedActionBarIconTintColor, Color.BLACK)
        for (i in 0..(menu.size() - 1)) {
            val menuItem = menu.getItem(i)
            menuItem.icon?.let { it.setTint(tintColor) }
            when (menuItem.itemId) {
                R.id.action_share -> menuItem.setVisible(presenter.hasSelection())
            }
        }
        return true
    }

    fun getMenuRes() = R.menu.activity_media_detail_menu

    /**
     * Delegates to the current page's fragment; false when no adapter is installed or no fragment
     * exists for the current position.
     */
    override fun isSelectable(): Boolean {
        return viewPager.adapter?.let {
            it as MediaPagerAdapter
            val position = viewPager.currentItem
            it.findFragment(position)?.isSelectable()
        } ?: false
    }
}
