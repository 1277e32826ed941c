/*
 * Shows the grid of backup permission items and relays taps, the allow button, the encryption
 * switch and dialog answers to a PermissionsPresenter that is cached in presentersHolder. The
 * presenter pushes results back through the view methods: it fills and updates the list, toggles
 * the loading, empty and progress views, and asks for the alert dialogs. Screen options arrive as
 * a Bundle written by newInstance and are read lazily, so they must not be touched before
 * arguments are set. The views are bound in onViewCreated before presenter state is restored, and
 * listeners are attached in onStart, which also starts a fresh permission request.
 */
package app.backups.permissions

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat as h0_2
import androidx.recyclerview.widget.GridLayoutManager
import com.ralrorel.mobile.ui2.backups.choose.FromWhere
import app.backups.flow.BackupFlowPresenter
import app.dialogs.AlertDialogFragment
import logging.Logger2
import app.model.ResourceKind
import app.backups.composite.ConnectionChecker
import app.pagination.DetailsModel
import app.restore.BackupFlowProgress
import app.restore.HasDisplayMode
import app.restore.HasStateHolder
import app.restore.ItemClickType
import app.restore.ListLayoutMode
import app.restore.ProgressState
import app.restore.Titled
import app.ui.applyCaptionMargin
import app.util.ResourceStrings
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList
import java.io.Serializable
import javax.inject.Inject
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * Acts both as the list screen and as the listener for its own alert dialogs, receiving only
 * DialogId events.
 */
class PermissionsFragment : AbsListFragment<PermissionsPresenter, PermissionsView, DetailsModel, PermissionsItem>(null), PermissionsView, HasStateHolder, Titled, HasDisplayMode, ExpandableList, AlertDialogFragment.Listener<Enum<PermissionsFragment.DialogId>> {

    /**
     * Set during construction by the init block; it shows the dialog for permissions that stay
     * denied.
     */
    @Inject
    lateinit var permissionsCheckInteractor: PermissionsCheckInteractor

    private var captionResId: Int = 0

    private var titleResId: Int = 0

    /**
     * Backs isExpanded; only setAllExpanded changes it.
     */
    private var pickerEnabled: Boolean = false
    private lateinit var progressBackground: View
    private lateinit var progress: ProgressBar
    private lateinit var emptyViewBg: View
    private lateinit var emptyViewCaption: TextView
    private lateinit var emptyViewMessage: TextView
    private lateinit var emptyViewButton: Button
    private lateinit var encryptionFrame: ViewGroup
    private lateinit var encryptionTitle: TextView
    private lateinit var encryptionSubtitle: TextView
    private lateinit var encryptionSwitch: SwitchCompat
    private lateinit var allow: Button
    private lateinit var rxPermissions: RxPermissions

    /**
     * True from onBackupPlanChangeStarted until the next updatePermissionItem; while true, item
     * clicks in the grid are ignored so a second request can't overlap one still in progress.
     */
    private var pendingPermissionsUpdate: Boolean = false
    /**
     * Read by stateHolder to choose the progress header state; set by onProgressStart and
     * onProgressEnd.
     */
    private var progressVisible: Boolean = false

    // Ignores switch callbacks caused by programmatic updates.
    private var suppressEncryptionEvents: Boolean = false

    override val isSelectable2: Boolean
        get() = true

    override val isCollapsible: Boolean
        get() = true

    override val expandMode: ExpandableList.ExpandMode
        get() = ExpandableList.ExpandMode.COLLAPSE

    override val displayMode: ListLayoutMode
        get() = ListLayoutMode.HIDDEN

    override val isExpanded: Boolean
        get() = pickerEnabled

    override val itemCount: Int
        get() = titleResId

    override val selectedPosition: Int
        get() = captionResId

    override val title: String by lazy {
        resources.getString(R.string.fragment_permissions_title)
    }

    private val fromWhere: FromWhere by lazy {
        // Required: a missing "from_where" key makes the cast fail at first access.
        requireArguments().getSerializable("from_where") as FromWhere
    }

    private val isDisableProgress: Boolean by lazy {
        requireArguments().getBoolean("disable_progress")
    }

    private val isCheckPermissions: Boolean by lazy {
        requireArguments().getBoolean("check_permissions")
    }

    private val isSetPermissionsOnly: Boolean by lazy {
        requireArguments().getBoolean("set_permissions_only")
    }

    private val isWithAllowButton: Boolean by lazy {
        requireArguments().getBoolean("with_allow_button")
    }

    /**
     * "is_encrypted" is only stored when newInstance gets a non-null value; Bundle.getBoolean then
     * falls back to false.
     */
    private val isEncrypted: Boolean by lazy {
        requireArguments().getBoolean("is_encrypted")
    }

    private val isContinueBackup: Boolean by lazy {
        requireArguments().getBoolean("is_continue_backup")
    }

    private val isEditBackup: Boolean by lazy {
        requireArguments().getBoolean("is_edit_backup")
    }

    init {
        // Injection runs in the constructor, so permissionsCheckInteractor is ready before any
        // lifecycle callback.
        App.appComponent().inject(this)
    }

    override fun initPresenter() {
        val factory = PermissionsPresenter
        // A presenter that survived a configuration change is reused unless isStateChanged reports
        // that one of the six passed values differs; isEncrypted is passed only when a new one is
        // built.
        var screen = presentersHolder.findScreen(factory.getTag()) as PermissionsPresenter?
        val argumentsChanged = screen != null && screen.isStateChanged(
            diId,
            name,
            migrationArchiveId,
            isCheckPermissions,
            isSetPermissionsOnly,
            isWithAllowButton,
        )
        if (screen == null || argumentsChanged) {
            screen = factory.newInstance(
                diId,
                name,
                migrationArchiveId,
                isCheckPermissions,
                isSetPermissionsOnly,
                isWithAllowButton,
                isEncrypted,
            )
            presentersHolder.attachScreen(screen)
        }
        // The scenario is set on every call, including for a reused presenter, so it follows the
        // current navigation and context.
        screen.setScenario(navigation.getScenario(BackupFlowPresenter::class.java, context, fragmentNavigation))
        presenter = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the hosting activity, so it is created here and not in the constructor; loadData
        // and the click handlers depend on it.
        rxPermissions = RxPermissions(requireActivity()).apply { setLogging(true) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_permissions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Three-column grid; the adapter is built with GRID type to match.
        val layoutManager = GridLayoutManager(context, 3)
        setLayoutManager(layoutManager)
        adapter = (
            PermissionsAdapter(context, PermissionsAdapter.ListType.GRID, isCheckPermissions) { clickType, permissionsItem ->
                Logger2.verbose("clickType=$clickType, data=$permissionsItem")
                // Only plain clicks are forwarded, and only when no backup plan change is pending.
                if (clickType == ItemClickType.CLICK && !pendingPermissionsUpdate) {
                    presenter.onPermissionItemClick(requireActivity(), 1, permissionsItem, rxPermissions)
                }
            }
        )
        // Starts empty; showPermissions adds the items later, before the adapter footer.
        adapter.setItems(emptyList())
        recyclerView.adapter = adapter
        // Turns off nested scrolling of the list, so it does not scroll on its own inside the
        // parent layout.
        h0_2.setNestedScrollingEnabled(recyclerView, false)

        val captionView = view.findViewById<TextView>(R.id.caption)
        captionView.apply {
            // Only the empty backups list entry point gets the first-time caption; every other
            // origin gets the settings caption.
            when (fromWhere) {
                FromWhere.BACKUPS_LIST_EMPTY -> setText(R.string.fragment_permissions_caption)
                else -> setText(R.string.fragment_permissions_settings_caption)
            }
        }
        applyCaptionMargin(stateHolder, captionView)
        bindViews(view)
        // Restored after bindViews so presenter callbacks that touch the lateinit views find them
        // bound.
        presenter.onRestoreState(savedInstanceState)
    }

    private fun bindViews(view: View) {
        progressBackground = view.findViewById(R.id.progress_background)
        progress = view.findViewById(R.id.progress)
        emptyViewBg = view.findViewById(R.id.empty_view_background)
        emptyViewCaption = view.findViewById(R.id.empty_view_caption)
        emptyViewMessage = view.findViewById(R.id.empty_view_message)
        emptyViewButton = view.findViewById(R.id.btn_edit)
        encryptionFrame = view.findViewById(R.id.encryption_frame)
        encryptionTitle = view.findViewById(R.id.encryption_title)
        encryptionSubtitle = view.findViewById(R.id.encryption_subtitle)
        encryptionSwitch = view.findViewById(R.id.sw_encryption)
        allow = view.findViewById(R.id.btn_allow)
    }

    override fun loadData(refresh: Boolean) {
        // The refresh flag is ignored; each call asks the presenter to request permissions again.
        presenter.requestPermissions(rxPermissions)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so permissions granted or revoked elsewhere are picked up when the
        // user comes back.
        loadData(true)
        suppressEncryptionEvents = true
        encryptionFrame.setOnClickListener { onEncryptionFrameClick(it) }
        encryptionSwitch.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean -> onEncryptionSwitchChanged(button, isChecked) }
        suppressEncryptionEvents = false
    }

    override val stateHolder: BackupFlowProgress?
        get() {
            // The header shows step 3 of 3; for example, with progressVisible true the state is
            // TITLE, otherwise PROGRESS_TITLE.
            val progress = BackupFlowProgress(3, 3, if (progressVisible) ProgressState.TITLE else ProgressState.PROGRESS_TITLE)
            // Null, so no progress header, unless the screen was opened from an empty backups list
            // and progress was not disabled.
            return progress.takeIf { fromWhere == FromWhere.BACKUPS_LIST_EMPTY && !isDisableProgress }
        }

    private fun onEncryptionFrameClick(view: View) {
        // Toggling the switch fires its change listener, so a tap on the frame and a tap on the
        // switch take the same path.
        encryptionSwitch.performClick()
    }

    private fun onEncryptionSwitchChanged(button: CompoundButton, isChecked: Boolean) {
        if (suppressEncryptionEvents) return
        // Analytics are logged only when encryption is turned on, not when it is turned off.
        if (isChecked) App.analytics().logEvent("backup_setup_encrypt_backup_open")
        presenter.onCheckPermissionsChanged(isChecked)
    }

    /**
     * Called by the presenter to mirror its state; the guard keeps the programmatic isChecked
     * change from being sent back to the presenter as a user change.
     */
    override fun setPasswordState(isEncrypted: Boolean, isActionsEnabled: Boolean) {
        suppressEncryptionEvents = true
        // The frame stays hidden when continuing or editing an existing backup, whatever the
        // presenter reports.
        encryptionFrame.visibility = if (isContinueBackup || isEditBackup) View.GONE else View.VISIBLE
        encryptionFrame.isEnabled = isActionsEnabled
        encryptionSwitch.isChecked = isEncrypted
        encryptionSwitch.isEnabled = isActionsEnabled
        suppressEncryptionEvents = false
    }

    private fun updateAllowButton() {
        allow.apply {
            if (isWithAllowButton) {
                visibility = View.VISIBLE
                when {
                    // The same button reads as plain allow when only permissions are set, or as a
                    // backup action otherwise.
                    isSetPermissionsOnly -> setText(R.string.fragment_permissions_allow_button_as_allow_caption)
                    else -> setText(R.string.fragment_permissions_allow_button_as_backup_caption)
                }

                setOnClickListener { onAllowClick(it) }
            } else {
                visibility = View.GONE
            }
        }
    }

    private fun onAllowClick(view: View) {
        App.analytics().logEvent("backup_setup_back_up")
        // The presenter gets the RxPermissions instance so it can request any missing permissions
        // before going on.
        presenter.onAllowButtonClick(rxPermissions)
    }

    private fun onEmptyViewButtonClick(view: View) {
        presenter.onEditButtonClick()
    }

    override fun setAllExpanded(isExpanded: Boolean) {
        pickerEnabled = isExpanded
    }

    /**
     * In the isLoading case the allow button is replaced by the empty view, whose button is
     * relabelled to edit and wired to onEditButtonClick; otherwise the allow button is rebuilt
     * from the arguments and the empty view is hidden.
     */
    override fun setAllowButtonState(isLoading: Boolean, isRetry: Boolean) {
        if (isLoading) {
            allow.setVisibility(View.GONE)
            emptyViewButton.apply {
                setText(R.string.fragment_permissions_allow_button_as_edit_caption)
                setOnClickListener { onEmptyViewButtonClick(it) }
            }
            emptyViewBg.setVisibility(View.VISIBLE)
            emptyView.setVisibility(View.VISIBLE)
            emptyViewCaption.setText(R.string.fragment_permissions_empty_view_disable_ever_caption)
            emptyViewMessage.setText(R.string.fragment_permissions_empty_view_disable_ever_message)
        } else {
            updateAllowButton()
            emptyViewBg.setVisibility(View.GONE)
            emptyView.setVisibility(View.GONE)
        }
    }

    override fun onProgressStart() {
        progressBackground.visibility = View.GONE
        progress.visibility = View.GONE
        progressVisible = false
        // The title is refreshed because stateHolder reads progressVisible.
        titleHolder.updateTitle()
    }

    override fun onProgressEnd() {
        progressBackground.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        progressVisible = true
        titleHolder.updateTitle()
    }

    override fun hideLoading() {
        finishLoading()
        titleHolder.updateTitle()
    }

    override fun showLoading() {
        // The loading indicator is placed in the adapter footer, the same anchor that
        // showPermissions uses.
        showLoading(adapter.footer)
    }

    override fun showNoResourcesSelected() {
        // The allow button stays visible but can't be tapped until showResourcesSelected enables
        // it again.
        allow.apply { setEnabled(false) }
    }

    override fun showResourcesSelected() {
        allow.isEnabled = true
    }

    override fun showNoSuitableConnection() {
        ConnectionChecker.showNoSuitableConnectionDialog(fragmentNavigation)
    }

    override fun showPermissions(items: List<PermissionsItem>) {
        addItems(items, adapter.footer)
    }

    override fun updatePermissionItem(permissionsItem: PermissionsItem) {
        (adapter as PermissionsAdapter).updatePermission(permissionsItem)
        pendingPermissionsUpdate = false
    }

    override fun onBackupPlanChangeStarted() {
        pendingPermissionsUpdate = true
    }

    override fun showPermissionsDenied(resourceKinds: Set<ResourceKind>, flowId: Int) {
        Logger2.info("resolveDeniedPermission:%s", resourceKinds)
        // The flowId handed to the interactor comes back as the dialog passenger, read in the
        // positive branch of onAlertDialogEvent.
        permissionsCheckInteractor.showBlockedPermissionDialog(fragmentNavigation, resourceKinds, flowId, DialogId.SHOW_ALERT_PERMISSION_BLOCKED)
    }

    override fun showNoGrantedResources(hasManagedSettings: Boolean, flowId: Int) {
        Logger2.error("showNoGrantedItemsError")
        val params = AlertDialogFragment.DialogParams(DialogId.SHOW_NO_GRANTED_ITEMS_ERROR).apply {
            setTitle(getString(R.string.error_no_granted_items_to_backup_title))
            setMessage(getString(if (hasManagedSettings) R.string.error_no_granted_items_to_backup_message_with_settings else R.string.error_no_granted_items_to_backup_message))
            setPositiveText(getString(R.string.error_no_granted_items_to_backup_ok_button))
            // The settings button only appears when managed settings exist; its negative event
            // sends the flow to onBackupPlanSelected.
            if (hasManagedSettings) {
                setNegativeText(getString(R.string.error_no_granted_items_to_backup_settings_button))
            }
            setCancelable(true)
            // flowId comes back as the passenger in onAlertDialogEvent, where it is cast to Int.
            setPassenger(flowId)
        }
        fragmentNavigation.showDialog(AlertDialogFragment.newInstance(params))
    }

    override fun showEditablePermissions(selectedWithoutGranted: List<PermissionsItem>) {
        val sbItems = StringBuilder()

        // Joins the display names of the resource kinds with ", "; two items give "A, B" and an
        // empty list gives an empty string.
        selectedWithoutGranted.map {
            it.resourceKind
        }.forEach {
            if (sbItems.isNotEmpty()) {
                sbItems.append(", ")
            }
            sbItems.append(getString(ResourceStrings.getPhoneResourceNameRes(it)))
        }

        val params = AlertDialogFragment.DialogParams(DialogId.SHOW_ALERT_HAS_SELECTED_BUT_NOT_GRANTED).apply {
            setTitle(getString(R.string.blocked_permission_title))
            // The joined names fill the format argument of the message, which is then turned into
            // styled text.
            setMessage(ResourceStrings.toSpanned(getString(R.string.blocked_permission_message_3, sbItems)))
            setPositiveText(getString(R.string.no_permission_dialog_cancel_button))
            setCancelable(true)
        }
        fragmentNavigation.showDialog(AlertDialogFragment.newInstance(params))
    }

    override fun acceptsDialog(d: Enum<*>): Boolean {
        // Limits this listener to the three constants of DialogId, so dialogs owned by other
        // screens are not handled here.
        return d in DialogId.values()
    }

    override fun onAlertDialogEvent(dialogId: Enum<DialogId>, dialog: DialogInterface, which: AlertDialogFragment.Listener.ButtonType, extra: Any?, passenger: Serializable?) {
        Logger2.debug("onAlertDialogEvent dialogId=$dialogId, which=$which")
        // Buttons that have no branch, and the not-granted dialog, fall through with no action.
        when (dialogId) {
            DialogId.SHOW_NO_GRANTED_ITEMS_ERROR -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE -> presenter.onBackupPlanSelected(passenger as Int)
                else -> {}
            }
            DialogId.SHOW_ALERT_PERMISSION_BLOCKED -> when (which) {
                // Dismissing the blocked permission dialog only makes the presenter check the
                // allow button state again.
                AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE -> presenter.checkAllowButtonState2()
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> presenter.onBackupPlanSelected(passenger as Int)
                else -> {}
            }
        }
    }

    /**
     * Identifies each alert shown by this screen, so onAlertDialogEvent can tell which one
     * returned.
     */
    enum class DialogId {
        SHOW_NO_GRANTED_ITEMS_ERROR,
        SHOW_ALERT_PERMISSION_BLOCKED,
        SHOW_ALERT_HAS_SELECTED_BUT_NOT_GRANTED
    }

    companion object {

        /**
         * The keys written here are the ones read back by the lazy properties; the same key
         * strings must be used on both sides.
         */
        fun newInstance(destinationId: String, destinationName: String, migrationArchiveId: String, checkPermissions: Boolean,
                        setPermissionsOnly: Boolean, withAllowButton: Boolean, fromWhere: FromWhere,
                        disableProgress: Boolean, isEncrypted: Boolean? = null, isContinueBackup: Boolean = false,
                        isEditBackup: Boolean = false): PermissionsFragment = PermissionsFragment().apply {
            arguments = Bundle().apply {
                putString("di_id", destinationId)
                putString("name", destinationName)
                putString("migration_archive_id", migrationArchiveId)
                putBoolean("check_permissions", checkPermissions)
                putBoolean("set_permissions_only", setPermissionsOnly)
                putBoolean("with_allow_button", withAllowButton)
                putSerializable("from_where", fromWhere)
                putBoolean("disable_progress", disableProgress)
                isEncrypted?.let { putBoolean("is_encrypted", it) }
                putBoolean("is_continue_backup", isContinueBackup)
                putBoolean("is_edit_backup", isEditBackup)
            }
        }
    }
}
