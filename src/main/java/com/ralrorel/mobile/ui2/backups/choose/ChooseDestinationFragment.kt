/*
 * Shows a list of backup destinations to choose from, configured by a FromWhere value and a
 * logged-in flag that newInstance stores in the arguments. initPresenter reuses or creates a
 * ChooseDestinationDialogPresenter for that pair, onViewCreated binds the adapter and views, and
 * the presenter sends rows back through showBackups and onFinish. Item clicks and check clicks go
 * to the presenter, and the unlink confirmation dialog returns the destination id to
 * presenter.doUnlink through onAlertDialogEvent. The FromWhere value picks the title, the caption
 * and whether a step indicator is shown, and onProgressStart and onProgressEnd toggle the spinner
 * and refresh the title.
 */
package com.ralrorel.mobile.ui2.backups.choose

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralrorel.mobile.App
import app.backups.flow.BackupFlowPresenter
import app.dialogs.AlertDialogFragment
import app.di.DestinationType
import logging.Logger2
import app.login.ChooseBackupsView
import app.pagination.DetailsModel
import app.restore.BackupFlowProgress
import app.restore.HasDisplayMode
import app.restore.HasStateHolder
import app.restore.ItemClickType
import app.restore.ListLayoutMode
import app.restore.ProgressState
import app.restore.Titled
import app.ui.list.DividerItemDecoration
import app.ui.applyCaptionMargin
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.IndicatorHolder
import com.ralrorel.mobile.ui.TheMainActivity
import java.io.Serializable

class ChooseDestinationFragment :
    AbsListFragment<ChooseDestinationDialogPresenter, ChooseBackupsView, DetailsModel?, ChooseDestinationItem>(null),
    ChooseBackupsView,
    HasStateHolder,
    ExpandableList,
    IndicatorHolder,
    Titled,
    HasDisplayMode, AlertDialogFragment.Listener<Enum<ChooseDestinationFragment.DialogId>> {

    enum class DialogId {
        SHOW_UNLINK_DIALOG,
        SHOW_NEW_BACKUP_IMPOSSIBLE
    }

    private lateinit var viewAnimator: ViewAnimator
    private lateinit var caption: TextView
    private lateinit var background: View
    private lateinit var progress: ProgressBar
    private lateinit var loadingView: View

    private var selectedPositionUnused : Int = 0
    private var itemCountUnused : Int = 0

    private var expanded = false
    override val expandMode = ExpandableList.ExpandMode.COLLAPSE

    private var isProgressShown = false
    private val selectable = true
    private val layoutMode = ListLayoutMode.HIDDEN

    /**
     * Read lazily from the arguments set by newInstance; requireArguments throws
     * IllegalStateException if the fragment was built without them, and the cast fails if the
     * stored value is not a FromWhere.
     */
    private val fromWhere by lazy { requireArguments().getSerializable(FROM_WHERE) as FromWhere }
    private val isLoggedIn by lazy { requireArguments().getBoolean(IS_LOGGED_IN) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(context)
        setLayoutManager(layoutManager)
        // A row click goes through onItemClick, a check click goes straight to the presenter with
        // fromWhere, and any other click type is ignored.
        adapter = (
            DestinationAdapter(context) { clickType, item ->
                when (clickType) {
                    ItemClickType.CLICK -> onItemClick(item)
                    ItemClickType.CHECK_CLICK -> presenter.onDestinationTypeCheckClick(item, fromWhere)
                    else -> {}
                }
            }
        )
        adapter.footer = null
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                com.ralrorel.cyberb2c.R.dimen.di_list_space,
                com.ralrorel.cyberb2c.R.attr.themedDividerColor,
                com.ralrorel.cyberb2c.R.dimen.divider_height,
                com.ralrorel.cyberb2c.R.id.texts_frame,
                com.ralrorel.cyberb2c.R.id.padding_view_right
            )
        )

        ViewCompat.setNestedScrollingEnabled(recyclerView, false)

        // Views must be bound before updateCaption runs, because it writes to caption and its
        // layout params; the animator starts on its first child.
        viewAnimator = view.findViewById(com.ralrorel.cyberb2c.R.id.view_animator)
        caption = view.findViewById(com.ralrorel.cyberb2c.R.id.caption)
        background = view.findViewById(com.ralrorel.cyberb2c.R.id.progress_background)
        progress = view.findViewById(com.ralrorel.cyberb2c.R.id.progress)
        loadingView = view.findViewById(com.ralrorel.cyberb2c.R.id.loading_view)
        viewAnimator.displayedChild = 0
        updateCaption()

        presenter.restoreState(savedInstanceState)
    }

    override fun setAllExpanded(expand: Boolean) {
        expanded = expand
    }

    override val itemCount: Int
        get() = itemCountUnused

    override val selectedPosition: Int
        get() = selectedPositionUnused

    override val title: String get() {
        // Both archive sources share one title, chosen by isLoggedIn, and both backup sources use
        // the same backup title.
        return when (fromWhere) {
            FromWhere.BACKUPS_LIST_EMPTY -> getString(com.ralrorel.cyberb2c.R.string.fragment_choose_destination_title_backup)
            FromWhere.ARCHIVES_LIST, FromWhere.ARCHIVES_LIST_EMPTY -> if (isLoggedIn) {
                getString(com.ralrorel.cyberb2c.R.string.fragment_choose_destination_title_archives_list_empty)
            } else {
                getString(com.ralrorel.cyberb2c.R.string.fragment_choose_destination_title_archives_list)
            }
            FromWhere.BACKUPS_LIST -> getString(com.ralrorel.cyberb2c.R.string.fragment_choose_destination_title_backup)
            else -> "*"
        }
    }

    override val indicatorStyle: IndicatorHolder.IndicatorStyle
        get() = IndicatorHolder.IndicatorStyle.ARROW
    override val isExpanded: Boolean
        get() = expanded

    override val isSelectable2: Boolean
        get() = selectable

    override val displayMode: ListLayoutMode
        get() = layoutMode

    // Only the first step of the backup setup flow (not logged in yet) shows step progress
    override val stateHolder: BackupFlowProgress? get() {
        // Example: BACKUPS_LIST_EMPTY with isLoggedIn false yields BackupFlowProgress(1, 3,
        // PROGRESS_TITLE) until onProgressEnd sets isProgressShown, and BackupFlowProgress(1, 3,
        // TITLE) after that; onProgressStart switches it back. Every other combination, including
        // BACKUPS_LIST_EMPTY while logged in, returns null.
        val step: Int
        val maxSteps = 3
        var state: ProgressState = ProgressState.PROGRESS_TITLE

        when (fromWhere) {
            FromWhere.ARCHIVES_LIST,
            FromWhere.ARCHIVES_LIST_EMPTY ->
                return null
            FromWhere.BACKUPS_LIST ->
                return null
            FromWhere.BACKUPS_LIST_EMPTY -> {
                if (!isLoggedIn) {
                    step = 1
                    if (isProgressShown)
                        state = ProgressState.TITLE

                    return BackupFlowProgress(step, maxSteps, state)
                }
            }
            else -> {}
        }
        return null
    }
    override val isCollapsible: Boolean
        get() = true
    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(com.ralrorel.cyberb2c.R.layout.fragment_choose_destination, parent, false)
    }

    /**
     * Sets the caption text for the current source, then lets applyCaptionMargin adjust it from
     * stateHolder, so the margin follows isProgressShown as it is at the moment of the call.
     */
    private fun updateCaption() {
        when (fromWhere) {
            FromWhere.ARCHIVES_LIST_EMPTY -> {
                caption.setText(com.ralrorel.cyberb2c.R.string.fragment_choose_destination_caption_archives_list_empty)

                // When not logged in, the top margin moves to the bottom: top 16 with bottom 4
                // becomes top 0 with bottom 16. The params are assigned back so that the view
                // picks up the change.
                if (!isLoggedIn) {
                    val lp = caption.layoutParams as RelativeLayout.LayoutParams
                    lp.bottomMargin = lp.topMargin
                    lp.topMargin = 0
                    caption.layoutParams = lp
                }
            }
            FromWhere.BACKUPS_LIST_EMPTY -> caption.setText(com.ralrorel.cyberb2c.R.string.fragment_choose_destination_caption_backup)
            FromWhere.ARCHIVES_LIST -> caption.setText(com.ralrorel.cyberb2c.R.string.fragment_choose_destination_caption_restore)
            FromWhere.BACKUPS_LIST -> caption.setText(com.ralrorel.cyberb2c.R.string.fragment_choose_destination_caption_backup)
            else -> caption.text = "????"
        }

        applyCaptionMargin(stateHolder, caption)
    }

    /**
     * A cached presenter from presentersHolder is kept only if it exists and hasStateChanged
     * returns false for the current fromWhere and isLoggedIn; otherwise a new one is created and
     * attached. The scenario is assigned on every call, also for a reused presenter, from this
     * fragment's navigation and context.
     */
    override fun initPresenter() {
        var presenter = presentersHolder.findScreen(ChooseDestinationDialogPresenter.getTag()) as ChooseDestinationDialogPresenter?
        if (presenter == null || presenter.hasStateChanged(
                fromWhere,
                isLoggedIn
            )
        ) {
            presenter = ChooseDestinationDialogPresenter.create(fromWhere, isLoggedIn)
            presentersHolder.attachScreen(presenter)
        }

        presenter.elScenario = (
            navigation.getScenario(
                BackupFlowPresenter::class.java,
                context,
                fragmentNavigation
            )
        )
        this.presenter = presenter
    }

    override fun onError(t: Throwable?) {
        showError(t!!)
    }

    /**
     * A row with a null type, which is a fake item, throws IllegalArgumentException before
     * anything is logged. A typed row logs an analytics event and then goes to the presenter
     * together with the host's zalvaLixPresenter, so the host activity must be a TheMainActivity
     * or the cast throws.
     */
    private fun onItemClick(item: ChooseDestinationItem) {
        when (item.type) {
            null -> throw IllegalArgumentException("Item without type clicked")
            DestinationType.CLOUD -> App.analytics().logEvent("setup_ralrorel_cloud")
            DestinationType.LOCAL -> App.analytics().logEvent("setup_computer")
        }

        presenter.onDestinationTypeClick(item, fromWhere, (activity as TheMainActivity).zalvaLixPresenter)
    }

    /**
     * Rows are appended through the base class along with the adapter's current footer, which
     * onViewCreated sets to null.
     */
    override fun showBackups(chooseDestinationListItems: List<ChooseDestinationItem>) {
        addItems(chooseDestinationListItems, adapter.footer)
    }

    fun clearBackups() {
        adapter.clearItems()
    }

    /**
     * Both progress callbacks set isProgressShown and ask titleHolder to refresh, which reads
     * stateHolder again and so switches the step state between PROGRESS_TITLE and TITLE.
     */
    override fun onProgressStart() {
        background.visibility = View.GONE
        progress.visibility = View.GONE
        isProgressShown = false
        titleHolder.updateTitle()
    }

    override fun onProgressEnd() {
        background.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        isProgressShown = true
        titleHolder.updateTitle()
    }

    override fun loadData(refresh: Boolean) {
        presenter.updateList(refresh)
    }

    /**
     * The adapter prunes the headers for the LINKED and NEW link states first, so the reload that
     * follows works on the pruned set.
     */
    override fun onFinish() {
        (adapter as DestinationAdapter).removeOrphanHeader(ChooseDestinationItem.LinkState.LINKED)
        (adapter as DestinationAdapter).removeHeaderIfParentEmpty(
            ChooseDestinationItem.LinkState.NEW,
            ChooseDestinationItem.LinkState.LINKED
        )

        adapter.reload()
        updateListState()
    }

    private fun updateListState() {}


    /**
     * The destinationId travels with the dialog as its passenger and comes back in
     * onAlertDialogEvent; message is formatted into the dialog's text.
     */
    override fun showMessage(destinationId: String?, message: String?) {
        val params =
            AlertDialogFragment.DialogParams(DialogId.SHOW_UNLINK_DIALOG)
        params.title = getString(com.ralrorel.cyberb2c.R.string.dialog_unlink_title)
        params.message = getString(
            com.ralrorel.cyberb2c.R.string.dialog_unlink_message,
            message
        )
        params.positiveText = getString(com.ralrorel.cyberb2c.R.string.button_unlink_yes_caption)
        params.negativeText = getString(com.ralrorel.cyberb2c.R.string.button_unlink_no_caption)
        params.cancelable = true
        params.passenger = destinationId
        fragmentNavigation.showDialog(AlertDialogFragment.FACTORY.create(params))
    }

    /**
     * Accepts any dialog whose id is one of this fragment's DialogId constants.
     */
    override fun acceptsDialog(d: Enum<*>): Boolean {
        return ChooseDestinationFragment.DialogId.values().contains(d)
    }

    override fun onAlertDialogEvent(
        dialogId: Enum<DialogId>,
        dialog: DialogInterface,
        which: AlertDialogFragment.Listener.ButtonType,
        extras: Any?,
        passenger: Serializable?
    ) {
        Logger2.debug("onAlertDialogEvent dialogId=$dialogId, which=$which")

        // Only the positive button of the unlink dialog does anything: it passes the passenger,
        // cast to String, to presenter.doUnlink. SHOW_NEW_BACKUP_IMPOSSIBLE events and other
        // buttons do nothing.
        when (dialogId) {
            ChooseDestinationFragment.DialogId.SHOW_UNLINK_DIALOG -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> presenter.doUnlink(passenger as String)
                else -> {}
            }
        }
    }

    /**
     * Shows a cancelable one-button dialog with the new-backup-impossible message; its events
     * reach onAlertDialogEvent and get no action there.
     */
    override fun showLoading() {
        val dialog =
            AlertDialogFragment.FACTORY.build(ChooseDestinationFragment.DialogId.SHOW_NEW_BACKUP_IMPOSSIBLE) { dialogParams ->
                dialogParams.message = getString(com.ralrorel.cyberb2c.R.string.start_new_backup_impossible_while_backup_in_progress_error_message)
                dialogParams.positiveText = getString(com.ralrorel.cyberb2c.R.string.button_start_new_backup_impossible_while_backup_in_progress_error_dismiss_button)
                dialogParams.cancelable = true
                dialogParams
            }
        fragmentNavigation.showDialog(dialog)
    }

    private fun onErrorDismissed() {
    }

    companion object {
        private const val FROM_WHERE = "from_where"
        private const val IS_LOGGED_IN = "is_logged_in"

        /**
         * Keeps both values in the arguments bundle, which the lazy fromWhere and isLoggedIn
         * properties read and which the framework keeps when it re-creates the fragment.
         */
        fun newInstance(fromWhere: FromWhere, isLoggedIn: Boolean): ChooseDestinationFragment {
            val args = Bundle()
            args.putSerializable(FROM_WHERE, fromWhere)
            args.putBoolean(IS_LOGGED_IN, isLoggedIn)

            val fragment = ChooseDestinationFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
