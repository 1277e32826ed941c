/*
 * Drives a settings screen: an account header with quotas above a list of settings items, inside a
 * ViewAnimator whose two pages cross-fade. A construction-time injection supplies the battery and
 * hibernation interactors, and initPresenter reuses or creates the SettingsPresenter.
 * onViewCreated then wires the views and adapter before handing saved state to the presenter. The
 * presenter calls back through the AccountsView methods to switch pages, update the account view
 * and list, and open alert dialogs tagged with DialogId values. Button presses come back through
 * onAlertDialogEvent, which routes each dialog id to the presenter or an interactor, and
 * system-screen outcomes arrive in onActivityResult.
 */
package app.accounts

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ViewAnimator
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import app.backup.model2.BackupInfoMessage
import app.backups.flow.SettingsScenario
import app.dialogs.AlertDialogFragment
import app.dialogs.AlertDialogFragment.DialogParams
import app.dialogs.AlertDialogFragment.Listener.ButtonType
import app.dialogs.ChangeServerDialogFragment
import logging.Logger
import app.pagination.DetailsModel
import app.restore.HasDisplayMode
import app.restore.ItemClickType
import app.restore.ListLayoutMode
import app.restore.MenuHandler
import app.restore.NavigableScreen
import app.restore.SelectableItem
import app.restore.Titled
import app.util.ViewUtils
import battery.BatteryOptimizationDialogFragment
import battery.BatteryOptimizationInteractor
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.ExpandableList.ExpandMode
import com.ralrorel.mobile.ui2.widget.AccountView
import com.ralrorel.mobile.ui2.widget.AccountView.Quota
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import permissions.hibernation.PermAutoResetAppHibernationInteractor as AppHibernationInteractor
import settings.ui.SettingsAdapter
import settings.ui.SettingsItemModel
import java.io.Serializable

class SettingsFragment : AbsListFragment<SettingsPresenter, AccountsView, DetailsModel, SettingsItemModel>(null), AccountsView, SelectableItem, Titled, ExpandableList, HasDisplayMode, NavigableScreen, MenuHandler, AlertDialogFragment.Listener<Enum<SettingsFragment.DialogId>>, AccountView.SignOutVisibilityListener {

    /**
     * Returned through selectedPosition; nothing in this class assigns it, so it keeps its initial
     * 0.
     */
    private var pageIndex: Int = 0
    /**
     * Exposed as itemCount; nothing in this class assigns it.
     */
    private var bottomInset: Int = 0
    /**
     * Exposed as isCollapsible.
     */
    private var refreshable: Boolean = false
    /**
     * Returned by isRestoreEnabled; onViewCreated can only turn it off, by also requiring a saved
     * state.
     */
    private var restoreEnabled: Boolean = false
    /**
     * Page 0 is shown by showProgress; page 1 is shown whenever the account view is updated or
     * shows loading, refresh or error state.
     */
    private lateinit var viewAnimator: ViewAnimator
    private lateinit var accountView: AccountView
    private lateinit var buttonSignIn: View
    private lateinit var buttonRegister: View
    /**
     * Both interactors are filled by App.component.inject in init; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var batteryOptimizationInteractor: BatteryOptimizationInteractor
    lateinit var permAutoResetAppHibernationInteractor: AppHibernationInteractor

    /**
     * Kept from createMenu so setLoading can reach the sign-out item; while null, setLoading does
     * nothing.
     */
    private var menu: Menu? = null
    /**
     * The single pending hibernation check started by onActivityResult, held so that a newer
     * result or onDestroy can cancel it.
     */
    private var hibernationCheckJob: Job? = null
    /**
     * Resolved on the first read of title, so it needs the fragment to be attached to a context by
     * then.
     */
    private val titleLazy: String by lazy {
        this.getString(R.string.fragment_settings_title)
    }
    private val defaultMode: ExpandMode = ExpandMode.EXPAND
    private val fullWidth: Boolean = true
    /**
     * Backs isExpanded and is overwritten by setAllExpanded.
     */
    private var interactive: Boolean = true
    private val listStyle: ListLayoutMode = ListLayoutMode.REGULAR

    /**
     * Injection runs at construction, before any lifecycle callback, so the interactors are set by
     * the time views, dialogs or results use them.
     */
    init {
        App.component.inject(this)
    }

    /**
     * Both fades last 500 ms, so a page switch is a cross-fade of equal length; this must run
     * after viewAnimator has been looked up.
     */
    private fun setupAnimations() {
        val inAnim = AlphaAnimation(0.0f, 1.0f)            // fade in/out
        inAnim.duration = 500
        val outAnim = AlphaAnimation(1.0f, 0.0f)           // fade in/out
        outAnim.duration = 500

        viewAnimator.inAnimation = inAnim
        viewAnimator.outAnimation = outAnim
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are looked up first because the listeners, adapter and presenter restore below all
        // depend on them.
        viewAnimator = view.findViewById(R.id.view_animator)
        accountView = view.findViewById(R.id.account_view)

        // Help asks the presenter to refresh the account. A destination click logs the same
        // analytics event as the sign-out menu item and starts sign-out for that destination.
        accountView.setClickListener(object : AccountView.ClickListener {
            override fun onHelpClicked() {
                presenter.onAccountRefresh()
            }

            override fun onDestinationClicked(destinationId: String) {
                App.analytics.logEvent("tab_settings_sign_out")
                presenter.onSignOutClick(destinationId)
            }
        })
        // Lets AccountView report sign-out button visibility changes to
        // onSignOutVisibilityChanged.
        accountView.signOutButtonVisibilityChangedListener = this

        buttonSignIn = view.findViewById(R.id.button_sign_in)
        buttonRegister = view.findViewById(R.id.button_register)

        buttonSignIn.setOnClickListener { view -> onSignInClicked(view) }
        buttonRegister.setOnClickListener { view -> onRegisterClicked(view) }

        val layoutManager = LinearLayoutManager(requireContext())
        setLayoutManager(layoutManager)

        // Plain clicks and checkbox clicks are forwarded to the presenter with the tapped item;
        // any other click type is ignored.
        adapter = (SettingsAdapter(requireContext()) { clickType: ItemClickType, settingsItem: SettingsItemModel ->
            when (clickType) {
                ItemClickType.CLICK -> presenter.onClick(settingsItem)
                ItemClickType.CHECK_CLICK -> presenter.onCheckClick(settingsItem)
                else -> {}
            }
        })
        // The footer starts empty; reloadItems and showAccounts pass whatever adapter.footer holds
        // at that moment.
        adapter.footer = null
        val contentView = recyclerView
        contentView.setAdapter(adapter)
        // The list does not take part in nested scrolling with its parents.
        contentView.setNestedScrollingEnabled(false)
        contentView.setItemAnimator(DefaultItemAnimator())

        setupAnimations()
        // For example, if it was true and the screen is created fresh (savedInstanceState null),
        // it becomes false.
        restoreEnabled = restoreEnabled && (savedInstanceState != null)
        // Runs last, after every view and the adapter are set, so view callbacks made during
        // restore find them initialised.
        presenter.restoreState(savedInstanceState)
    }

    private fun onSignInClicked(view: View) {
        presenter.onSignInClick()
    }

    private fun onRegisterClicked(view: View) {
        presenter.onRegisterClick()
    }

    /**
     * ViewAnimator replays the in-animation even when the same child is set again, so the check
     * keeps repeated presenter callbacks from restarting the fade.
     */
    private fun showPage(page: Int) {
        if (viewAnimator.displayedChild != page) {
            viewAnimator.displayedChild = page
        }
    }

    override val title: String
        get() = titleLazy

    override val isSelectable: Boolean
        get() = true

    override val isSelectable2: Boolean
        get() = isSelectable

    override fun initPresenter() {
        // The presenter is looked up under the fixed key "SettingsPresenter", so a recreated
        // fragment reuses the existing one; a new one is attached only when none is found.
        var settingsPresenter = presentersHolder.findScreen("SettingsPresenter") as SettingsPresenter?
        if (settingsPresenter == null) {
            settingsPresenter = SettingsPresenter()
            presentersHolder.attachScreen(settingsPresenter)
        }
        // The scenario is set on every call, even for a reused presenter, because it is built from
        // this fragment's context and navigation.
        settingsPresenter.setScenario(navigation.getScenario(SettingsScenario::class.java, requireContext(), fragmentNavigation))
        presenter = settingsPresenter
    }

    override fun onActivated(fromStateChange: Boolean) {
        super.onActivated(fromStateChange)
        onPageVisibilityChanged(true)
    }

    override fun onDeactivated(fromStateChange: Boolean) {
        super.onDeactivated(fromStateChange)
        onPageVisibilityChanged(false)
    }

    /**
     * Shared by activation and deactivation. Only activation asks the presenter for fresh data,
     * but both rebind every visible row; hasAdapter guards calls made before onViewCreated sets
     * the adapter.
     */
    private fun onPageVisibilityChanged(visible: Boolean) {
        if (visible) {
            presenter.actualizeData()
        }
        if (hasAdapter()) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun finishScreen() {
        // The positive answer to this dialog is handled in onAlertDialogEvent and leads to the
        // system battery request.
        batteryOptimizationInteractor.showDialog(fragmentNavigation, DialogId.SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_DIALOG)
    }

    /**
     * Reloads the settings and restores the default item animator, which showDialog removes.
     */
    override fun navigateBack() {
        reloadSettings()
        recyclerView.setItemAnimator(DefaultItemAnimator())
    }

    /**
     * Reloads the items with the item animator removed, so the reload appears without row
     * animations until navigateBack restores it.
     */
    override fun showDialog() {
        reloadItems()
        recyclerView.setItemAnimator(null)
    }

    /**
     * Shown by onActivityResult when the first battery optimization request came back cancelled.
     */
    private fun showBatterySecondaryDialog() {
        val params = DialogParams(DialogId.SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_SECONDARY_DIALOG)
        val dialogFragment = BatteryOptimizationDialogFragment.newInstance(params)
        fragmentNavigation.show(dialogFragment)
    }

    override fun isFullWidth(): Boolean {
        return fullWidth
    }

    /**
     * The sign-out action's visibility follows the flag directly: true shows it, false hides it.
     */
    override fun setLoading(loading: Boolean) {
        val item: MenuItem? = menu?.findItem(R.id.action_sign_out)
        item?.isVisible = loading
    }

    override fun showEmptyState() {
        showMessage(getString(R.string.settings_on_passwords_removed_message))
    }

    override val selectedPosition: Int
        get() = pageIndex

    override fun showError(t: Exception) {
        // The exception's details are not used; a fixed server-error text is shown.
        showErrorMessage(getString(R.string.settings_some_server_error))
    }

    override val isExpanded: Boolean
        get() = interactive

    override val expandMode: ExpandMode
        get() = defaultMode

    override fun setAllExpanded(expand: Boolean) {
        interactive = expand
    }

    override val itemCount: Int
        get() = bottomInset

    override val isCollapsible: Boolean
        get() = refreshable

    override fun hideProgress() {
        // The positive answer opens the exclusion settings, whose outcome returns through
        // onActivityResult.
        permAutoResetAppHibernationInteractor.showInfoDialog(fragmentNavigation, DialogId.SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_DIALOG)
    }

    /**
     * Switches to page 0 and asks the presenter again whether the sign-out button should show.
     */
    override fun showProgress() {
        showPage(0)
        onSignOutVisibilityChanged()
    }

    override fun loadData(refresh: Boolean) {
        Logger.debugFormat("updateList:%s", refresh)
        // The swipe spinner is stopped at once; the presenter then updates account info with the
        // given refresh flag and false as the second argument.
        swipeRefreshLayout.setRefreshing(false)
        presenter.updateAccountInfo(refresh, false)
    }

    override fun isRestoreEnabled(): Boolean {
        return restoreEnabled
    }

    /**
     * Page 1 is shown in both cases. With refreshing true, the name and quotas are blanked first,
     * and the quota state is redrawn either way.
     */
    override fun setRefreshing(refreshing: Boolean) {
        showPage(1)
        if (refreshing) {
            accountView.setAccountName("")
            accountView.setQuotas(emptyList())
        }
        accountView.refreshQuotaState()
    }

    override fun showAccountProgress() {
        showPage(1)
        accountView.showLoadingState()
    }

    /**
     * The given item is removed from the list. The cast assumes the adapter is the SettingsAdapter
     * set in onViewCreated.
     */
    override fun showAccount(settingsListItem: SettingsItemModel) {
        (adapter as SettingsAdapter).removeItem(settingsListItem)
    }

    override fun showAccounts(settingsListItems: List<SettingsItemModel>) {
        addItems(settingsListItems, adapter.footer)
    }

    /**
     * Replaces the whole list content, appending the current footer after the items.
     */
    override fun showAccountChanges(added: List<SettingsItemModel>,  removed: List<SettingsItemModel>) {
        // Both lists are applied in one batch, so the adapter dispatches a single combined change.
        // Removals run before additions, so an item present in both lists ends up shown.
        adapter.differ.beginBatchedUpdates()
        removed.forEach { settingsListItem -> (adapter as SettingsAdapter).removeItem(settingsListItem) }
        added.forEach { settingsListItem -> adapter.addItem(settingsListItem) }
        adapter.differ.endBatchedUpdates()
    }

    override fun acceptsDialog(dialogId: Enum<*>): Boolean {
        // Only constants of this fragment's DialogId enum are accepted, so alert events tagged
        // with another screen's ids are not routed here.
        return DialogId.values().contains(dialogId)
    }

    fun reloadItems() {
        showLoading(adapter.footer)
    }

    fun reloadSettings() {
        // Finishes the base list load, then refreshes the screen title.
        baseFinishGet()
        titleHolder.updateTitle()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            // Only a cancelled result leads to the secondary dialog; any other result code is
            // ignored.
            REQUEST_CODE_BATTERY_OPTIMIZATION -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    showBatterySecondaryDialog()
                }
            }

            REQUEST_CODE_PERM_AUTO_RESET_APP_HIBERNATION -> {
                // A previous check still running is cancelled, so only the latest return from the
                // settings screen acts.
                hibernationCheckJob?.cancel()
                // The scope is created per call and not bound to the fragment lifecycle, which is
                // why the job is stored and cancelled in onDestroy. The Main dispatcher keeps
                // presenter and dialog calls on the UI thread.
                hibernationCheckJob = CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
                    // The result code is not used; the exclusion state is queried directly. If the
                    // app is excluded, backup is enabled, otherwise the secondary request dialog
                    // is shown.
                    if (permAutoResetAppHibernationInteractor.isAppExcludedFromPermAutoResetOrAppHibernation()) {
                        presenter.onEnableBackupAndSync()
                    } else {
                        permAutoResetAppHibernationInteractor.showRequestDialog(fragmentNavigation, DialogId.SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_SECONDARY_DIALOG)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so the check cannot call the presenter or show a dialog
        // for a destroyed fragment.
        hibernationCheckJob?.cancel()
        hibernationCheckJob = null
        super.onDestroy()
    }

    override fun selectAccount(settingsListItem: SettingsItemModel) {
        // Adds the given item to the list through the adapter.
        adapter.addItem(settingsListItem)
    }

    override val displayMode: ListLayoutMode
        get() = listStyle

    override fun showDetails(errorSnackBarParams: BackupInfoMessage) {
        // Switches to the account page and lets the account view render the backup message as an
        // error.
        showPage(1)
        accountView.showError(errorSnackBarParams)
    }

    override fun showSubtitle(destinationId: String) {
        // The destination id rides along as the dialog passenger and comes back in
        // onAlertDialogEvent. There, positive signs out that destination and neutral drops its
        // access token.
        val params = DialogParams(DialogId.SHOW_SIGN_OUT_DIALOG)
        params.setTitle(this.getString(R.string.dialog_sign_out_title))
        params.setMessage(this.getString(R.string.dialog_sign_out_message, this.getString(R.string.branded_cloud_name)))
        params.setPositiveText(this.getString(R.string.dialog_sign_out_button_positive_caption))
        params.setNegativeText(this.getString(R.string.dialog_sign_out_button_negative_caption))
        params.setCancelable(true)
        params.setPassenger(destinationId)
        val fragment = AlertDialogFragment.newInstance(params)
        this.fragmentNavigation.show(fragment)
    }

    override fun showTitle(destinationId: String) {
        // In onAlertDialogEvent, positive on this dialog starts sign-in and negative signs out the
        // destination carried as passenger.
        val params = DialogParams(DialogId.SHOW_UNAUTHORIZED_ERROR)
        params.setTitle(this.getString(R.string.dialog_signed_out_title))
        params.setMessage(this.getString(R.string.dialog_signed_out_message, this.getString(R.string.branded_account_name)))
        params.setPositiveText(this.getString(R.string.dialog_signed_out_button_positive_caption))
        params.setNegativeText(this.getString(R.string.dialog_signed_out_button_negative_caption))
        params.setCancelable(true)
        params.setPassenger(destinationId)
        val dialogFragment = AlertDialogFragment.newInstance(params)
        this.fragmentNavigation.show(dialogFragment)
    }

    override fun onSignOutVisibilityChanged() {
        // Uses the destination id last stored by updateAccountView.
        presenter.requestChangeSignOutButtonVisibility(accountView.destinationId)
    }

    override fun setAccountEnabled(currentServer: String, checked: Boolean) {
        // Pre-fills the dialog with the current server text and checkbox state. On positive, the
        // entered values come back as a Pair under SHOW_CHANGE_SERVER_DIALOG.
        val serverId = ChangeServerDialogFragment.newInstance(DialogId.SHOW_CHANGE_SERVER_DIALOG) { params: ChangeServerDialogFragment.DialogParams ->
            params.setText(currentServer)
            params.setCheckboxState(checked)
            params
        }
        this.fragmentNavigation.show(serverId)
    }

    /**
     * The menu may be created before onViewCreated assigns accountView; reading an unassigned
     * lateinit would throw, so the visibility request is skipped until then.
     */
    override fun createMenu(menu: Menu, inflater: MenuInflater): Boolean {
        inflater.inflate(getMenuRes(), menu)
        this.menu = menu
        if (this::accountView.isInitialized) {
            onSignOutVisibilityChanged()
        }
        return true
    }

    override fun prepareMenu(menu: Menu): Boolean {
        // Every menu icon is tinted with the theme's action bar tint colour, falling back to black
        // when the attribute cannot be resolved; items without icons are skipped.
        val color: Int = ViewUtils.getThemeColor(requireContext(), R.attr.themedActionBarIconTintColor, Color.BLACK)
        var i1 = 0
        val size = menu.size()
        while (i1 < size) {
            val item: MenuItem? = menu.getItem(i1)
            if (item != null) {
                val icon: Drawable? = item.icon
                if (icon != null) {
                    icon.setTint(color)
                }
            }
            ++i1
        }
        return true
    }

    override fun showAccountDisabledDialog(destinationId: String) {
        // In onAlertDialogEvent, positive opens the destination carried as passenger and negative
        // signs it out.
        val params = DialogParams(DialogId.SHOW_ACCOUNT_DISABLED_ERROR)
        params.setTitle(this.getString(R.string.dialog_account_blocked_title))
        params.setMessage(this.getString(R.string.dialog_account_blocked_message))
        params.setPositiveText(this.getString(R.string.dialog_account_blocked_button_positive_caption))
        params.setNegativeText(this.getString(R.string.dialog_account_blocked_button_negative_caption))
        params.setCancelable(true)
        params.setPassenger(destinationId)
        val fragment = AlertDialogFragment.newInstance(params)
        this.fragmentNavigation.show(fragment)
    }

    /**
     * The stored destinationId is what the sign-out menu action and onSignOutVisibilityChanged
     * later pass to the presenter.
     */
    private fun updateAccountView(destinationId: String, accountName: String?) {
        accountView.destinationId = destinationId
        accountView.setAccountName(accountName)
    }

    override fun showConfirmation(accountName: String?, destinationId: String) {
        // The update is queued on the account view's message queue, so it runs on the UI thread
        // after work already posted to that view.
        accountView.post { this.updateAccountView(destinationId, accountName) }
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // Only the sign-out action is consumed; false for any other item lets other handlers
        // process it.
        var result: Boolean = false
        if (item.itemId == R.id.action_sign_out) {
            App.analytics.logEvent("tab_settings_sign_out")
            presenter.onSignOutClick(accountView.destinationId)
            result = true
        }

        return result
    }

    override fun onAlertDialogEvent(dialogId: Enum<DialogId>, dialog: DialogInterface, which: ButtonType, data: Any?, passenger: Serializable?) {
        // Routes by identity on the enum constant. Most button types not listed for a dialog are
        // ignored silently; only the hibernation secondary dialog logs them.
        Logger.debug("onAlertDialogEvent dialogId=" + dialogId + ", which=" + which)
        if ((dialogId === DialogId.REQUEST_CLEAR_PASSWORDS)) {
            when (which) {
                ButtonType.BUTTON_POSITIVE -> {
                    presenter.doClearPasswords()
                }

                else -> {}
            }
        } else if ((dialogId === DialogId.SHOW_SIGN_OUT_DIALOG)) {
            when (which) {
                ButtonType.BUTTON_POSITIVE -> {
                    // The passenger is cast back to the destination id String set when the dialog
                    // was built.
                    presenter.doSignOut(passenger as String)
                }

                ButtonType.BUTTON_NEUTRAL -> {
                    presenter.dropAccessToken(passenger as String)
                }

                else -> {}
            }
        } else if ((dialogId === DialogId.SHOW_UNAUTHORIZED_ERROR)) {
            when (which) {
                ButtonType.BUTTON_POSITIVE -> {
                    presenter.onSignInClick()
                }

                ButtonType.BUTTON_NEGATIVE -> {
                    presenter.doSignOut(passenger as String)
                }

                else -> {}
            }
        } else if ((dialogId === DialogId.SHOW_ACCOUNT_DISABLED_ERROR)) {
            when (which) {
                ButtonType.BUTTON_POSITIVE -> {
                    presenter.openDestination(passenger as String)
                }

                ButtonType.BUTTON_NEGATIVE -> {
                    presenter.doSignOut(passenger as String)
                }

                else -> {}
            }
        } else if ((dialogId === DialogId.SHOW_CHANGE_SERVER_DIALOG)) {
            when (which) {
                ButtonType.BUTTON_POSITIVE -> {
                    // The change-server dialog returns its text and checkbox as a Pair. A null
                    // text becomes an empty string, so (null, true) calls changeServer("", true).
                    val params: Pair<CharSequence?, Boolean> = data as Pair<CharSequence?, Boolean>
                    val checked: Boolean = params.second
                    presenter.changeServer(params.first?.toString() ?: "", checked)
                }

                else -> {}
            }
        } else if (dialogId === DialogId.SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_DIALOG) {
            when (which) {
                ButtonType.BUTTON_POSITIVE -> {
                    // This request code makes a cancelled system answer lead to the secondary
                    // dialog in onActivityResult.
                    batteryOptimizationInteractor.requestIgnoreBatteryOptimization(this, REQUEST_CODE_BATTERY_OPTIMIZATION)
                }

                else -> {}
            }
        } else if (dialogId === DialogId.SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_SECONDARY_DIALOG) {
            when (which) {
                ButtonType.BUTTON_POSITIVE -> {
                    batteryOptimizationInteractor.requestIgnoreBatteryOptimization(this, REQUEST_CODE_BATTERY_OPTIMIZATION_SECONDARY)
                }

                else -> {}
            }
        } else if (dialogId === DialogId.SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_DIALOG) {
            when (which) {
                ButtonType.BUTTON_POSITIVE -> {
                    // Both hibernation dialogs use the same request code, so every return from the
                    // exclusion settings runs the re-check in onActivityResult.
                    permAutoResetAppHibernationInteractor.openExclusionSettings(this, REQUEST_CODE_PERM_AUTO_RESET_APP_HIBERNATION)
                }

                else -> {}
            }
        } else if (dialogId === DialogId.SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_SECONDARY_DIALOG) {
            when (which) {
                ButtonType.BUTTON_POSITIVE -> {
                    permAutoResetAppHibernationInteractor.openExclusionSettings(this, REQUEST_CODE_PERM_AUTO_RESET_APP_HIBERNATION)
                }

                ButtonType.BUTTON_NEGATIVE -> {
                    // Declining the second request turns continuous backup off.
                    presenter.disableContinuousBackup()
                }

                else -> {
                    Logger.warn("Unhandled button event: [$which]")
                }
            }
        }
    }

    /**
     * Tags passed into DialogParams and matched in onAlertDialogEvent and acceptsDialog; the enum
     * type also lets acceptsDialog recognise this screen's dialogs.
     */
    enum class DialogId {
        REQUEST_CLEAR_PASSWORDS, SHOW_SIGN_OUT_DIALOG, SHOW_UNAUTHORIZED_ERROR, SHOW_ACCOUNT_DISABLED_ERROR, SHOW_CHANGE_SERVER_DIALOG, SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_DIALOG, SHOW_EXEMPT_FROM_BATTERY_OPTIMIZATION_SECONDARY_DIALOG, SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_DIALOG, SHOW_EXEMPT_FROM_PERM_AUTO_RESET_APP_HIBERNATION_SECONDARY_DIALOG
    }

    fun getMenuRes(): Int {
        // The menu resource inflated by createMenu.
        return R.menu.fragment_settings_menu
    }

    override fun clearAccounts() {
        val params = DialogParams(DialogId.REQUEST_CLEAR_PASSWORDS)
        params.setTitle(this.getString(R.string.dialog_clear_password_title))
        params.setMessage(this.getString(R.string.dialog_clear_password_message))
        params.setPositiveText(this.getString(R.string.dialog_clear_button_positive_caption))
        params.setNegativeText(this.getString(R.string.dialog_clear_button_negative_caption))
        params.setCancelable(true)
        val dialog = AlertDialogFragment.newInstance(params)
        this.fragmentNavigation.show(dialog)
    }

    override fun showAccountViews(quotas: List<Quota>) {
        accountView.setQuotas(quotas)
    }

    companion object {
        fun newInstance(): SettingsFragment {
            val fragment: SettingsFragment = SettingsFragment()
            // Gives the fragment a non-null, empty arguments Bundle.
            fragment.arguments = Bundle()
            return fragment
        }

        /**
         * Distinct request codes let onActivityResult tell which system screen returned.
         */
        private const val REQUEST_CODE_BATTERY_OPTIMIZATION: Int = 838
        private const val REQUEST_CODE_BATTERY_OPTIMIZATION_SECONDARY: Int = 839
        private const val REQUEST_CODE_PERM_AUTO_RESET_APP_HIBERNATION: Int = 840
    }
}
