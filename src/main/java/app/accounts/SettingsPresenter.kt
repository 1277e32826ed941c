/*
 * Drives the settings screen: it builds the list of settings rows, loads account info and quotas
 * for the first cloud destination, and runs sign-in, registration, sign-out, token drop and
 * password clearing. Each long task is an Rx chain that runs on an IO or destination scheduler,
 * delivers on the main thread, pushes results into viewState and uses the scenario for navigation.
 * Every chain is registered under a tag from the companion object. Several entry points check that
 * tag first and ignore a repeat call while it is held, and the chain clears the tag when it ends.
 * refreshSettings starts a batch of three parts that batchUpdateCounter counts down, and createdAt
 * records the time of the last good account load for actualizeData to compare.
 */
package app.accounts

import android.os.Bundle
import app.backup.model2.AppConfig
import app.backup.model2.logCompletableAction
import app.backup.model2.toErrorInfo
import app.backup3.ContinuousBackupToggle
import app.backup.works.BackupSetting
import app.archive.ErrorType
import app.archive2.DestinationDiscovery
import app.backups.flow.SettingsScenario
import battery.BatteryOptimizationInteractor
import app.di.Destination
import app.login.LoginScreen
import app.model.AccountInfo
import app.model.Quota
import app.restore.TaggedBaseView
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.NoDiFoundException
import com.ralrorel.mobile.ui2.widget.AccountView
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import permissions.hibernation.PermAutoResetAppHibernationInteractor as AppHibernationInteractor
import settings.ui.MenuOption
import settings.ui.SettingsItemModel
import logging.Logger2
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject

class SettingsPresenter : TaggedBaseView<AccountsView, SettingsScenario>() {

    /**
     * Queried in onBackupOnPowerOnly to decide whether the battery dialog is shown after the
     * charge-only switch is turned off.
     */
    @Inject
    lateinit var batteryOptimizationInteractor: BatteryOptimizationInteractor

    /**
     * Decides in onChangeContinuousBackup whether turning continuous backup on is held back.
     */
    @Inject
    lateinit var permAutoResetAppHibernationInteractor: AppHibernationInteractor

    /**
     * Receives every enable or disable from applyContinuousBackup.
     */
    @Inject
    lateinit var continuosBackupInteractor: ContinuousBackupToggle

    // Number of batch update parts still pending; the loading state ends when it reaches zero
    private var batchUpdateCounter: Int? = null
    /**
     * Job plus the IO dispatcher, shared by coroutineScope. destroyView cancels this Job when not
     * in full mode, and coroutines launched in coroutineScope after that are cancelled at once.
     */
    private val coroutineContext = Job() + Dispatchers.IO
    private val coroutineScope = CoroutineScope(coroutineContext)

    /**
     * Injection runs during construction, so the lateinit interactors above are set before any
     * other method of this presenter is called.
     */
    init {
        screenName = "SettingsPresenter"
        App.component().inject(this)
    }

    /**
     * A non-full destroy disposes the user-started tasks and cancels the coroutine Job. The two
     * watch tags are cleared on every destroy, full mode or not, before the base class runs its
     * own teardown.
     */
    override fun destroyView(isNotifyDestroyFullMode: Boolean) {
        if (!isNotifyDestroyFullMode) {
            clearTag(SIGN_OUT_TAG)
            clearTag(CLEAR_PASSWORDS_TAG)
            clearTag(SIGN_IN_TAG)
            clearTag(REGISTER_TAG)
            clearTag(UPDATE_ACCOUNT_INFO_TAG)
            clearTag(ACCOUNT_REFRESH_TAG)

            coroutineContext.cancel()
        }

        clearTag(WATCH_DESTINATIONS_TAG)
        clearTag(UPDATE_PASSWORDS_TAG)
        super.destroyView(isNotifyDestroyFullMode)
    }

    /**
     * Counts down one finished batch part. A null counter means no batch is running, so stray
     * emissions from still-live watchers do nothing. With the counter at 1, the call sets it to 0,
     * resets it to null and calls navigateBack exactly once.
     */
    private fun decrementBatchCounter() {
        val counter = batchUpdateCounter ?: return
        batchUpdateCounter = counter - 1
        if (batchUpdateCounter == 0) {
            batchUpdateCounter = null
            viewState.navigateBack()
        }
    }

    /**
     * Delegates straight to the scenario; no tag guard applies here.
     */
    fun openDestination(destinationId: String) {
        scenario.showContactProvider(destinationId)
    }

    /**
     * Guarded by CLEAR_PASSWORDS_TAG. doOnComplete clears the tag before the success consumer
     * runs, so onClearPasswordsDone already sees no active clear; a failure goes to showError.
     */
    fun doClearPasswords() {
        if (hasTag(CLEAR_PASSWORDS_TAG)) {
            Logger2.warn("Ignore 'doClearPasswords' process because has active one")
            return
        }

        Logger2.info("doClearPasswords")
        val subscribe = settingsInteractor.clearAllArchivesPasswords()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { clearTag(CLEAR_PASSWORDS_TAG) }
            .logCompletableAction("clearing passwords")
            .subscribe({ onClearPasswordsDone() }, { e -> viewState.showError(e) })
        addDisposable(CLEAR_PASSWORDS_TAG, subscribe)
    }

    /**
     * Shows the empty state and rewatches the active-destination count so the CLEAR_PASSWORDS row
     * reflects the cleared passwords.
     */
    private fun onClearPasswordsDone() {
        viewState.showEmptyState()
        watchClearPasswords()
    }

    /**
     * Account info is reloaded before the batch starts. force is passed to both calls, while the
     * refresh indicator is not forced on here (forceShow is false).
     */
    fun refreshSettings(force: Boolean) {
        updateAccountInfo(force, false)
        startBatchUpdate(force)
        clearTransientTags()
    }

    /**
     * setRefreshing(false) runs even when the call is then ignored. On completion, onSignOutDone
     * runs from doOnComplete before the debug message, and errors go to showError.
     */
    fun doSignOut(destinationId: String) {
        viewState.setRefreshing(false)
        if (hasTag(SIGN_OUT_TAG)) {
            Logger2.warn("Ignore 'doSignOut' process because has active one")
            return
        }
        Logger2.info("doSignOut. destinationId=$destinationId")
        val subscribe = getSignOutCompletable(destinationId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { onSignOutDone() }
            .logCompletableAction("signing out from $destinationId")
            .subscribe({ Logger2.debug("Signed Out") }, { e -> viewState.showError(e) })
        addDisposable(SIGN_OUT_TAG, subscribe)
    }

    /**
     * doFinally clears CLEAR_TOKEN_TAG on success, error or disposal. Errors are only logged and
     * never shown.
     */
    fun dropAccessToken(destinationId: String) {
        if (hasTag(CLEAR_TOKEN_TAG)) {
            Logger2.warn("Ignore 'dropAccessToken' process because has active one")
            return
        }
        Logger2.info("dropAccessToken. destinationId=$destinationId")
        val subscribe = Single.fromCallable { dropAccessTokenAction(destinationId) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { clearTag(CLEAR_TOKEN_TAG) }
            .subscribe({ Logger2.debug("Access token was cleared") }, { e -> Logger2.exception(e) })
        addDisposable(CLEAR_TOKEN_TAG, subscribe)
    }

    /**
     * Runs on the IO scheduler inside fromCallable, so an exception from the lookup or from
     * invalidateToken becomes the Single's error.
     */
    private fun dropAccessTokenAction(destinationId: String) {
        destinationManager.getDestinationById(destinationId).credentials.invalidateToken()
    }

    /**
     * Releases the sign-out guard first, then forces an account reload with the refresh indicator
     * shown and rewatches the password count.
     */
    private fun onSignOutDone() {
        clearTag(SIGN_OUT_TAG)
        updateAccountInfo(true, true)
        watchClearPasswords()
    }

    /**
     * Stops the refresh indicator when a sign-out is still in progress.
     */
    private fun clearTransientTags() {
        if (hasTag(SIGN_OUT_TAG)) {
            viewState.setRefreshing(false)
        }
        hasTag(CLEAR_PASSWORDS_TAG)
        hasTag(SIGN_IN_TAG)
        hasTag(REGISTER_TAG)
    }

    /**
     * Sets up a batch of three parts. rebuildSettingsList counts one synchronously, and one result
     * each from watchDestinations and watchClearPasswords counts the others. Example: 3 becomes 2
     * after the list is built, 1 after the first watched result, and 0 (then null, with
     * navigateBack) after the second.
     */
    private fun startBatchUpdate(force: Boolean) {
        // A batch that is still pending is restarted from the full count.
        if (batchUpdateCounter != null) {
            Logger2.warn("Restart batch update process")
        }
        viewState.showDialog()
        batchUpdateCounter = 3
        watchDestinations()
        watchClearPasswords()
        rebuildSettingsList()
    }

    /**
     * Assembles the static rows in display order: internet type; continuous backup; the
     * short-interval debug row only when isRoaming is true; the two backup rows only when sync is
     * not active; then notifications, feedback and about. Example: isSyncAllowed true and isPaused
     * false leave out the power and battery rows. Destination and clear-password rows are not
     * built here; the watchers send them separately.
     */
    private fun rebuildSettingsList() {
        val items = LinkedList<SettingsItemModel>()
        var model = SettingsItemModel(MenuOption.INTERNET_TYPE)
        model.hasSwitch = true
        model.isChecked = settingsInteractor.isWifiOnly
        model.titleResId = R.string.settings_item_internet_type_title
        model.subtitleResId = R.string.settings_item_internet_type_subtitle
        model.startIconResId = R.drawable.ic_wifi_24px
        items.add(model)

        model = SettingsItemModel(MenuOption.CONTINUOUS_BACKUP)
        model.hasSwitch = true
        model.isChecked = settingsInteractor.isPaused
        model.titleResId = R.string.settings_item_continuous_backup_title
        model.subtitleResId = R.string.settings_item_continuous_backup_subtitle
        model.startIconResId = R.drawable.ic_continuous_24px
        items.add(model)

        if (settingsInteractor.isRoaming) {
            model = SettingsItemModel(MenuOption.DEBUG_CONTINUOUS_BACKUP_SHORT_INTERVALS)
            model.hasSwitch = true
            model.titleResId = R.string.debug_short_intervals
            model.subtitleResId = R.string.debug_short_intervals
            model.startIconResId = R.drawable.ic_continuous_24px
            items.add(model)
        }

        // asCloudSettingsList returns the list unchanged, so this branch adds no rows.
        if (settingsInteractor.isSyncAllowed && !settingsInteractor.isPaused) {
            items.asCloudSettingsList()
        } else {
            items.buildBackupItems()
        }

        model = SettingsItemModel(MenuOption.NOTIFICATIONS)
        model.titleResId = R.string.settings_item_notifications_title
        model.subtitleResId = R.string.settings_item_notifications_subtitle
        model.startIconResId = R.drawable.ic_bell_24px
        items.add(model)

        model = SettingsItemModel(MenuOption.SEND_FEEDBACK)
        model.visible = true
        model.titleResId = R.string.settings_item_send_feedback
        model.startIconResId = R.drawable.ic_feedback_24px
        items.add(model)

        model = SettingsItemModel(MenuOption.ABOUT)
        model.titleResId = R.string.settings_item_about_title
        model.startIconResId = R.drawable.ic_info_ouline_24px
        items.add(model)
        viewState.showAccounts(items)
        // The finished list counts as one batch part.
        decrementBatchCounter()
    }

    /**
     * Watches destinations filtered by shouldMigrate(true) and turns each emitted list into the
     * DESTINATIONS row. Example: two matching destinations give counter 2 with title, subtitle and
     * icon via selectAccount, while none gives a bare row via showAccount. Every emission
     * decrements the batch counter, which only matters while a batch is pending.
     */
    private fun watchDestinations() {
        clearTag(WATCH_DESTINATIONS_TAG)
        val subscribe = destinationManager.observeDestinations()
            .map { list -> list.filter { it.shouldMigrate(true) } }
            .subscribeOn(destinationManager.scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { clearTag(WATCH_DESTINATIONS_TAG) }
            .subscribe(
                { destinations ->
                    val destinationsCount = destinations.size
                    val item = SettingsItemModel(MenuOption.DESTINATIONS)
                    if (destinationsCount > 0) {
                        item.counter = destinationsCount
                        item.counterVisible = true
                        item.titleResId = R.string.settings_item_destination_title
                        item.subtitleResId = R.string.settings_item_destination_subtitle
                        item.startIconResId = R.drawable.ic_links_24px
                        viewState.selectAccount(item)
                    } else {
                        viewState.showAccount(item)
                    }
                    decrementBatchCounter()
                },
                { e -> viewState.showError(e) }
            )
        addDisposable(WATCH_DESTINATIONS_TAG, subscribe)
    }

    /**
     * Follows the same pattern for the active-destination count. A positive count gives a visible,
     * attention-marked CLEAR_PASSWORDS row with that counter and no start icon; zero gives a bare
     * row. This is called again after passwords are cleared, after sign-out and from
     * actualizeData.
     */
    private fun watchClearPasswords() {
        clearTag(UPDATE_PASSWORDS_TAG)
        val subscribe = settingsInteractor.countActiveDestinations
            .subscribeOn(destinationManager.scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { clearTag(UPDATE_PASSWORDS_TAG) }
            .subscribe(
                { count ->
                    val item = SettingsItemModel(MenuOption.CLEAR_PASSWORDS)
                    if (count > 0) {
                        item.visible = true
                        item.attention = true
                        item.counter = count
                        item.counterVisible = true
                        item.titleResId = R.string.settings_item_clear_passwords_title
                        item.subtitleResId = R.string.settings_item_clear_passwords_subtitle
                        item.startIconResId = 0
                        viewState.selectAccount(item)
                    } else {
                        viewState.showAccount(item)
                    }
                    decrementBatchCounter()
                },
                { e -> viewState.showError(e) }
            )
        addDisposable(UPDATE_PASSWORDS_TAG, subscribe)
    }

    /**
     * Maps the throwable through toErrorInfo. Unauthorized and blocked accounts clear the quota
     * views, then show a title or the disabled-account dialog for this destination id; every other
     * error goes to showError.
     */
    private fun handleAccountError(destination: Destination, e: Throwable) {
        val errorInfo = toErrorInfo(null, e)
        if (ErrorType.UNAUTHORIZED == errorInfo.backupInfoError) {
            destination.backupPlan
            viewState.showAccountViews(emptyList())
            viewState.showTitle(destination.id)
        } else if (ErrorType.ACCOUNT_BLOCKED == errorInfo.backupInfoError) {
            destination.backupPlan
            viewState.showAccountViews(emptyList())
            viewState.showAccountDisabledDialog(destination.id)
        } else if (e is HttpResponseException) {
            viewState.showError(e)
        } else {
            viewState.showError(e)
        }
    }

    private fun clearUpdateAccountInfoTag() {
        clearTag(UPDATE_ACCOUNT_INFO_TAG)
    }

    private fun clearSignInTag() {
        clearTag(SIGN_IN_TAG)
    }

    private fun clearRegisterTag() {
        clearTag(REGISTER_TAG)
    }

    /**
     * The first list passed is empty and the second holds the two backup rows; showItemsWithCloud
     * passes them the other way round.
     */
    private fun showItemsWithoutCloud() {
        viewState.showAccountChanges(
            LinkedList<SettingsItemModel>().asCloudSettingsList(),
            LinkedList<SettingsItemModel>().buildBackupItems()
        )
    }

    private fun showItemsWithCloud() {
        viewState.showAccountChanges(
            LinkedList<SettingsItemModel>().buildBackupItems(),
            LinkedList<SettingsItemModel>().asCloudSettingsList()
        )
    }

    /**
     * Appends the charge-only and low-battery rows to the receiver and returns it. Their checked
     * state is read from isNotificationsEnabled and isScheduledFlag, the same properties
     * processClick writes for these options, so a toggle shows up on the next rebuild.
     */
    private fun LinkedList<SettingsItemModel>.buildBackupItems(): LinkedList<SettingsItemModel> {
        var model = SettingsItemModel(MenuOption.BACKUP_ON_POWER_ONLY)
        model.hasSwitch = true
        model.isChecked = settingsInteractor.isNotificationsEnabled
        model.titleResId = R.string.settings_item_backup_on_power_only_title
        model.subtitleResId = R.string.settings_item_backup_on_power_only_subtitle
        model.startIconResId = R.drawable.ic_power_24px
        this.add(model)

        model = SettingsItemModel(MenuOption.BACKUP_NO_ON_LOW_BATTERY)
        model.hasSwitch = true
        model.isChecked = settingsInteractor.isScheduledFlag
        model.titleResId = R.string.settings_item_backup_no_on_low_battery_title
        model.subtitleResId = R.string.settings_item_backup_no_on_low_battery_subtitle
        model.startIconResId = R.drawable.ic_battery_24px
        this.add(model)
        return this
    }

    /**
     * Returns the receiver as it is, so calls to it add no rows.
     */
    private fun LinkedList<SettingsItemModel>.asCloudSettingsList(): LinkedList<SettingsItemModel> {
        return this
    }

    /**
     * Both click paths share processClick; only the log line differs, with this one adding the
     * checked state.
     */
    fun onCheckClick(settingsListItem: SettingsItemModel) {
        Logger2.info("onCheckClick:$settingsListItem(${settingsListItem.isChecked})")
        processClick(settingsListItem)
    }

    fun onClick(settingsListItem: SettingsItemModel) {
        Logger2.info("onClick:$settingsListItem")
        processClick(settingsListItem)
    }

    /**
     * Switch rows copy item.isChecked into the matching settingsInteractor property, log it and,
     * except for PASSCODE, notify the backup engine with the matching BackupSetting. Navigation
     * rows call the scenario, and options with no branch are ignored.
     */
    private fun processClick(item: SettingsItemModel) {
        when (item.settingsItem) {
            MenuOption.DESTINATIONS -> scenario.showLinkedDestinations(item.hint, item.tooltip ?: "")
            MenuOption.NOTIFICATIONS -> scenario.showNotificationsSettings()
            MenuOption.INTERNET_TYPE -> {
                settingsInteractor.isWifiOnly = item.isChecked
                logToggle(item)
                saveSettingAsync(BackupSetting.USE_WI_FI_ONLY)
            }
            MenuOption.CONTINUOUS_BACKUP -> {
                onChangeContinuousBackup(item)
                logToggle(item)
            }
            MenuOption.BACKUP_ON_POWER_ONLY -> {
                onBackupOnPowerOnly(item)
            }
            MenuOption.BACKUP_NO_ON_LOW_BATTERY -> {
                settingsInteractor.isScheduledFlag = item.isChecked
                logToggle(item)
                saveSettingAsync(BackupSetting.SAVE_POWER_MODE)
            }
            MenuOption.ABOUT -> scenario.openAbout()
            MenuOption.PASSCODE -> {
                settingsInteractor.isCompressed = item.isChecked
                logToggle(item)
            }
            MenuOption.CONTACT_PROVIDER -> scenario.showContactProvider(item.hint)
            MenuOption.CLEAR_PASSWORDS -> viewState.clearAccounts()
            MenuOption.CHANGE_SERVER -> viewState.setAccountEnabled(AppConfig.baseUrl, AppConfig.isEnabled)
            MenuOption.DEBUG_CONTINUOUS_BACKUP_SHORT_INTERVALS -> {
                val value = item.isChecked
                settingsInteractor.isRoaming = value
                logToggle(item)
                saveSettingAsync(BackupSetting.DEBUG_CONTINUOUS_BACKUP_SHORT_INTERVALS)
            }
            MenuOption.SEND_FEEDBACK -> scenario.showSettingsFeedback()
            MenuOption.ANALYZE_DATA -> {
                settingsInteractor.isAutoArchive = item.isChecked
                logToggle(item)
                saveSettingAsync(BackupSetting.ANALYZE_DATA)
            }
            else -> {}
        }
    }

    /**
     * Fire-and-forget: runs onSettingChanged on the IO scheduler and returns the Disposable.
     * Callers drop it, so destroyView does not dispose it.
     */
    private fun saveSettingAsync(s: BackupSetting) = Completable.fromAction { continuousBackupEngine.onSettingChanged(s) }
        .subscribeOn(Schedulers.io())
        .subscribe()

    private fun logToggle(item: SettingsItemModel) {
        Logger2.debug("Toggled ${item.settingsItem}: ${item.isChecked}")
    }

    /**
     * Turns continuous backup on without the hibernation check in onChangeContinuousBackup, then
     * runs a forced refresh.
     */
    fun onEnableBackupAndSync() {
        applyContinuousBackup(true)
        refreshSettings(true)
    }

    /**
     * Unchecking disables continuous backup at once, with no dialog check.
     */
    private fun onChangeContinuousBackup(item: SettingsItemModel) {
        if (item.isChecked) {
            // This scope is separate from coroutineScope, so destroyView does not cancel it.
            // Continuous backup is enabled only when shouldShowExclusionDialog returns false.
            // Otherwise the item is unchecked again and the progress is hidden.
            CoroutineScope(Job() + Dispatchers.Main).launch {
                val shouldDisableHibernation = permAutoResetAppHibernationInteractor.shouldShowPermAutoResetAppHibernationExclusionDialog()
                if (!shouldDisableHibernation) {
                    applyContinuousBackup(true)
                } else {
                    item.isChecked = false
                    viewState.hideProgress()
                }
            }
        } else {
            applyContinuousBackup(false)
        }
    }

    /**
     * Sets the toggle first. The row groups are swapped only when sync is allowed; otherwise the
     * list stays as built.
     */
    private fun applyContinuousBackup(enable: Boolean) {
        continuosBackupInteractor.setContinuousBackupEnabled(enable)
        if (settingsInteractor.isSyncAllowed) {
            if (enable) {
                showItemsWithCloud()
            } else {
                showItemsWithoutCloud()
            }
        }
    }

    /**
     * Same effect as unchecking the continuous-backup row, without the click log.
     */
    fun disableContinuousBackup() {
        applyContinuousBackup(false)
    }

    /**
     * Saves the charge-only flag. When it is switched off and battery optimization should be
     * requested, the dialog is shown.
     */
    private fun onBackupOnPowerOnly(item: SettingsItemModel) {
        settingsInteractor.isNotificationsEnabled = item.isChecked
        logToggle(item)
        saveSettingAsync(BackupSetting.BACKUP_ONLY_WHILE_CHARGING)

        if (!item.isChecked && batteryOptimizationInteractor.shouldRequest()) {
            viewState.showDialog()
        }
    }

    /**
     * The analytics event is logged before the guard, so ignored repeat clicks are still counted.
     * The pair from discoverCloud is passed to openCloudRegistration as second, then first.
     */
    fun onRegisterClick() {
        App.analytics().logEvent("tab_settings_create_account")

        if (hasTag(REGISTER_TAG)) {
            Logger2.warn("Ignore 'onRegisterClick' process because has active one")
            return
        }
        Logger2.info("onRegisterClick")
        val subscribe = newDestinationInteractor.discoverCloud(null, true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { clearRegisterTag() }
            .subscribe(
                { m -> scenario.openCloudRegistration(LoginScreen.SETTINGS, m.second, m.first) },
                { e -> viewState.showError(e) })

        addDisposable(REGISTER_TAG, subscribe)
    }

    /**
     * Starts by resetting the loaded account. If a load is already held under
     * UPDATE_ACCOUNT_INFO_TAG, this call only stops the refresh indicator, so its force and
     * forceShow are dropped.
     */
    fun updateAccountInfo(force: Boolean, forceShow: Boolean) {
        setLoadedAccount(null)
        if (hasTag(UPDATE_ACCOUNT_INFO_TAG)) {
            viewState.setRefreshing(false)
            return
        }
        viewState.setRefreshing(forceShow)
        val subscribe = settingsInteractor.cloudDestinations
            .map {
                val r = AccountInfoResult()
                val destination = it.firstOrNull()
                if (destination != null) {
                    try {
                        r.activeItem = destination
                        viewState.showConfirmation(destination.taskScheduler.getFrom(), destination.id)
                        r.accountInfo = destination.encryptionKey.getAccountInfo(force, destination.progressTracker)
                    } catch (e: Exception) {
                        r.error = e
                    }
                }
                r
            }

            .subscribeOn(destinationManager.scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { clearUpdateAccountInfoTag() }
            .subscribe(
                { r ->
                    setLoadedAccount(r)
                    // error is set only inside the non-null destination block, so activeItem is
                    // non-null here. Setting createdAt to 0 makes the next actualizeData refresh.
                    if (r.error != null) {
                        handleAccountError(r.activeItem!!, r.error!!)
                        viewState.showDetails(toErrorInfo(null, r.error!!))
                        createdAt.set(0)
                    } else {
                        // With no destination or no account info, only the progress view is shown.
                        if (r.accountInfo == null) {
                            viewState.showProgress()
                        } else {
                            viewState.showAccountProgress()
                            val info: String = r.accountInfo?.login.toString()
                            val accountId = r.activeItem?.id ?: ""
                            viewState.showConfirmation(info, accountId)
                            val quotas = LinkedList<AccountView.Quota>()
                            // Quotas are added per AppConfig flag, and a missing quota falls back
                            // to a default Quota. Device count uses ITEMS and storage uses BYTES;
                            // with both flags off, an empty list is shown.
                            if (AppConfig.isDeviceFlag) {
                                val deviceCountQuota = r.accountInfo?.deviceCountQuota ?: Quota()
                                val isDeviceAcquired = r.accountInfo != null && r.accountInfo!!.isDeviceAcquired
                                quotas.add(AccountView.Quota(AccountView.QuotaUnit.ITEMS, deviceCountQuota.used, deviceCountQuota.total, isDeviceAcquired))
                            }
                            if (AppConfig.isStorageFlag) {
                                val storageQuota = r.accountInfo?.storageQuota ?: Quota()
                                quotas.add(AccountView.Quota(AccountView.QuotaUnit.BYTES, storageQuota.used, storageQuota.total))
                            }

                            viewState.showAccountViews(quotas)
                        }
                        // Records the load time that actualizeData compares against the last
                        // change time.
                        createdAt.set(System.currentTimeMillis())
                    }

                    viewState.onSignOutVisibilityChanged()
                },
                { e ->
                    createdAt.set(0)
                    // Stream-level errors also reset createdAt, show details and the error, and
                    // update sign-out visibility, like the error branch above.
                    viewState.showDetails(toErrorInfo(null, e))
                    viewState.showError(e)
                    viewState.onSignOutVisibilityChanged()
                })
        addDisposable(UPDATE_ACCOUNT_INFO_TAG, subscribe)
    }

    /**
     * Looks the destination up on the IO dispatcher of coroutineScope. A NoDiFoundException gives
     * false and any other exception gives true; the result goes to setLoading on the main
     * dispatcher.
     */
    fun requestChangeSignOutButtonVisibility(destinationId: String) {
        coroutineScope.launch {
            val visible = try {
                destinationManager.getDestinationById(destinationId).isEnabled
            } catch (e: Exception) {
                e !is NoDiFoundException
            }
            withContext(Dispatchers.Main) {
                viewState.setLoading(visible)
            }
        }
    }

    fun onSignOutClick(destinationId: String) {
        // An empty id is rejected before the sign-out dialog is shown.
        if (destinationId.isEmpty()) {
            Logger2.error("The destinationId is empty. Signing out is impossible")
            return
        }
        viewState.showSubtitle(destinationId)
    }

    /**
     * Example: a last change time of 1500 against createdAt 1000 triggers a forced refresh, while
     * createdAt 2000 only rewatches the password count. After a failed load createdAt is 0, so any
     * positive change time forces a refresh.
     */
    fun actualizeData() {
        val lastActual = destinationManager.getLastChangeTime()
        val lastCurrent: Long = createdAt.get()
        Logger2.info("actualize data. check times lastActual=$lastActual lastCurrent=$lastCurrent")
        if (lastActual > lastCurrent) {
            Logger2.info("Need update a list")
            refreshSettings(true)
        } else {
            Logger2.info("A data is actual")
            watchClearPasswords()
        }
    }

    /**
     * The bundle is not read; the refresh indicator is stopped and a non-forced refresh runs.
     */
    fun restoreState(bundle: Bundle?) {
        viewState.setRefreshing(false)
        refreshSettings(false)
    }

    /**
     * Same flow as onRegisterClick, but it opens the login screen with the pair passed as first,
     * then second.
     */
    fun onSignInClick() {
        App.analytics().logEvent("tab_settings_sign_in")
        if (hasTag(SIGN_IN_TAG)) {
            Logger2.warn("Ignore 'onSignInClick' process because has active one")
            return
        }
        Logger2.info("onSignInClick")
        val subscribe = newDestinationInteractor.discoverCloud(null, true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { clearSignInTag() }
            .subscribe(
                { m -> scenario.openCloudLogin(LoginScreen.SETTINGS, m.first, m.second) },
                { e -> viewState.showError(e) })
        addDisposable(SIGN_IN_TAG, subscribe)
    }

    /**
     * Turns refreshing off up front. ACCOUNT_REFRESH_TAG is cleared when the chain ends, and on
     * completion account info reloads with force but without forcing the indicator on.
     */
    fun onAccountRefresh() {
        viewState.setRefreshing(false)
        val subscribe = settingsInteractor
            .cloudDestinations
            .flatMapCompletable {
                // The result of hasPermission is not waited on. The Completable finishes at once
                // and account info is then reloaded with force.
                it.firstOrNull()?.let { v -> v.progressTracker.hasPermission(v.path, false) }
                Completable.complete()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { clearTag(ACCOUNT_REFRESH_TAG) }
            .subscribe({ updateAccountInfo(true, false) }, { e -> viewState.showError(e) })
        addDisposable(ACCOUNT_REFRESH_TAG, subscribe)
    }

    /**
     * A blank url sets the override to null. The row's description reads AppConfig.baseUrl after
     * the override and flag are assigned, and the row is pushed with selectAccount.
     */
    fun changeServer(serverUrl: String, isPersistent: Boolean) {
        AppConfig.baseUrlOverride = serverUrl.takeUnless { it.isBlank() }
        AppConfig.isEnabled = isPersistent

        val item = SettingsItemModel(MenuOption.CHANGE_SERVER).apply {
            titleResId = R.string.settings_item_change_server_title
            description = AppConfig.baseUrl
            startIconResId = 0
        }
        viewState.selectAccount(item)
    }

    /**
     * Tag keys for the tasks above. Each value equals its constant name, so no two tasks share a
     * key.
     */
    companion object {
        private const val WATCH_DESTINATIONS_TAG = "WATCH_DESTINATIONS_TAG"
        private const val UPDATE_PASSWORDS_TAG = "UPDATE_PASSWORDS_TAG"
        private const val REGISTER_TAG = "REGISTER_TAG"
        private const val UPDATE_ACCOUNT_INFO_TAG = "UPDATE_ACCOUNT_INFO_TAG"
        private const val SIGN_IN_TAG = "SIGN_IN_TAG"
        private const val CLEAR_PASSWORDS_TAG = "CLEAR_PASSWORDS_TAG"
        private const val SIGN_OUT_TAG = "SIGN_OUT_TAG"
        private const val CLEAR_TOKEN_TAG = "CLEAR_TOKEN_TAG"
        private const val ACCOUNT_REFRESH_TAG = "ACCOUNT_REFRESH_TAG"
    }

    /**
     * Carries one account load out of the map step. activeItem is set whenever a destination
     * existed, followed by accountInfo or, on failure, error.
     */
    private class AccountInfoResult {
        var accountInfo: AccountInfo? = null
        var activeItem: Destination? = null
        var error: Exception? = null
    }

    private fun setLoadedAccount(r: AccountInfoResult?) {
    }
}
