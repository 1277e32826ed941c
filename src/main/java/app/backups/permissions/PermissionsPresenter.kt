/*
 * Presents the resource kinds of one destination's backup plan, keeps each kind's runtime
 * permissions in step with RxPermissions, and hands the plan to scenario when the allow button is
 * pressed. Plan reads and writes go through backupPlanInteractor on the io scheduler, results are
 * observed on the main thread, and each outcome is pushed to viewState. A click on an item either
 * toggles it directly or first requests its permissions through RequestEachHandler, then persists
 * the change and rechecks the allow button state. A separate password check fills the password and
 * encrypted fields that the allow path later passes on, so allow clicks are ignored while that
 * check runs.
 */
package app.backups.permissions

import android.app.Activity
import android.os.Bundle
import app.archive2.ArchiveBackupManager.ResourceChangeType
import app.restore.TaggedBaseView
import com.ralrorel.mobile.App
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import app.backups.composite.ConnectionChecker
import app.backups.flow.BackupFlowPresenter
import app.obberio.EncryptBackupFragment
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import logging.Logger
import app.model.ResourceKind
import app.backup.model2.AppConfig
import app.backup.model2.PermissionHelper

class PermissionsPresenter() : TaggedBaseView<PermissionsView, BackupFlowPresenter>() {

    companion object{
        private val TAG = "PermissionsPresenter"
        private val CHECK_PASSWORD_TAG = "CHECK_PASSWORD_IS_EXISTS_TAG"

        /**
         * Packs the screen parameters into the arguments bundle that the lazy fields below read
         * back. When isEncrypted is null the key is left out, so the isEncrypted field then reads
         * the Bundle default of false.
         */
        fun newInstance(
            destinationId: String,
            destinationName: String,
            migrationArchiveId: String,
            checkPermissions: Boolean,
            setPermissionsOnly: Boolean,
            withAllowButton: Boolean,
            isEncrypted: Boolean?
        ) : PermissionsPresenter {
            return PermissionsPresenter().apply {
                arguments = Bundle().apply {
                    putString("name", destinationName)
                    putString("di_id", destinationId)
                    putString("migration_archive_id", migrationArchiveId)
                    putBoolean("check_permissions", checkPermissions)
                    putBoolean("set_permissions_only", setPermissionsOnly)
                    putBoolean("with_allow_button", withAllowButton)
                    if(isEncrypted != null) {
                        putBoolean("is_encrypted", isEncrypted)
                    }
                }
            }
        }

        fun getTag(): String {
            return TAG
        }
    }

    /**
     * Injection runs during construction, so the lateinit fields below are filled before any
     * method of the instance can be called.
     */
    init {
        screenName = TAG
        App.appComponent().inject(this)
    }

    @Inject
    lateinit var noSuitableConnectionQuickFix: ConnectionChecker
    @Inject
    lateinit var permissionsCheckInteractor: PermissionsCheckInteractor

    /**
     * Each of these reads the arguments bundle on first access, so arguments must already be set,
     * as newInstance does, and the first value read is kept for the presenter's life.
     */
    private val checkPermissions by lazy {
        requireArguments().getBoolean("check_permissions")
    }

    private val setPermissionsOnly by lazy {
        requireArguments().getBoolean("set_permissions_only")
    }

    private val withAllowButton by lazy {
        requireArguments().getBoolean("with_allow_button")
    }

    private val isEncrypted by lazy {
        requireArguments().getBoolean("is_encrypted")
    }

    /**
     * Set by the first empty-plan result in checkAllowButtonState2 so that only later empty
     * results show the no-resources message; onInitChanged(false) resets it.
     */
    private var resourcesChecked = false

    /**
     * Filled by checkPasswordIsSet unless a password is already held, cleared when the check box
     * is unchecked or the screen is reset, and passed on by ResourceCheckHandler when the allow
     * flow proceeds.
     */
    private var password: CharArray? = null

    /**
     * Stays null until a stored value is found; ResourceCheckHandler treats null as false.
     */
    private var encrypted: Boolean? = null

    /**
     * Receives the desired plan bitmask from requestPermissions and rebuilds the item list from
     * it; failures go to handleChangeError.
     */
    private inner  class BackupPlanObserver(private val rxPermissions: RxPermissions) : SingleObserver<Int> {

        override fun onSuccess(value: Int) {
            loadPermissionsList(value, rxPermissions)
        }

        override fun onError(e: Throwable) {
            handleChangeError(e)
        }

        override fun onSubscribe(d: Disposable) {
            viewState.onProgressEnd()
        }
    }

    /**
     * Used after a denial that is not revoked: only a false answer shows the denied message for
     * this item's kind under the given plan, while a true answer is only logged.
     */
    private class RationaleHandler(private val presenter: PermissionsPresenter, private val item: PermissionsItem, private val backupPlan: Int) : Consumer<Boolean>{

        override fun accept(t: Boolean) {
            Logger.info("shouldShowRequestPermissionRationale: $t")
            if (!t) {
                presenter.viewState.showPermissionsDenied(setOf(item.resourceKind), backupPlan)
            }
        }
    }

    /**
     * Handles each result that requestEach emits for one item. A denial unchecks and deselects the
     * item and removes its kind from the plan, once per denied permission, then either shows the
     * denied message at once when the permission is revoked or asks about the rationale first.
     */
    private class RequestEachHandler(private val item: PermissionsItem, private val presenter: PermissionsPresenter, private val rxPermissions: RxPermissions, private val backupPlan: Int, private val activity: Activity, private val changeType: ResourceChangeType) :
        Consumer<Permission> {
        override fun accept(t: Permission) {
            Logger.info("requestEach: $t")
            // Removing by name before adding keeps one entry per permission name in the item,
            // holding the latest result.
            item.permissions.removeAll(PermissionMatchPredicate(t))
            item.permissions.add(t)
            if (!t.granted) {
                item.checked = false
                item.selected = false
                presenter.changeBackupPlan(rxPermissions, item, ResourceChangeType.REMOVE)
                if (rxPermissions.isRevoked(t.name)) {
                    Logger.info("isRevoked: ${t.name}")
                    presenter.viewState.showPermissionsDenied(setOf(item.resourceKind), backupPlan)
                } else {
                    Logger.info("isOther: ${t.name}")
                    rxPermissions.shouldShowRequestPermissionRationale(activity, t.name)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(RationaleHandler(presenter, item, backupPlan), RequestErrorHandler(presenter))
                }
            } else {
                // This runs once for each permission requestEach emits; the item is toggled only
                // once, when all of its permissions are granted.
                val expectedChecked = changeType == ResourceChangeType.REMOVE
                // Example for ADD, where expectedChecked is false: with two permissions, the first
                // grant still leaves one ungranted and nothing happens; the second makes all
                // granted, so the unchecked item is flipped to checked, and that flip keeps any
                // later emission from toggling it again.
                if (item.checked == expectedChecked && item.permissions.all { it.granted }) {
                    presenter.changePlanWithRequest(rxPermissions, item, changeType)
                }
            }
        }
    }

    /**
     * Compares names only, so removeAll drops the older entry whatever its granted value.
     */
    private class PermissionMatchPredicate(private val permission: Permission) : (Permission) -> Boolean {
        override fun invoke(p1: Permission): Boolean {
            return p1.name == permission.name
        }
    }

    private class RequestErrorHandler(private val presenter: PermissionsPresenter) : Consumer<Throwable>{
        override fun accept(p1: Throwable) {
            presenter.viewState.showError(p1)
        }
    }

    private fun selectBackupPlan(backupPlan: Int) {
        scenario.openApplicationSettings(backupPlan)
    }

    /**
     * Decides the password state shown on the screen and passes isPasswordSet and the inverse of
     * hasPassword to setPasswordState. The tag makes the check single-flight: a second call while
     * one runs returns right after showLoading, leaving the running check's doFinally to hide the
     * loading view.
     */
    private fun checkPasswordIsSet() {
        viewState.showLoading()

        if (hasTag(CHECK_PASSWORD_TAG)) {
            Logger.warn("Ignore 'checkPasswordIsSet' process because has active one")
            return
        }

        Logger.info("checkPasswordIsSet")
        val disposable = Single.fromCallable{
                val mllDestination = destinationManager.getDestinationById(diId)
                // An empty migrationArchiveId falls back to the destination path as the archive
                // id.
                val archiveId = migrationArchiveId.ifEmpty { mllDestination.path }
                val storedZalvaLix = mllDestination.statistics.takeOneTimePassword(archiveId)

                // A password already held, such as one just entered, wins over the stored one;
                // encrypted stays unset while nothing is stored, so a later check takes it with the password.
                password = password ?: storedZalvaLix?.first?.toCharArray()
                encrypted = encrypted ?: storedZalvaLix?.second

                val hasPassword = mllDestination.certificates.getComputer(archiveId, false) != null
                // without a known password the encryption flag decides
                val isPasswordSet = password?.isNotEmpty() ?: isEncrypted

                // Example: password null and isEncrypted true gives isPasswordSet true; an empty
                // char array gives false whatever isEncrypted is.
                isPasswordSet to hasPassword
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // Clearing the tag in doFinally ends the single-flight guard on success, error or
                // disposal, which also lets onAllowButtonClick proceed again.
                clearTag(CHECK_PASSWORD_TAG)
                viewState.hideLoading()
            }
            .subscribe({ (showEnterButton, hasPassword) ->
                viewState.setPasswordState(showEnterButton, !hasPassword)
            }, {
                viewState.showError(it)
            })

        // Registering under the tag is what hasTag checks here and in onAllowButtonClick.
        addDisposable(CHECK_PASSWORD_TAG, disposable)
    }

    /**
     * Flips checked and selected before persisting, so the item already carries the new state when
     * changeBackupPlan reports success through showPermissionItem. Callers pass REMOVE for a
     * checked item and ADD for an unchecked one, matching the flip.
     */
    private fun changePlanWithRequest(
        rxPermissions: RxPermissions,
        item: PermissionsItem,
        changeType: ResourceChangeType
    ) {
        item.checked = !item.checked
        item.selected = !item.selected
        changeBackupPlan(rxPermissions, item, changeType)
    }

    /**
     * Writes one resource kind change into the destination's plan; on success the item row is
     * refreshed and the allow button state recomputed, on failure the error is shown.
     */
    private fun changeBackupPlan(rxPermissions: RxPermissions, item: PermissionsItem, changeType: ResourceChangeType) {
        val cn = item.resourceKind
        val id = diId
        Logger.trace("ChangeBackupPlan: $changeType $cn, DI: $id")
        backupPlanInteractor.updateResourceKind(diId, item.resourceKind, changeType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                viewState.onBackupPlanChangeStarted()
            }
            .subscribe({
                showPermissionItem(item)
            }) { e ->
                showBackupError(e)
            }
    }

    private fun handleChangeError(e: Throwable) {
        viewState.onProgressStart()
        viewState.showError(e)
    }

    private fun showPermissionItem(item: PermissionsItem) {
        viewState.updatePermissionItem(item)
        checkAllowButtonState2()
    }

    private fun showBackupError(e: Throwable) {
        viewState.showError(e)
    }

    /**
     * Last step of the allow flow: rereads the desired plan so ResourceCheckHandler decides from
     * current grants whether to go on.
     */
    private fun checkAllPermissionsAndUpdate(
        rxPermissions: RxPermissions,
        checkAll: Boolean
    ) {
        Logger.trace("onAllPermissionsChecked(). Do last check")
        backupPlanInteractor.getDesiredResources(diId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ResourceCheckHandler(rxPermissions, this, checkAll)) { t -> viewState.showError(t) }
    }

    /**
     * Splits the plan's kinds into granted and missing using the current RxPermissions state.
     * Missing kinds are only logged; the flow goes on when at least one kind is granted. A metered
     * connection shows a notice and passes false as the sixth argument, but the scenario call
     * still happens. With nothing granted, showNoGrantedResources gets the checkAll flag instead.
     */
    class ResourceCheckHandler(private val rxPermissions: RxPermissions, private val  presenter: PermissionsPresenter, private val checkAll: Boolean) : Consumer<Int>{

        override fun accept(p1: Int) {
            val resources = ResourceKind.fromInt(p1)
            val grantedResources = PermissionHelper.getGrantedKindsRx(rxPermissions, resources)
            val deniedResources =
                PermissionHelper.getMissingKindsRx(rxPermissions, ResourceKind.fromInt(p1))
            if (deniedResources.isNotEmpty()) {
                Logger.error("Some resources are denied: $deniedResources")
            }
            if (grantedResources.isNotEmpty()) {
                presenter.viewState.showLoading()
                var b = true
                if (presenter.noSuitableConnectionQuickFix.isMeteredConnection()) {
                    presenter.viewState.showNoSuitableConnection()
                    b = false
                }
                presenter.scenario.onPermissionsListButtonAllowClick2(
                    presenter.diId,
                    presenter.migrationArchiveId,
                    presenter.setPermissionsOnly,
                    presenter.password,
                    presenter.encrypted?:false,
                    b,
                )
            } else {
                presenter.viewState.showNoGrantedResources(checkAll, 1)
            }
        }
    }

    /**
     * Routes PermissionsCheckInteractor results back: resolved leads to the final resource check,
     * blocked shows the denied message for the blocked kinds.
     */
    class PermissionCallback constructor(private val presenter: PermissionsPresenter): PermissionsCheckInteractor.PermissionsCheckListener{

        override fun onPermissionsResolved(rxPermissions: RxPermissions, checkAll: Boolean) {
            presenter.checkAllPermissionsAndUpdate(rxPermissions,  checkAll)
        }

        override fun onPermissionsBlocked(resourceKinds: Set<ResourceKind>, backupPlan: Int) {
            presenter.viewState.showPermissionsDenied(resourceKinds, backupPlan)
        }

    }

    fun onEditButtonClick() {
        Logger.info("onButtonEditClick")
        checkAllowButtonState2()
    }

    /**
     * Checking opens the encryption screen for this destination; unchecking drops any held
     * password and resets the password state.
     */
    fun onCheckPermissionsChanged(isChecked: Boolean) {
        if (isChecked) {
            scenario.showFragment(EncryptBackupFragment.newInstance(diId))
        } else {
            password = null
            viewState.setPasswordState(false, true)
        }
    }

    fun onBackupPlanSelected(plan: Int) {
        selectBackupPlan(plan)
    }

    fun onPermissionItemClick(activity: Activity, backupPlan: Int, permissionsItem: PermissionsItem, rxPermissions: RxPermissions) {
        // does we need to add resource to backup plan or remove
        val changeType: ResourceChangeType =
            if (permissionsItem.checked)
                ResourceChangeType.REMOVE
            else
                ResourceChangeType.ADD
        Logger.info("onPermissionItemClick: $permissionsItem changeType:$changeType")
        //if there is no need to check permissions then just change backup plan
        if (!checkPermissions) {
            changePlanWithRequest(rxPermissions, permissionsItem, changeType)
            return
        }

        // permissions required by the resource
        val resourcePermissions = PermissionHelper.getRequiredPermissions(
            permissionsItem.resourceKind
        )

        // resource without permissions: nothing to request
        if (resourcePermissions.isEmpty()) {
            changePlanWithRequest(rxPermissions, permissionsItem, changeType)
            return
        }
        
        // An item with no permission entries counts as granted. Example: a checked item gives
        // REMOVE, which never requests and goes straight to changePlanWithRequest; an unchecked
        // item with any ungranted entry gives ADD and a requestEach call.
        var granted = true
        for (permission in permissionsItem.permissions) {
            if (!permission.granted) {
                granted = false
                break
            }
        }
        //request permissions for resources
        if (!granted && changeType != ResourceChangeType.REMOVE) {
            rxPermissions
                .requestEach(*resourcePermissions.toTypedArray())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RequestEachHandler(permissionsItem, this, rxPermissions, backupPlan, activity, changeType))
        } else {
            changePlanWithRequest(rxPermissions, permissionsItem, changeType)
        }
    }

    /**
     * Without saved state the allow button starts disabled; the password check only runs when the
     * screen has the allow button.
     */
    fun onRestoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            viewState.setAllowButtonState(false, false)
        }

        if (withAllowButton) {
            checkPasswordIsSet()
        } else {
            viewState.setPasswordState(false, false)
        }
    }

    /**
     * True when any of the six given values differs from the current one; the encryption flag is
     * not compared.
     */
    fun isStateChanged(
        destinationItemId: String,
        destinationName: String,
        migrationArchiveId: String,
        checkPermissions: Boolean,
        setPermissionsOnly: Boolean,
        withAllowButton: Boolean
    ): Boolean {
        return  this@PermissionsPresenter.diId != destinationItemId ||
                this@PermissionsPresenter.name != destinationName ||
                this@PermissionsPresenter.migrationArchiveId != migrationArchiveId ||
                this@PermissionsPresenter.checkPermissions != checkPermissions ||
                this@PermissionsPresenter.setPermissionsOnly != setPermissionsOnly ||
                this@PermissionsPresenter.withAllowButton != withAllowButton
    }

    /**
     * Loads the plan bitmask and rebuilds the list through BackupPlanObserver.
     */
    fun requestPermissions(rxPermissions: RxPermissions) {
        viewState.onProgressEnd()
        backupPlanInteractor.getDesiredResources(diId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BackupPlanObserver(rxPermissions))
    }

    /**
     * A non-empty plan shows the selected state with the allow button set to false, false. The
     * first empty result sets it to true, false and marks resourcesChecked; any later empty result
     * shows the no-resources message instead. Errors are only logged.
     */
    fun checkAllowButtonState2() {
        Logger.info("checkAllowButtonState()")

        backupPlanInteractor.getDesiredResources(diId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ backupPlan ->
                val resources = ResourceKind.fromInt(
                    backupPlan
                )
                if (resources.isNotEmpty()) {
                    viewState.showResourcesSelected()
                    viewState.setAllowButtonState(false, false)
                } else {
                    if (resourcesChecked) {
                        viewState.showNoResourcesSelected()
                        viewState.setAllowButtonState(false, false)
                    } else {
                        resourcesChecked = true
                        viewState.setAllowButtonState(true, false)
                    }
                }
            }
            ) { t -> Logger.error("getBackupPlanResources($diId): $t") }
    }

    /**
     * Called with false to reset: ends the password-check guard and clears password, encrypted and
     * resourcesChecked so the next check starts over.
     */
    fun onInitChanged(init: Boolean) {
        if (!init) {
            clearTag(CHECK_PASSWORD_TAG)

            //reset state
            password = null
            encrypted = null
            resourcesChecked = false
        }
    }

    /**
     * Builds one item per kind in AppConfig.permissionSet, each holding the current grant of every
     * permission its kind requires.
     */
    fun loadPermissionsList(backupPlan: Int, rxPermissions: RxPermissions) {
        Logger.debug("Current backup plan: " + ResourceKind.fromInt(backupPlan))
        var allowedCount = 0
        var permissionCount = 0
        val items: MutableList<PermissionsItem> =
            ArrayList()
        for (kind in AppConfig.permissionSet) {
            val item =
                PermissionsItem(kind, LinkedHashSet())
            items.add(item)
            val resourcePermissions =
                PermissionHelper.getRequiredPermissions(kind)
            for (permission in resourcePermissions) {
                val g = rxPermissions.isGranted(permission)
                val p = Permission(permission, g)
                item.permissions.add(p)
                val checked = if (checkPermissions) g else true
                //check if permission was set/unset while resource was in plan
                item.checked = kind.containsInto(backupPlan) && checked
                item.selected = kind.containsInto(backupPlan)
                if (item.checked){
                    permissionCount += 1
                    if (p.granted){
                        allowedCount += 1
                    }
                }
            }
        }
        viewState.showPermissions(items)
        viewState.onProgressStart()
        val editEnabledList =
            ArrayList<PermissionsItem>()
        // Collects plan items whose permissions are not all granted; this only happens with
        // checkPermissions true, since allGranted is otherwise forced to true.
        for (list in items) {
            val selected = list.selected
            var allGranted = true
            for (permission in list.permissions) {
                if (!permission.granted) {
                    allGranted = false
                    break
                }
            }
            if (allGranted) {
                allGranted = true
            } else {
                allGranted = !checkPermissions
            }
            if (selected && !allGranted && checkPermissions) {
                editEnabledList.add(list)
            }
        }
        if (editEnabledList.isNotEmpty()) {
            viewState.showEditablePermissions(editEnabledList)
        }
        // permissionCount is 0 when no permission was counted while its item was checked, for
        // example with an empty plan.
        viewState.setAllowButtonState(permissionCount == 0, checkPermissions && permissionCount > 0 && allowedCount == 0)
        checkAllowButtonState2()
    }

    /**
     * Ignored while the password check runs so password and encrypted are settled before they are
     * passed on; otherwise the plan goes to permissionsCheckInteractor, whose result comes back
     * through PermissionCallback.
     */
    fun onAllowButtonClick(rxPermissions: RxPermissions) {
        Logger.info("onButtonAllowClick")

        if(hasTag(CHECK_PASSWORD_TAG)) {
            return
        }

        //check all granted permissions for selected backup plan
        backupPlanInteractor.getDesiredResources(diId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ backupPlanResources ->  permissionsCheckInteractor.checkPermissions(backupPlanResources, rxPermissions, PermissionCallback(this))}) {t -> viewState.showError(t)}
    }

}
