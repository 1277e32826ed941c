/*
 * Shows the list of backup destinations, forwards item clicks to CompositeBackupsListPresenter,
 * and turns the presenter's view callbacks into alert dialogs, toasts and adapter updates. Each
 * dialog is built as AlertDialogFragment.DialogParams tagged with a DialogType and shown through
 * fragmentNavigation. The button the user presses comes back through onAlertDialogEvent, which
 * uses that same DialogType and the attached passenger value to call the presenter or an
 * interactor. Battery-optimisation and hibernation exemption flows leave the app for system
 * screens under fixed request codes and resume in onActivityResult. The presenter is kept in
 * presentersHolder so a recreated fragment reattaches to it, and the adapter created in
 * onViewCreated is what every list callback casts and updates.
 */
package app.backups.composite

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager

import app.archive2.DestinationSettingsState
import app.backup.works.BackupWorksFacade
import app.backups.flow.BackupFlowPresenter
import app.accounts.SettingsFragment
import app.backups.permissions.PermissionsCheckInteractor
import app.dialogs.AlertDialogFragment
import app.pagination.DetailsModel
import app.restore.HasDisplayMode
import app.restore.ItemClickType
import app.restore.ItemSelectionState
import app.restore.ListLayoutMode
import app.restore.Titled
import app.util.ResourceStrings
import battery.BatteryOptimizationDialogFragment
import battery.BatteryOptimizationInteractor
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import t2.MigrationV2LocalInteractor
import app.operation2.TimeInterval
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.FragmentNavigation
import com.ralrorel.mobile.ui.TheMainActivity
import com.ralrorel.mobile.ui.TitleUpdater
import java.io.Serializable
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger2
import permissions.hibernation.PermAutoResetAppHibernationInteractor
import com.tbruyelle.rxpermissions2.RxPermissions

class CompositeBackupsListFragment :
    AbsListFragment<CompositeBackupsListPresenter, DestinationsView, DetailsModel, DestinationItem>(null),
    DestinationsView, Titled, ItemSelectionState, ExpandableList, HasDisplayMode,
    AlertDialogFragment.Listener<Enum<CompositeBackupsListFragment.DialogType>> {

    /**
     * These injected fields are filled by the init block during construction, so they are set
     * before any lifecycle callback runs.
     */
    @Inject
    lateinit var settingsStore: PermissionsCheckInteractor

    @Inject
    lateinit var resourceProvider: DestinationSettingsState

    @Inject
    lateinit var batteryOptimizationInteractor: BatteryOptimizationInteractor

    @Inject
    lateinit var permAutoResetAppHibernationInteractor: PermAutoResetAppHibernationInteractor

    @Inject
    lateinit var analyticsTracker: BackupWorksFacade

    /**
     * Each constant identifies one dialog this screen shows. acceptsDialog claims result events by
     * membership in this set, and onAlertDialogEvent branches on the constant to decide what each
     * button does.
     */
    enum class DialogType {
        SHOW_UNEXPECTED_ERROR_OCCURRED,
        SHOW_NO_SUITABLE_CONNECTION,
        SHOW_UNAUTHORIZED_INFO,
        SHOW_UNAUTHORIZED_ERROR,
        SHOW_ACCOUNT_DISABLED_ERROR,
        SHOW_ARCHIVE_IS_LOCKED_ERROR,
        SHOW_DEVICE_QUOTA_EXCEEDED_EXCEPTION,
        SHOW_STORAGE_QUOTA_EXCEEDED_EXCEPTION,
        SHOW_SERVER_ERROR_EXCEPTION,
        SHOW_LOCAL_RECONNECT_DIALOG,
        SHOW_BACKUP_CANCELLATION_CONFIRMATION,
        SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_DIALOG,
        SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_SECONDARY_DIALOG,
        SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_DIALOG,
        SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_SECONDARY_DIALOG,
        SHOW_CONTINUOUS_BACKUP_STOPPED_WARNING_DIALOG,
        SHOW_MISSING_PERMISSIONS_DIALOG,
        SHOW_DETECTED_DEPRECATED_APP_DIALOG,
    }

    private val listMode = ExpandableList.ExpandMode.EXPAND
    private val headerVisible = true

    private var filterMode = 0
    private var selectedCount = 0
    /**
     * Written only by setAllExpanded and read back through isExpanded.
     */
    private var swipeEnabled = true

    /**
     * Holds the coroutine that re-checks the hibernation exclusion after the user returns from
     * settings. It is cancelled before a new check starts and in onDestroyView, so at most one
     * check runs and none continues after the view is gone.
     */
    private var hibernationCheckJob: Job? = null

    /**
     * Injection runs in the constructor rather than in onAttach.
     */
    init {
        App.component().inject(this)
    }

    /**
     * Passed to baseFinishGet whenever the presenter calls hideLoading.
     */
    private val pageSize = TitleUpdater.both

    override val selectedPosition: Int
        get() = filterMode

    override val itemCount: Int
        get() = selectedCount

    override val isSelectable2: Boolean
        get() = headerVisible

    /**
     * The passenger is whatever the matching show method stored in params.passenger, so each cast
     * here must match it. It is a destination id String for the unauthorized, account-disabled,
     * locked-archive and local-reconnect dialogs, a Pair<String, TimeInterval> for the
     * cancellation confirmation, and a MigratedApp for the deprecated-app dialog. A mismatched
     * type throws ClassCastException. Buttons without a branch fall into else and do nothing.
     */
    override fun onAlertDialogEvent(dialogId: Enum<DialogType>, dialog: DialogInterface, which: AlertDialogFragment.Listener.ButtonType, selectedItem: Any?, passenger: Serializable?) {
        Logger2.debug("onAlertDialogEvent dialogId=$dialogId, which=$which")
        when (dialogId) {
            // The positive caption reads connect or log in depending on how showRelogin was
            // called, and both captions send the destination id back to onDestinationClick.
            DialogType.SHOW_UNAUTHORIZED_ERROR -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE ->
                    presenter.onDestinationClick(passenger as String)
                else -> {}
            }
            // Negative signs out of the destination carried as passenger. Positive goes to the
            // submit-request screen through the presenter's scenario.
            DialogType.SHOW_ACCOUNT_DISABLED_ERROR -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE ->
                    presenter.signOut(passenger as String)
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE ->
                    presenter.scenario.showSubmitRequest()
                else -> {}
            }
            // Only the send-feedback button, the negative one from showErrorInfo, acts here.
            DialogType.SHOW_UNEXPECTED_ERROR_OCCURRED -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE ->
                    presenter.scenario.showSendFeedback()
                else -> {}
            }
            // These dialogs only inform the user, so no button press triggers anything here.
            DialogType.SHOW_NO_SUITABLE_CONNECTION,
            DialogType.SHOW_UNAUTHORIZED_INFO -> {
            }
            DialogType.SHOW_ARCHIVE_IS_LOCKED_ERROR -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE ->
                    passenger as String
                else -> {}
            }
            // Negative is the show-settings caption set in showDeviceQuotaExceeded.
            DialogType.SHOW_DEVICE_QUOTA_EXCEEDED_EXCEPTION -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE ->
                    presenter.scenario.openSettings()
                else -> {}
            }
            DialogType.SHOW_STORAGE_QUOTA_EXCEEDED_EXCEPTION,
            DialogType.SHOW_SERVER_ERROR_EXCEPTION -> {
            }
            // Positive is the reconnect button and negative is the scan-QR-code button, and both
            // are handed the same destination id. The neutral cancel button reaches else and does
            // nothing.
            DialogType.SHOW_LOCAL_RECONNECT_DIALOG -> {
                val destinationId = passenger as String
                when (which) {
                    AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE ->
                        presenter.onReloginClick(destinationId)
                    AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE ->
                        presenter.onReconnectClick(destinationId)
                    else -> {}
                }
            }
            // The Pair is built as (destinationId, pauseType) in showBackupAbsent. cancelBackup
            // takes the two values in the reverse order, so they are destructured by name and not
            // passed positionally.
            DialogType.SHOW_BACKUP_CANCELLATION_CONFIRMATION -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> {
                    val (destinationId, pauseType) = passenger as Pair<String, TimeInterval>
                    presenter.cancelBackup(pauseType, destinationId)
                }
                else -> {}
            }
            // Starts the system exemption request under REQUEST_PRIMARY. What the user chooses
            // there arrives later in onActivityResult, not here.
            DialogType.SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_DIALOG -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE ->
                    batteryOptimizationInteractor.requestIgnoreBatteryOptimization(this, REQUEST_PRIMARY)
                else -> {}
            }
            // This dialog appears only after the primary request returned RESULT_CANCELED.
            // Positive retries under REQUEST_SECONDARY, whose result goes to the presenter
            // whatever its code.
            DialogType.SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_SECONDARY_DIALOG -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE -> presenter.onBatteryOptimizationSkipped()
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> batteryOptimizationInteractor.requestIgnoreBatteryOptimization(this, REQUEST_SECONDARY)
                else -> {}
            }
            // Opens the exclusion settings under APP_PERMISSIONS_REQUEST_CODE, and
            // onActivityResult re-checks the exclusion when the user comes back.
            DialogType.SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_DIALOG -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> permAutoResetAppHibernationInteractor.openExclusionSettings(this, APP_PERMISSIONS_REQUEST_CODE)
                else -> {}
            }
            DialogType.SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_SECONDARY_DIALOG -> when (which) {
                // Declining the secondary hibernation dialog calls onAutoResetDialogDismissed.
                AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE -> presenter.onAutoResetDialogDismissed()
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> permAutoResetAppHibernationInteractor.openExclusionSettings(this, APP_PERMISSIONS_REQUEST_CODE)
                else -> {}
            }
            // The warning is shown with cancelable false, and its single "got it" button is what
            // reaches onContinuousBackupDisableClick.
            DialogType.SHOW_CONTINUOUS_BACKUP_STOPPED_WARNING_DIALOG -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> presenter.onContinuousBackupDisableClick()
                else -> {}
            }
            // Acknowledging missing permissions continues through the same presenter call as
            // declining the secondary hibernation dialog.
            DialogType.SHOW_MISSING_PERMISSIONS_DIALOG -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE ->
                    presenter.onAutoResetDialogDismissed()
                else -> {}
            }
            // The MigratedApp stored by showDeprecatedAppDialog tells the presenter which app's
            // settings to open.
            DialogType.SHOW_DETECTED_DEPRECATED_APP_DIALOG -> when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE ->
                    presenter.openDeprecatedAppSettings(passenger as MigrationV2LocalInteractor.MigratedApp)
                else -> {}
            }
        }
    }

    /**
     * True only for ids that are constants of DialogType, so dialog events tagged with another
     * enum are left to other listeners. values() builds a new array on each call.
     */
    override fun acceptsDialog(d: Enum<*>): Boolean = DialogType.values().contains(d)

    override val expandMode: ExpandableList.ExpandMode?
        get() = listMode

    override val isExpanded: Boolean
        get() = swipeEnabled

    /**
     * Returns the negation of the presenter's isFirstItemReal.
     */
    override fun isSelected(): Boolean = !presenter.isFirstItemReal()

    override val isCollapsible: Boolean
        get() = true

    /**
     * RxPermissions is bound to this fragment so that permission prompts run from it, while the
     * presenter drives the flow.
     */
    fun checkPermissions() {
        presenter.continueWithRxPermissions(RxPermissions(this))
    }

    /**
     * Looks for a presenter already registered under presenterName, so a recreated fragment picks
     * up the existing presenter and its state. A new presenter is created and attached only when
     * none is found.
     */
    override fun initPresenter() {
        var presenter = presentersHolder.findScreen(CompositeBackupsListPresenter.presenterName) as CompositeBackupsListPresenter?
        if (presenter == null) {
            presenter = CompositeBackupsListPresenter()
            presentersHolder.attachScreen(presenter)
        }
        // The scenario is set on every call, for a new or a reused presenter, because it is built
        // from this instance's context and fragmentNavigation.
        presenter.setScenario(navigation.getScenario(BackupFlowPresenter::class.java, requireContext(), fragmentNavigation))
        this.presenter = presenter
    }

    /**
     * refreshing picks the text. For example, true gives the local quota message, while false
     * gives the cloud message filled with the branded cloud name.
     */
    override fun showStorageQuotaExceeded(refreshing: Boolean) {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_STORAGE_QUOTA_EXCEEDED_EXCEPTION)
        params.title = getString(R.string.card_description_info_quota_exceeded_title)
        if (refreshing) {
            params.message = getString(R.string.card_description_info_quota_exceeded_local)
        } else {
            params.message = getString(R.string.card_description_info_quota_exceeded_cloud, getString(R.string.branded_cloud_name))
        }
        params.positiveText = getString(R.string.card_description_info_dialog_retry_caption)
        params.cancelable = true
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    /**
     * Left empty, so the list is filled only when the presenter calls showItems.
     */
    override fun loadData(retrying: Boolean) {}

    override val title: String
        get() = getString(R.string.fragment_backups_list_title)

    /**
     * requireContext() throws IllegalStateException if the fragment is not attached.
     */
    fun showToast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    override fun showBackupQueued() {
        showMessage(getString(R.string.backup_message_recovery_in_progress))
    }

    override fun showServerError() {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_SERVER_ERROR_EXCEPTION)
        params.title = getString(R.string.card_description_info_server_error_title)
        params.message = getString(R.string.card_description_info_server_error)
        params.positiveText = getString(R.string.card_description_info_dialog_retry_caption)
        params.cancelable = true
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    /**
     * Finds the pause bottom sheet by the same tag showPauseDialog used and dismisses it. Nothing
     * happens when the sheet is not showing or fragmentManager is null.
     */
    override fun onProcessIdle() {
        fragmentManager?.findFragmentByTag(PauseBottomSheetDialogFragment.getTag())
            ?.let { it as PauseBottomSheetDialogFragment }
            ?.dismiss()
    }

    /**
     * Shown with cancelable false. Its "got it" button leads to onContinuousBackupDisableClick in
     * onAlertDialogEvent.
     */
    override fun onAutoResetChecked() {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_CONTINUOUS_BACKUP_STOPPED_WARNING_DIALOG)
        params.message = requireContext().getString(R.string.perm_auto_reset_continuous_backup_stopped)
        params.positiveText = requireContext().getString(R.string.perm_auto_reset_app_hibernation_got_it)
        params.cancelable = false
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    override fun showMissingPermissions() {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_MISSING_PERMISSIONS_DIALOG)
        params.message = requireContext().getString(R.string.perm_auto_reset_provide_permissions_request)
        params.positiveText = requireContext().getString(R.string.perm_auto_reset_app_hibernation_got_it)
        params.cancelable = false
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    /**
     * The interactor builds the dialog, but it carries this screen's DialogType, so the positive
     * press is handled by onAlertDialogEvent here.
     */
    override fun showAutoResetDialog() {
        permAutoResetAppHibernationInteractor.showInfoDialog(fragmentNavigation, DialogType.SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_DIALOG)
    }

    /**
     * The destination id goes along as passenger so the reconnect and re-login handlers know which
     * destination to act on.
     */
    override fun showLocalDestinationDisconnected(destinationId: String) {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_LOCAL_RECONNECT_DIALOG)
        params.title = getString(R.string.card_description_info_disconnect_local_title)
        params.message = getString(R.string.card_description_info_disconnect_local_message)
        params.positiveText = getString(R.string.card_description_info_disconnect_reconnect_button)
        params.negativeText = getString(R.string.card_description_info_disconnect_scan_qr_code_button)
        params.neutralText = getString(R.string.card_description_info_disconnect_cancel_button)
        params.cancelable = true
        params.passenger = destinationId
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    /**
     * value selects the local or the cloud variant. For example, true gives the local message with
     * the connect caption, and false gives the cloud message with the login caption.
     */
    override fun showRelogin(destinationId: String, value: Boolean) {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_UNAUTHORIZED_ERROR)
        params.title = getString(R.string.backup_card_unauth_dialog_title)
        params.message = getString(
                if (value) R.string.backup_card_unauth_dialog_message_local
                else R.string.backup_card_unauth_dialog_message_cloud)
        params.positiveText = getString(
                if (value) R.string.backup_card_unauth_dialog_connect_caption
                else R.string.backup_card_unauth_dialog_login_caption)
        params.negativeText = getString(R.string.backup_card_unauth_dialog_cancel_caption)
        params.cancelable = true
        params.passenger = destinationId
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    override fun showBatteryOptimizationDialog() {
        batteryOptimizationInteractor.showDialog(fragmentNavigation, DialogType.SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_DIALOG)
    }

    /**
     * Shown from onActivityResult when the primary exemption request comes back RESULT_CANCELED.
     */
    private fun showBatteryExemptionSecondaryDialog() {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_SECONDARY_DIALOG)
        // The dialog class is typed on the settings screen's ids; its id here is this list's.
        @Suppress("UNCHECKED_CAST")
        fragmentNavigation.showDialogFragment(BatteryOptimizationDialogFragment.newInstance(params as AlertDialogFragment.DialogParams<SettingsFragment.DialogId>))
    }

    /**
     * Clears the backups section's back stack.
     */
    override fun onContinuousBackupDisabled() {
        fragmentNavigation.clearStack(FragmentNavigation.NavigationSection.BACKUPS)
    }

    override fun onBackupCancelled(destinationId: String) {
    }

    /**
     * The toast text is fixed and does not use the destination id.
     */
    override fun showCancelUnavailable(destinationId: String) {
        showToast("No active backup process to cancel")
    }

    override fun hideLoading() {
        baseFinishGet(pageSize)
    }

    /**
     * Like the other adapter callbacks below, this casts adapter to BackupDestinationAdapter, so
     * it must run after onViewCreated has assigned one.
     */
    override fun onJobsChanged() {
        (adapter as BackupDestinationAdapter).refreshAllItems()
    }

    /**
     * Placeholder items have no destinationItem and are rejected with IllegalArgumentException.
     * The sheet is shown under the tag onProcessIdle searches for, and nothing is shown while
     * fragmentManager is null.
     */
    override fun showPauseDialog(compositeBackupsListItem: DestinationItem) {
        val destinationItem = compositeBackupsListItem.destinationItem
                ?: throw IllegalArgumentException("Can't show the pause menu for a fake item")

        val fm: FragmentManager? = fragmentManager
        if (null != fm) {
            val fragment = PauseBottomSheetDialogFragment.Companion.newInstance(destinationItem.id)
            fragment.show(fm, PauseBottomSheetDialogFragment.getTag())
        }
    }

    /**
     * Negative opens settings and positive retries. Only the negative button has a handler in
     * onAlertDialogEvent.
     */
    override fun showDeviceQuotaExceeded() {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_DEVICE_QUOTA_EXCEEDED_EXCEPTION)
        params.title = getString(R.string.card_description_info_device_quota_exceeded_title)
        params.message = getString(R.string.card_description_info_device_quota_exceeded_message)
        params.positiveText = getString(R.string.card_description_info_dialog_retry_caption)
        params.negativeText = getString(R.string.card_description_info_dialog_show_settings_caption)
        params.cancelable = true
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    /**
     * Negative leads to send feedback in onAlertDialogEvent.
     */
    override fun showErrorInfo() {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_UNEXPECTED_ERROR_OCCURRED)
        params.message = getString(R.string.card_description_info_dialog_message)
        params.positiveText = getString(R.string.card_description_info_dialog_retry_caption)
        params.negativeText = getString(R.string.card_description_info_dialog_send_feedback_caption)
        params.cancelable = true
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    /**
     * Maps the detected app to a display name, giving the debug and release variants of one app
     * the same name. NONE throws RuntimeException, so the caller must pass an app that was
     * actually detected. The message is converted to Spanned so its markup renders, and the
     * positive caption is wrapped in <b> to show bold.
     */
    override fun showDeprecatedAppDialog(detectedDeprecatedApp: MigrationV2LocalInteractor.MigratedApp) {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_DETECTED_DEPRECATED_APP_DIALOG)
        val deprecatedAppName = when (detectedDeprecatedApp) {
            MigrationV2LocalInteractor.MigratedApp.RALROREL_MOBILE, MigrationV2LocalInteractor.MigratedApp.RALROREL_MOBILE_DEBUG ->
                requireContext().getString(R.string.migration_app_ralrorel_mobile_2020)
            MigrationV2LocalInteractor.MigratedApp.RALROREL_CYBER_PROTECT, MigrationV2LocalInteractor.MigratedApp.RALROREL_CYBER_PROTECT_DEBUG ->
                requireContext().getString(R.string.migration_app_ralrorel_cyber_protect_2020)
            MigrationV2LocalInteractor.MigratedApp.NONE -> throw RuntimeException("Impossible: MigratedApp.NONE")
        }
        val ourAppName = getString(R.string.app_name)
        val messageTextTemplate = requireContext().getString(R.string.migration_uninstall_deprecated_app, deprecatedAppName, ourAppName)
        params.message = ResourceStrings.toSpanned(messageTextTemplate)
        params.positiveText = ResourceStrings.toSpanned("<b>" + requireContext().getString(R.string.migration_uninstall_now) + "</b>")
        params.negativeText = requireContext().getString(R.string.migration_got_it)
        params.passenger = detectedDeprecatedApp
        params.cancelable = false
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    /**
     * showProgress and setCardInProgress both go through setItemSelected. hideProgress clears the
     * item state instead of setting the flag to false.
     */
    override fun showProgress(destinationId: String?) {
        (adapter as BackupDestinationAdapter).setItemSelected(destinationId, true)
    }

    override fun hideProgress(destinationId: String?) {
        (adapter as BackupDestinationAdapter).clearItemState(destinationId)
    }

    override fun setCardInProgress(destinationId: String?, value: Boolean) {
        (adapter as BackupDestinationAdapter).setItemSelected(destinationId, value)
    }

    /**
     * Before the list is handed to the adapter, each item with a destinationItem is given the main
     * activity's zalvaLixPresenter, and items whose destinationItem is null are passed on
     * unchanged. The activity cast requires the fragment to be hosted by TheMainActivity. The
     * adapter receives a mutable copy, not the presenter's list.
     */
    override fun showItems(compositeBackupsListItems: List<DestinationItem>) {
        Logger2.info("onNextItems: $compositeBackupsListItems")
        for (item in compositeBackupsListItems) {
            item.destinationItem?.setOptions((activity as TheMainActivity).zalvaLixPresenter)
        }
        (adapter as BackupDestinationAdapter).updateItems(compositeBackupsListItems.toMutableList())
    }

    override fun showNoSuitableConnection() {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_NO_SUITABLE_CONNECTION)
        params.title = getString(R.string.card_description_no_suitable_connection_dialog_title)
        params.message = getString(R.string.card_description_no_suitable_connection_dialog_message)
        params.positiveText = getString(R.string.card_description_info_dialog_retry_caption)
        params.cancelable = true
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    override fun showArchiveRemoved() {
        showToast(getString(R.string.card_description_archive_is_locked))
    }

    /**
     * The destination id travels as passenger into the onAlertDialogEvent branch for this dialog.
     */
    override fun showArchiveLocked(destinationId: String) {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_ARCHIVE_IS_LOCKED_ERROR)
        params.title = getString(R.string.dialog_archive_is_locked_title)
        params.message = getString(R.string.dialog_archive_is_locked_message)
        params.positiveText = getString(R.string.card_description_info_dialog_retry_caption)
        params.cancelable = true
        params.passenger = destinationId
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    /**
     * Stores the flag that isExpanded reports.
     */
    override fun setAllExpanded(expanded: Boolean) {
        swipeEnabled = expanded
    }

    /**
     * The Pair's order (destinationId, pauseType) must match the destructuring in
     * onAlertDialogEvent.
     */
    override fun showBackupAbsent(pauseType: TimeInterval, destinationId: String) {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_BACKUP_CANCELLATION_CONFIRMATION)
        params.message = getString(R.string.first_backup_manual_cancellation_dialog_message)
        params.positiveText = getString(R.string.first_backup_manual_cancellation_dialog_continue_button)
        params.negativeText = getString(R.string.first_backup_manual_cancellation_dialog_cancellation_button)
        params.cancelable = true
        params.passenger = Pair<String, TimeInterval>(destinationId, pauseType)
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    override fun showUnauthorizedInfo() {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_UNAUTHORIZED_INFO)
        params.title = getString(R.string.card_description_info_unauthorized_title)
        params.message = getString(R.string.card_description_info_unauthorized, getString(R.string.branded_subscription_name))
        params.positiveText = getString(R.string.card_description_info_dialog_retry_caption)
        params.cancelable = true
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    /**
     * The destination id goes along as passenger so that signOut acts on the right account.
     */
    override fun showAccountBlocked(destinationId: String) {
        val params = AlertDialogFragment.DialogParams(DialogType.SHOW_ACCOUNT_DISABLED_ERROR)
        params.title = getString(R.string.dialog_account_blocked_title)
        params.message = getString(R.string.dialog_account_blocked_message)
        params.positiveText = getString(R.string.dialog_account_blocked_button_positive_caption)
        params.negativeText = getString(R.string.dialog_account_blocked_button_negative_caption)
        params.cancelable = true
        params.passenger = destinationId
        fragmentNavigation.showDialogFragment(AlertDialogFragment.newInstance(params))
    }

    /**
     * Attached to bt_lets_go in onViewCreated. The clicked view is ignored.
     */
    private fun onStartClick(v: View?) {
        presenter.letsGoClick()
    }

    /**
     * Logs the analytics event on every call, then returns whatever onAddClick returns.
     */
    override fun isSelectable(): Boolean {
        App.analytics().logEvent("backups_add_backup")
        return presenter.onAddClick()
    }

    override val displayMode: ListLayoutMode
        get() = ListLayoutMode.REGULAR

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_composite_backups_list, container, false)
    }

    /**
     * Request codes other than these three are ignored. For REQUEST_PRIMARY, result codes other
     * than OK and CANCELED are ignored, whereas REQUEST_SECONDARY reports back for any result
     * code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_PRIMARY -> when (resultCode) {
                Activity.RESULT_OK -> presenter.onBatteryOptimizationDialogClosed()
                Activity.RESULT_CANCELED -> showBatteryExemptionSecondaryDialog()
            }
            REQUEST_SECONDARY -> presenter.onBatteryOptimizationSettingsReturned()
            APP_PERMISSIONS_REQUEST_CODE -> {
                // Checks whether the app is now excluded from hibernation
                hibernationCheckJob?.cancel()
                // The scope gets its own Job and is not tied to the lifecycle, which is why the
                // job is kept in a field and cancelled by hand. Dispatchers.Main keeps the
                // presenter and dialog calls on the UI thread.
                hibernationCheckJob = CoroutineScope(Job() + Dispatchers.Main).launch {
                    val isAppExcluded = permAutoResetAppHibernationInteractor.isAppExcludedFromPermAutoResetOrAppHibernation()
                    if (isAppExcluded) {
                        presenter.onAutoResetSettingsClosed()
                    } else {
                        permAutoResetAppHibernationInteractor.showRequestDialog(fragmentNavigation, DialogType.SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_SECONDARY_DIALOG)
                    }
                }
            }
        }
    }

    /**
     * The adapter is assigned before presenter.onScreenCreated, so view callbacks the presenter
     * makes from then on find a BackupDestinationAdapter to cast. The lets-go button is optional
     * and is wired only if the layout contains it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View?>(R.id.bt_lets_go)?.setOnClickListener(::onStartClick)
        setLayoutManager(LinearLayoutManager(requireContext()))
        swipeRefreshLayout.isEnabled = false
        loadingMore = true
        // Maps adapter click types to presenter calls, and any other click type is ignored.
        val callback = { clickType: ItemClickType, item: DestinationItem -> when (clickType) {
            ItemClickType.CLICK -> presenter.onItemClick(item)
            ItemClickType.LONG_CLICK -> presenter.onLongClick(requireContext(), item)
            ItemClickType.CHECK_CLICK -> presenter.onButtonClick(item)
            else -> {}
        } }
        adapter = BackupDestinationAdapter(requireContext(), callback)
        recyclerView.adapter = adapter
        presenter.onScreenCreated(savedInstanceState)
    }

    /**
     * A screen pushed on the tab with a back stack takes the view, not this fragment or its presenter: the observation
     * streams that fed the view go with it (the one-shot operations go on, as on a configuration change), so
     * onScreenCreated watches again for the next view.
     */
    override fun onDestroyView() {
        // The pending hibernation check is cancelled before the view is torn down, so it cannot
        // call the presenter or show a dialog after the view is gone.
        hibernationCheckJob?.cancel()
        hibernationCheckJob = null
        super.onDestroyView()
        presenter.destroyView(true)
    }

    /**
     * These three request codes are distinct so onActivityResult can tell the battery primary,
     * battery secondary and hibernation flows apart.
     */
    companion object {
        const val REQUEST_PRIMARY = 838
        const val REQUEST_SECONDARY = 839
        const val APP_PERMISSIONS_REQUEST_CODE = 840

        /**
         * Gives the fragment an empty arguments Bundle.
         */
        fun newInstance(): CompositeBackupsListFragment {
            return CompositeBackupsListFragment().let {
                it.arguments = Bundle()
                it
            }
        }
    }
}
