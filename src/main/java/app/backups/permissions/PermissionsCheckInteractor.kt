/*
 * Checks the Android runtime permissions that a backup plan's resource kinds need and reports the
 * outcome to a PermissionsCheckListener. checkPermissions decodes the plan's Int into
 * ResourceKinds and requests their permissions through RxPermissions.requestEach.
 * PermissionsObserver sorts each result by kind on the main thread and on completion calls
 * onPermissionsBlocked or onPermissionsResolved. The listener lives in a lateinit field that
 * checkPermissions must set before the observer reports. isAtLeastOnePermissionBlocked queries
 * PermissionHelper separately, and showBlockedPermissionDialog builds the dialog listing the
 * blocked kinds.
 */
package app.backups.permissions

import android.content.Context
import app.backup.model2.PermissionHelper
import app.dialogs.AlertDialogFragment
import app.di.Destination
import logging.Logger2
import app.model.ResourceKind
import app.util.ResourceStrings
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.FragmentNavigation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.reactivex.Observer as r_2
import io.reactivex.disposables.Disposable as c_2
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tbruyelle.rxpermissions2.Permission

class PermissionsCheckInteractor(private val appContext: Context) {

    /**
     * Set on each checkPermissions call and read by the inner observer at completion, so with
     * overlapping checks every observer reports to the latest listener.
     */
    private lateinit var listener: PermissionsCheckListener

    /**
     * Runs on the IO dispatcher; null if the destination, its info or its backup info is missing.
     */
    suspend fun getBackupPlanResources(destinationItem: Destination?): Int? = withContext(Dispatchers.IO) {
        destinationItem?.destinationInfo?.findBackupInfo()?.desiredResources
    }

    suspend fun isAtLeastOnePermissionBlocked(destinationItem: Destination?): Boolean {
        // No plan resources means false; otherwise only the missing kinds decide, and the granted
        // kinds are just logged.
        val backupPlanResources = getBackupPlanResources(destinationItem) ?: return false
        val resourcesFromPlan = ResourceKind.fromInt(backupPlanResources)
        val resourcesGranted = PermissionHelper.getGrantedKinds(appContext, resourcesFromPlan)
        val resourcesDenied = PermissionHelper.getMissingKinds(appContext, resourcesFromPlan)

        Logger2.debug("Backups view: resourcesFromPlan: $resourcesFromPlan")
        Logger2.debug("Backups view: resourcesGranted: $resourcesGranted")
        Logger2.debug("Backups view: resourcesDenied: $resourcesDenied")

        return resourcesDenied.isNotEmpty()
    }

    interface PermissionsCheckListener {
        fun onPermissionsResolved(rxPermissions: RxPermissions, showSettings: Boolean)
        fun onPermissionsBlocked(resourceKinds: Set<ResourceKind>, code: Int)
    }

    fun showBlockedPermissionDialog(
        fragmentNavigation: FragmentNavigation,
        resourceKinds: Set<ResourceKind>,
        passenger: Int,
        alertDialogCode: Enum<*>
    ) {
        // Joins the localized names with ", ", e.g. two kinds give "A, B" as the message's format
        // argument.
        val stringBuilder = StringBuilder()
        for (resource in resourceKinds) {
            if (stringBuilder.isNotEmpty()) {
                stringBuilder.append(", ")
            }
            stringBuilder.append(appContext.getString(ResourceStrings.getPhoneResourceNameRes(resource)))
        }

        val dialogParams = AlertDialogFragment.DialogParams(alertDialogCode)
        dialogParams.title = appContext.getString(R.string.blocked_permission_title)
        val message: String = appContext.getString(R.string.blocked_permission_message_2, stringBuilder)
        dialogParams.message = ResourceStrings.toSpanned(message)
        dialogParams.positiveText = appContext.getString(R.string.no_permission_dialog_settings_button)
        dialogParams.negativeText = appContext.getString(R.string.no_permission_dialog_cancel_button)
        dialogParams.cancelable = true
        dialogParams.setPassenger(passenger)

        // The passenger Int and alertDialogCode travel in the dialog params given to
        // fragmentNavigation.
        fragmentNavigation.setFragmentLifecycleCallbacks(AlertDialogFragment.FACTORY.create(dialogParams))
    }

    fun checkPermissions(backupPlan: Int, rxPermissions: RxPermissions, listener: PermissionsCheckListener) {
        this.listener = listener
        val resourceKinds = ResourceKind.fromInt(backupPlan)
        Logger2.info("Current backup plan: $resourceKinds")

        // permissions is the flat list for the request; permissionsToCheck maps each kind to its
        // own required set for the observer.
        val permissions = PermissionHelper.getPermissionsForKinds(resourceKinds)

        val permissionsToCheck = resourceKinds.associate {
            it to PermissionHelper.getRequiredPermissions(it)
        }

        // A plan with no kinds returns here without calling the listener.
        if (permissionsToCheck.isEmpty()) {
            return
        }

        // The request subscribes on the IO scheduler but every observer callback runs on the main
        // thread.
        rxPermissions.requestEach(*permissions.toTypedArray())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(PermissionsObserver(permissionsToCheck as MutableMap<ResourceKind, Set<String>>, rxPermissions))
    }

    inner class PermissionsObserver(
        private val needed: MutableMap<ResourceKind, Set<String>>,
        private val rxPermissions: RxPermissions
    ) : r_2<Permission> {

        private val granted: MutableMap<ResourceKind, MutableSet<Permission>> = mutableMapOf()
        private val denied: MutableMap<ResourceKind, MutableSet<Permission>> = mutableMapOf()

        /**
         * Seeds empty granted and denied sets for every needed kind before any result arrives.
         */
        override fun onSubscribe(d: c_2) {
            granted.clear()
            denied.clear()
            needed.keys.forEach { kind ->
                granted[kind] = mutableSetOf()
                denied[kind] = mutableSetOf()
            }
        }

        override fun onNext(permission: Permission) {
            Logger2.trace("onNext $permission")
            // A permission required by several kinds is recorded under each of them.
            val kindsToReport = needed.keys.filter { needed[it]?.contains(permission.name) == true }

            kindsToReport.forEach { kind ->
                if (permission.granted) {
                    granted[kind]?.add(permission)
                } else {
                    denied[kind]?.add(permission)
                }
                // A kind leaves needed once its reported results reach its required count, e.g.
                // after the second result for a kind needing two; its granted and denied sets
                // stay.
                val reported = (granted[kind]?.size ?: 0) + (denied[kind]?.size ?: 0)
                if (reported >= (needed[kind]?.size ?: 0)) {
                    needed.remove(kind)
                }
            }
        }

        /**
         * An error ends the stream without calling either listener method.
         */
        override fun onError(e: Throwable) {

        }

        override fun onComplete() {
            Logger2.trace("onComplete granted=$granted")
            Logger2.trace("onComplete denied= $denied")

            var revoked = false
            var blocked = false

            // A denied result counts as revoked when rxPermissions.isRevoked accepts its name. Otherwise it
            // counts as blocked when its rationale flag is false. With it true it counts as neither.
            for (permissions in denied.values) {
                for (permission in permissions) {
                    if (rxPermissions.isRevoked(permission.name)) {
                        Logger2.trace("revoked: ${(permission.name)}")
                        revoked = true
                    } else if (!permission.shouldShowRequestPermissionRationale) {
                        blocked = true
                    }
                }
            }

            Logger2.trace("hasRevoked: $revoked")
            Logger2.trace("hasBlocked: $blocked")

            if (revoked || blocked) {
                // The kinds passed are those of denied.keys whose denied set is not empty.
                listener.onPermissionsBlocked(denied.filterValues { it.isNotEmpty() }.keys.toSet(), 1)
            } else {
                // Reached when no denied permission was revoked or blocked, including when nothing
                // was denied.
                listener.onPermissionsResolved(rxPermissions, false)
            }
        }
    }
}
