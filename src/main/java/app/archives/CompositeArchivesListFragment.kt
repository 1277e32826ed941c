/*
 * Shows backup archives from several destinations as one list, grouped into sections, with a
 * loading view, an empty view and a choose-destination view that take turns on screen. The
 * presenter drives it through the CompositeArchivesView callbacks: onGetStarted when a section
 * starts loading, onArchivesAdded for each archive, then onGetFinished, which rebuilds section
 * headers and reports counts back. onCachedArchives replays cached results through those same
 * three callbacks, except for destinations that still have a request pending. updateLoadingState
 * chooses between the loading view and swipe-to-refresh from the adapter contents, the empty view
 * and the presenter's pending requests.
 */
package app.archives

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.zalvalix.ZalvaLixPresenter
import app.backups.flow.MainNavigator
import app.backup.model3.Backup
import app.backups.flow.FilesScenario
import app.login.LoginScreen as ChooseDestinationSource
import app.dialogs.AlertDialogFragment
import app.dialogs.AlertDialogFragment.DialogParams
import logging.Logger2
import app.model.DeviceClass
import app.pagination.DetailsModel
import app.restore.ItemClickType as ClickType
import app.restore.HasDisplayMode
import app.restore.ItemSelectionState
import app.restore.ListLayoutMode
import app.restore.Titled
import app.ui.list.DividerItemDecoration
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.ExpandableList.ExpandMode
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationFragment
import java.io.Serializable

class CompositeArchivesListFragment : AbsListFragment<CompositeArchivesListPresenter, CompositeArchivesView, DetailsModel, CompositeListItem>(null), CompositeArchivesView,
    Titled, ExpandableList, ItemSelectionState, HasDisplayMode,
    AlertDialogFragment.Listener<CompositeArchivesListFragment.DialogId>, DialogInterface.OnCancelListener {
    /**
     * Set to false in onViewCreated when there is no saved state, so it can only stay true across
     * a restore.
     */
    private var restoringState = false
    /**
     * Reset when a mobile load starts and set when an added archive is one the presenter already
     * reports as in its list.
     */
    private var hasCachedMobile = false
    override val expandMode = ExpandMode.EXPAND
    override val isCollapsible = false
    override val isSelectable2 = true
    override var isExpanded = true
    override val displayMode = ListLayoutMode.REGULAR
    private var listPosition = 0
    private var listOffset = 0

    private lateinit var chooseDestinationView: ViewGroup
    private lateinit var loadingView: ViewGroup
    enum class DialogId {
        SHOW_INFO_ABOUT_HAS_NOT_DATA_TO_RECOVER
    }

    /**
     * Accepts only dialog keys from this fragment's own DialogId enum, so events for other dialogs
     * go to other listeners.
     */
    override fun acceptsDialog (dialogTypeKey: Enum<*>): Boolean {
        return DialogId.values().contains(dialogTypeKey)
    }

    override fun onAlertDialogEvent (
            dialogId: DialogId,
            dialog: DialogInterface,
            which: AlertDialogFragment.Listener.ButtonType,
            data: Any?,
            param: Serializable?
    ) {

        Logger2.info("onAlertDialogEvent dialogId=$dialogId, which=$which")

        when (dialogId) {

            DialogId.SHOW_INFO_ABOUT_HAS_NOT_DATA_TO_RECOVER -> {
            }
        }
    }

    /**
     * Hides the choose-destination view and shows that a fetch is under way. With no presenter
     * requests pending, it turns on refreshing and reevaluates the loading view only when there is
     * no footer or the footer says more pages exist. The empty `let {}` returns a non-null Unit,
     * so a footer with no more pages skips the `run` block. The empty view is hidden in that
     * branch too.
     */
    override fun onGetStarted(adapterGroupType: ArchiveSection) {
        Logger2.debug("onStartGet $adapterGroupType")
        chooseDestinationView.visibility = View.GONE
        if (adapterGroupType == ArchiveSection.MOBILE) {
            hasCachedMobile = false
        }
        if (presenter.hasNoRequests()) {
            val details: DetailsModel? = adapter.footer
            details?.takeIf { !it.hasMore() }?.let {} ?: run {
                swipeRefreshLayout.isRefreshing = true
                updateLoadingState()
            }
            emptyView.visibility = View.GONE
        } else {
            swipeRefreshLayout.isRefreshing = true
        }
        titleHolder.updateTitle()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_composite_archives_list, container, false)
    }

    /**
     * With forceOverride the adapter is emptied before anything is added. A null archive or
     * deviceClass adds nothing, but the loading state is still reevaluated.
     */
    override fun onArchivesAdded(adapterGroupType: ArchiveSection, destinationItemId: String, archive: Backup?, deviceClass: DeviceClass?, forceOverride: Boolean) {

        Logger2.debug("onNextItems: did=$destinationItemId archive.id=${archive?.id}")

        if (forceOverride) {
            adapter.clearItems()
        }

        if (archive != null && deviceClass != null) {

            // Only mobile archives are merged into an existing row found by archive id. Every
            // other section always gets a new row.
            val item: CompositeListItem? = when (adapterGroupType) {
                ArchiveSection.MOBILE   -> (adapter as ArchiveListAdapter).findItemById(archive.id).first
                else                    -> null
            }
            val listItem: CompositeListItem = item ?: CompositeListItem(adapterGroupType)
            // Archives the presenter already has in its list are highlighted.
            if (presenter.isArchiveInList(archive.id)) {
                hasCachedMobile = true
                listItem.highlighted = true
            }
            listItem.addArchive(destinationItemId, archive, deviceClass)

            // An existing row is already in the adapter, so only a newly created row is added.
            if (item == null) {
                (adapter as ArchiveListAdapter).addItem(listItem)
            }
        }

        updateLoadingState()
    }

    companion object {

        /**
         * Starts with an empty arguments Bundle.
         */
        fun newInstance(): CompositeArchivesListFragment {
            return CompositeArchivesListFragment().apply {
                arguments = Bundle()
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The child views must be found before the adapter and presenter callbacks can reach them,
        // and refreshList runs last, once the adapter is attached.
        setLayoutManager(LinearLayoutManager(requireContext()))

        chooseDestinationView = view.findViewById(R.id.choose_destination_view)
        loadingView = view.findViewById(R.id.loading_view)

        view.findViewById<View>(R.id.files_empty_view_lets_go_bt).setOnClickListener { presenter.refreshEmptyState() }
        // A click opens the item through the presenter, using the ZalvaLixPresenter found in the
        // holder. A long click selects the item. Other click types are ignored.
        adapter = ArchiveListAdapter(requireContext()) { clickType, item ->
            when (clickType) {

                ClickType.CLICK         -> {
                    presenter.onCompositeItemClick(item, presentersHolder.findScreen("ZalvaLixPresenter") as ZalvaLixPresenter<MainNavigator>)
                }

                ClickType.LONG_CLICK    -> {
                    presenter.onCompositeItemSelected(item)
                }

                else                    -> {
                }
            }
        }
        recyclerView.adapter = adapter

        recyclerView.addItemDecoration(
                DividerItemDecoration(
                        requireContext(),
                        R.dimen.di_list_space,
                        R.attr.themedDividerColor,
                        R.dimen.divider_height,
                        -1,
                        -1,
                        R.dimen.items_divider_offset,
                        0)
        )

        restoringState = restoringState && savedInstanceState != null

        presenter.refreshList()
    }

    override val selectedPosition: Int get() {
        return listPosition
    }

    override val itemCount: Int get() {
        return listOffset
    }

    override fun setAllExpanded(isExpanded: Boolean) {
        this.isExpanded = isExpanded
    }

    override fun isSelected(): Boolean {
        // True when the adapter holds at least one item, or when the empty view is showing.
        return hasAdapter() && !adapter.isEmpty || emptyView.visibility == View.VISIBLE
    }

    override fun isSelectable(): Boolean {
        // Lets the presenter decide, given whether the empty view is currently visible.
        return presenter.showEmptyState (emptyView.visibility == View.VISIBLE)
    }

    fun isListEmpty(): Boolean {
        return hasAdapter() && adapter.isEmpty
    }

    fun isRestoringState(): Boolean {
        return restoringState
    }

    /**
     * Each time the fragment becomes active, the presenter is asked to check whether its data is
     * still current.
     */
    override fun onActivated(activated: Boolean) {
        super.onActivated(activated)

        if (activated) {
            presenter.checkDataActual()
        }
    }

    override val title: String get() {
        return getString(R.string.fragment_archives_list_title)
    }

    /**
     * Reuses a presenter already held by presentersHolder, so the same presenter outlives this
     * fragment instance. One is created and attached only if none is found. The scenario is set
     * again on every call in both cases.
     */
    override fun initPresenter() {

        var presenter: CompositeArchivesListPresenter? = presentersHolder.findScreen("CompositeArchivesListPresenter") as CompositeArchivesListPresenter?

        if (presenter == null) {
            presenter = CompositeArchivesListPresenter.create()
            presentersHolder.attachScreen(presenter)
        }

        presenter.setScenario(navigation.getScenario(FilesScenario::class.java, requireContext(), fragmentNavigation))

        this.presenter = presenter
    }

    /**
     * Runs after a section finishes loading. It makes sure every section has a header row, then
     * removes items of all section types through the adapter. When no requests are left, it hides
     * headers and reports counts.
     */
    override fun onGetFinished(adapterGroupType: ArchiveSection, isNewList: Boolean) {

        Logger2.debug("onFinishGet $adapterGroupType")

        if (adapterGroupType == ArchiveSection.MOBILE && isNewList) {
            onMobileGroupFilled()
        }

        (adapter as ArchiveListAdapter).let {

            if (adapterGroupType == ArchiveSection.MOBILE) {
                it.clearCurrentItem()
            }

            // createHeader is called only for sections that have no header row yet.
            it.addMissingItems(ArchiveSection.values()) { item ->
                createHeader(item)
            }

            it.removeItemsOfType(*ArchiveSection.values())

            // Headers are adjusted only once all requests are done, so a section still loading is
            // not hidden early.
            if (presenter.hasNoRequests()) {

                // hide empty headers
                var machineCount = 0
                var mobileCount = 0
                ArchiveSection.values().forEach { value ->
                    if (value == ArchiveSection.MOBILE)
                        mobileCount += it.countItemsOfType(value, isHeader = false)
                    else
                        machineCount += it.countItemsOfType(value, isHeader = false)
                }

                if (machineCount == 0) {
                    it.hideHeaders(*ArchiveSection.values())
                } else {
                    it.hideEmptyHeaders(*ArchiveSection.values())
                }

                it.notifyDataSetChanged()

                Logger2.debug("onFinishGet")

                with (presenter) {
                    onScrolled (mobileCount, machineCount)
                }
            }

            // For a load that is not a new list, the adapter is emptied after the counts are
            // reported.
            if (!isNewList) {
                it.clearItems()
            }
        }

        titleHolder.updateTitle()
        updateLoadingState()
    }

    override fun loadData(isNewList: Boolean) {
        Logger2.debug("updateList:%s", isNewList)
        presenter.updateList2(isNewList)
    }

    /**
     * With no rows and no empty view, the full-screen loading view takes over and swipe-to-refresh
     * is disabled, so two spinners never show at once. Otherwise swipe-to-refresh spins while the
     * presenter still reports requests.
     */
    private fun updateLoadingState() {
        val shouldLoading = adapter.isEmpty && emptyView.visibility != View.VISIBLE

        if (shouldLoading) {
            loadingView.visibility = View.VISIBLE
            swipeRefreshLayout.isRefreshing = false
            swipeRefreshLayout.isEnabled = false
        } else {
            loadingView.visibility = View.GONE
            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.isRefreshing = !presenter.let {
                it.hasNoRequests()
            }
        }
    }

    /**
     * With no rows and no destinations, a ChooseDestinationFragment replaces the content of the
     * choose-destination container. Otherwise the empty view is shown exactly when the list is
     * empty. Once an empty result is seen, isExpanded stays true.
     */
    override fun updateEmptyView(): Boolean {
        val result = adapter.isEmpty
            if (result && !presenter.hasDestinations) {

                chooseDestinationView.visibility = View.VISIBLE
                val chooseDestinationFragment = ChooseDestinationFragment.newInstance(ChooseDestinationSource.ARCHIVES_LIST_EMPTY, false)
                childFragmentManager.beginTransaction().replace(R.id.choose_destination_view, chooseDestinationFragment).commit()
            } else {
                emptyView.visibility = if (result) View.VISIBLE else View.GONE
            }

        isExpanded = isExpanded or result

        return result
    }

    override fun clearList() {
        adapter.clearItems()
    }

    override fun showOpenArchiveProgress() {
        showProgressDialog(getString(R.string.open_archive_wait_message), this)
    }

    /**
     * Builds a regular header row whose archiveId comes from the section's ordinal, for example
     * "header-1" for ordinal 1, so each section gets a different id.
     */
    private fun createHeader(type: ArchiveSection): CompositeListItem {

        return CompositeListItem(type).apply {
            this.headerType = CompositeListItem.Header.REGULAR
            archiveId = "header-${type.ordinal}"
        }
    }

    override fun reloadArchives() {
        dismissProgressDialog()
    }

    /**
     * Called when the open-archive progress dialog is cancelled, since showOpenArchiveProgress
     * registers this fragment as its cancel listener.
     */
    override fun onCancel(dialog: DialogInterface?) {
        //opening is pending. Cancel waiting.
        presenter.cancelBackupRequest()
    }

    private fun onMobileGroupFilled() {

    }

    /**
     * Inside `with`, `this` is the DialogParams, so the configured params are passed to the
     * factory. diName is placed into the message string, and the dialog can be cancelled.
     */
    override fun showNoDataToRecoverDialog(diName: String) {
        with(DialogParams<DialogId>(DialogId.SHOW_INFO_ABOUT_HAS_NOT_DATA_TO_RECOVER)) {
            title = getString(R.string.dialog_no_data_to_recover_title)
            message = getString(R.string.dialog_no_data_to_recover_message, diName)
            positiveText = getString(R.string.dialog_no_data_to_recover_button_caption)
            cancelable = true
            fragmentNavigation.show(AlertDialogFragment.FACTORY.create(this))
        }
    }

    /**
     * Fills the list from cached results. If the presenter reports a destinations tag, both
     * sections are marked as loading and the cache is ignored.
     */
    override fun onCachedArchives(mobileArchives: Map<String, List<Pair<Backup, DeviceClass?>>>,
                                   desktopArchives: Map<String, List<Backup>>,
                                   forceOverride: Boolean) {

        if (presenter.hasDestinationsTag()) {
            Logger2.warn("hasGetListTask")
            onGetStarted(ArchiveSection.MOBILE)
            onGetStarted(ArchiveSection.DESKTOP)
            return
        }

        // A destination with a mobile request still pending keeps its loading state instead of
        // showing cached data. An empty cached list still calls onArchivesAdded with null values,
        // which applies forceOverride and reevaluates the loading state.
        for ((appDestinationId, list) in mobileArchives) {
            if (presenter.hasMobileRequest(appDestinationId)) {
                Logger2.warn("ignore cached mobile data for destinationItemId=${appDestinationId} 'cause has MobileTask for this destination")
                onGetStarted(ArchiveSection.MOBILE)
            } else {
                if (list.isEmpty()) {
                    Logger2.warn("empty cached mobile data for destinationItemId=${appDestinationId}")
                    onArchivesAdded(ArchiveSection.MOBILE, appDestinationId, null, null, forceOverride)
                } else {
                    Logger2.warn("fill cached mobile data for destinationItemId=${appDestinationId}")
                    // Only the first archive of each destination carries forceOverride. For a
                    // destination with 3 archives, the adapter is cleared before the first one and
                    // not before the other two.
                    for ((index, pair) in list.withIndex()) {
                        onArchivesAdded(ArchiveSection.MOBILE, appDestinationId, pair.first, pair.second, forceOverride && index == 0)
                    }
                }
                onGetFinished(ArchiveSection.MOBILE, true)
            }
        }

        // Desktop archives use the same pattern. Each archive's section comes from toSection, and
        // forceOverride is passed unchanged.
        for ((appDestinationId, list) in desktopArchives) {
            if (presenter.hasDesktopRequest(appDestinationId)) {
                Logger2.warn("ignore cached desktop data for destinationItemId=${appDestinationId} 'cause has DesktopTask for this destination")
                onGetStarted(ArchiveSection.DESKTOP)
            } else {
                Logger2.warn("fill cached desktop data for destinationItemId=${appDestinationId}")
                for (archive in list) {
                    onArchivesAdded(toSection(archive), appDestinationId, archive, DeviceClass.DESKTOP, forceOverride)
                }
                onGetFinished(ArchiveSection.DESKTOP, true)
            }
        }
    }
}
