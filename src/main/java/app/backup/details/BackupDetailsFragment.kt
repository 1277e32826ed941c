package app.backup.details

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.backups.flow.BackupFlowPresenter
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui2.widget.BackupCardView
import app.backups.composite.DestinationItem
import app.ui.list.DividerItemDecoration
import app.di.Destination
import app.dialogs.AlertDialogFragment
import app.dialogs.AlertDialogFragment.DialogParams
import app.dialogs.AlertDialogFragment.Listener
import app.dialogs.AlertDialogFragment.Listener.ButtonType
import app.restore.HasDisplayMode
import app.restore.ItemClickType
import app.restore.ListLayoutMode
import app.restore.Selectable
import app.restore.Titled
import logging.Logger2
import app.pagination.DetailsModel
import settings.ui.SettingsAdapter
import settings.ui.MenuOption
import settings.ui.SettingsItemModel
import java.io.Serializable

class BackupDetailsFragment : AbsListFragment<BackupDetailsPresenter, BackupDetailsView, DetailsModel, SettingsItemModel>(null),
    BackupDetailsView, Titled, HasDisplayMode, ExpandableList, Selectable,
    Listener<Enum<BackupDetailsFragment.DialogId>> {
    override val spanCount: Int
        get() = 0
    private lateinit var backupCardView: BackupCardView
    private lateinit var backgroundView: View
    private lateinit var progressBar: ProgressBar
    override val isTransitionEnabled: Boolean
        get() = true

    override fun getSelectedPosition(): Int {
        return 0
    }

    override val title: String
        get() = getString(R.string.fragment_backup_details_title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupTransitions()
        sharedElementEnterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.move)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(requireContext())
        setLayoutManager(layoutManager)
        // Pull-to-refresh is turned off; data is loaded only through loadData.
        swipeRefreshLayout.isEnabled = false
        setAdapter(SettingsAdapter(requireContext())
        { clickType: ItemClickType, item: SettingsItemModel ->
            when (clickType) {
                ItemClickType.CLICK -> presenter.onClick(item)
                ItemClickType.CHECK_CLICK -> presenter.onCheckClick(item)
                else -> {}
            }
        })
        // With no footer, the later addItems and showLoading calls receive null as their footer
        // argument.
        adapter.footer = null
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                R.dimen.di_list_space,
                R.attr.themedDividerColor,
                R.dimen.divider_height,
                R.id.texts_frame,
                R.id.root
            )
        )
        recyclerView.itemAnimator = null
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        backupCardView = view.findViewById(R.id.backup_card_view)
        // The card is embedded flush in the details screen, so its button action, corner radius,
        // elevation and margins are all removed.
        backupCardView.setOnButtonClickListener(null)
        backupCardView.removeCardRadius()
        backupCardView.removeCardElevation()
        backupCardView.removeCardMargins()
        backgroundView = view.findViewById(R.id.progress_background)
        progressBar = view.findViewById(R.id.progress)
    }

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger2.logFormat("onActivityCreated:%s", savedInstanceState)
        // On first creation the bundle is null, so the presenter gets null for both values. After
        // a restore it gets what onSaveInstanceState stored under the same keys.
        presenter.updateEditedName(savedInstanceState?.getString("ARG_EDITABLE_TEXT"))
        presenter.updateNameChanged(savedInstanceState?.getBoolean("ARG_IS_EDIT_ENABLE"))
        // fromStart is only logged by loadData; the presenter reloads in both cases.
        loadData(savedInstanceState == null)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both values are read from the adapter's DESTINATION_NAME item. This keeps a half-edited
        // name and its unlocked state across recreation.
        val editableText = editableText
        val isEditEnabled = isEditEnabled
        outState.putString("ARG_EDITABLE_TEXT", editableText)
        outState.putBoolean("ARG_IS_EDIT_ENABLE", isEditEnabled)
    }

    override fun createPresenter() {
        // A cached presenter is reused unless it was built for another diId. In that case a new
        // one replaces it in the holder.
        var backupDetailsPresenter =
            presentersHolder.findScreen("BackupDetailsPresenter") as BackupDetailsPresenter?
        if (backupDetailsPresenter == null || backupDetailsPresenter.isDifferentDestination(diId)) {
            backupDetailsPresenter = BackupDetailsPresenter.newInstance(diId)
            presentersHolder.attachScreen(backupDetailsPresenter)
        }
        // The scenario is attached on every call because it is built from this fragment's context
        // and navigation, even when the presenter is reused.
        backupDetailsPresenter.setScenario(
            navigation.create(
                BackupFlowPresenter::class.java,
                requireContext(),
                fragmentNavigation
            )
        )
        presenter = backupDetailsPresenter
    }

    override val updateMode: ExpandableList.ExpandMode
        get() = ExpandableList.ExpandMode.COLLAPSE

    override fun loadData(fromStart: Boolean) {
        Logger2.logFormat("updateList:%s", fromStart)
        presenter.loadData()
    }

    public override fun refreshViews() {
        updateEmptyState()
        titleHolder.updateTitle()
    }

    override fun showDeleteFailure() {
        fragmentNavigation.setTitle(requireContext().getString(R.string.archive_deletion_failure))
    }

    override fun showDeleteConfirmation() {
        fragmentNavigation.setTitle(requireContext().getString(R.string.fragment_backup_details_delete_backup_confirmation))
    }

    override fun bindBackupCard(item: DestinationItem) {
        item.cardView = backupCardView
        backupCardView.setDestinationItem(item)
        updateBackupCard()
        titleHolder.updateTitle()
    }

    private val isEditEnabled: Boolean
        /**
         * These casts rely on the SettingsAdapter set in onViewCreated, so they hold only after
         * the view exists.
         */
        private get() = (adapter as SettingsAdapter).isItemUnlocked(MenuOption.DESTINATION_NAME)
    private val editableText: String?
        private get() {
            val text: Editable? = (adapter as SettingsAdapter).getEditText(MenuOption.DESTINATION_NAME)
            return if (text != null) text.toString() else null
        }

    override fun showProgress() {
        backgroundView.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        backgroundView.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    override fun showAlertDialog(destination: Destination) {
        // The dialog id must be a DialogId value so that acceptsDialog routes the result back to
        // onAlertDialogEvent.
        val params = DialogParams(DialogId.SHOW_DELETE_MENU)
        params.setMessage(getString(R.string.fragment_backup_details_delete_backup_dialog_message))
        params.setPositiveText(getString(R.string.fragment_backup_details_delete_backup_dialog_remove))
        params.setNegativeText(getString(R.string.fragment_backup_details_delete_backup_dialog_cancel_button))
        params.setCancelable(true)
        fragmentNavigation.showDialog(AlertDialogFragment.FACTORY.create(params))
    }

    override fun refreshDetails() {
        showLoading(adapter.footer)
    }

    override fun showLoading() {
        showProgress()
    }

    override fun hideLoading() {
        hideProgress()
    }

    override fun showBackupDetails(list: List<SettingsItemModel>) {
        addItems(list, adapter.footer)
    }

    enum class DialogId {
        SHOW_DELETE_MENU
    }

    override fun onAlertDialogEvent(
        dialogId: Enum<DialogId>,
        dialog: DialogInterface,
        action: ButtonType,
        dialogTag: Any?,
        specificData: Serializable?
    ) {
        Logger2.log("onAlertDialogEvent dialogId=$dialogId, which=$action")
        // Only the positive button of the delete dialog logs the event and removes the archive.
        // Any other action or dialog is ignored.
        when (dialogId) {
            DialogId.SHOW_DELETE_MENU -> when (action) {
                ButtonType.BUTTON_POSITIVE -> {
                    App.Companion.getAnalytics()
                        .logEvent("confirm_delete_backup_local")
                    presenter.doRemoveArchive(requireContext())
                }

                else -> {}
            }

            else -> {}
        }
    }

    override fun onSettingClicked(item: SettingsItemModel) {
        adapter.updateItem(item)
    }

    override fun acceptsDialog(dialogId: Enum<*>): Boolean {
        // The fragment accepts only ids from its own DialogId enum, which today is just
        // SHOW_DELETE_MENU.
        for (id in DialogId.values()) {
            if (id == dialogId) {
                return true
            }
        }
        return false
    }

    override val modeDisplay: ListLayoutMode
        get() = ListLayoutMode.HIDDEN
    /**
     * This only stores the last value passed to setAllExpanded, and isExpanded reports it back.
     * Nothing in this class expands or collapses views.
     */
    private var updating = false
    override val isExpanded: Boolean
        get() = updating

    override fun setAllExpanded(expand: Boolean) {
        updating = expand
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_backup_details, container, false)
    }

    override fun isCollapsible(): Boolean {
        return true
    }

    override fun onBackPressed(): Boolean {
        return presenter.onBackPressed()
    }

    companion object factory {
        fun newInstance(diId: String): BackupDetailsFragment {
            val fragment = BackupDetailsFragment()
            val arguments = Bundle()
            // The backup identifier is the fragment's only argument and is stored under "di_id".
            arguments.putString("di_id", diId)
            fragment.setArguments(arguments)
            return fragment
        }
    }
}
