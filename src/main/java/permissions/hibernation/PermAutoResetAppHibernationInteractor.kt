/*
 * Decides whether the app is exempt from permission auto-reset or app hibernation and drives the
 * dialogs and system settings screen used to ask for that exemption. The status comes from
 * PackageManagerCompat as a future and is bridged into a suspend call.
 * shouldShowPermAutoResetAppHibernationExclusionDialog combines it with
 * settingsInteractor.isPaused. Both dialogs share one message whose wording depends on the Android
 * version.
 */
package permissions.hibernation

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.PackageManagerCompat
import androidx.fragment.app.Fragment
import app.archive2.DestinationSettingsState
import app.dialogs.AlertDialogFragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.FragmentNavigation
import com.ralrorel.mobile.ui.ObserverRegistry
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers

/**
 * Manages exclusion of the app from permission auto-reset and app hibernation
 */
class PermAutoResetAppHibernationInteractor(
    val context: Context,
    private val settingsInteractor: DestinationSettingsState
) {
    /**
     * Below API 30 the Android 7–10 text is used, exactly API 30 the Android 11 text, and anything
     * newer the Android 12 text, for example SDK 31 selects the Android 12 string.
     */
    private fun exclusionMessage(): String {
        val appName = context.getString(R.string.app_name)

        return when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> context.getString(
                R.string.perm_auto_reset_app_hibernation_exclusion_request_android_7_10,
                appName
            )

            Build.VERSION.SDK_INT == Build.VERSION_CODES.R -> context.getString(
                R.string.perm_auto_reset_app_hibernation_exclusion_request_android_11,
                appName
            )

            else -> context.getString(
                R.string.perm_auto_reset_app_hibernation_exclusion_request_android_12,
                appName
            )
        }
    }

    fun openExclusionSettings(fragment: Fragment, requestCode: Int) {
        ObserverRegistry.markPending()

        val intent = IntentCompat.createManageUnusedAppRestrictionsIntent(context, context.packageName)

        // The outcome returns through the fragment's onActivityResult with the given requestCode.
        fragment.startActivityForResult(intent, requestCode)
    }

    suspend fun isAppExcludedFromPermAutoResetOrAppHibernation(): Boolean = withContext(Dispatchers.IO) {
        suspendCoroutine { continuation ->
            val result = PackageManagerCompat.getUnusedAppRestrictionsStatus(context)
            // The listener runs on the main executor only after the future completes, so
            // result.get() returns without blocking.
            result.addListener(
                /* listener = */
                {
                    isExclusionStatusAcceptable(result.get(), continuation)
                },
                /* executor = */
                ContextCompat.getMainExecutor(context)
            )
        }
    }

    /**
     * The continuation must be resumed exactly once, so the early return keeps a second resume
     * from throwing IllegalStateException, and every status other than 3, 4 and 5 counts as
     * excluded.
     */
    fun isExclusionStatusAcceptable(status: Int, continuation: Continuation<in Boolean>) {
        // Statuses 3, 4 and 5 mean the app is not excluded
        if (
            status == 3
            || status == 4
            || status == 5
        ) {
            continuation.resume(false)
            return
        }

        continuation.resume(true)
    }

    suspend fun shouldShowPermAutoResetAppHibernationExclusionDialog(): Boolean {
        // The && short-circuits, so when isPaused is false the status query is never made.
        return settingsInteractor.isPaused && !isAppExcludedFromPermAutoResetOrAppHibernation()
    }

    /**
     * The dialog has a single acknowledgment button and cannot be cancelled, so it closes only
     * through that button.
     */
    fun showInfoDialog(fragmentNavigation: FragmentNavigation, id: Enum<*>) {
        val params = AlertDialogFragment.DialogParams(id)
        params.setMessage(exclusionMessage())
        params.setPositiveText(context.getString(R.string.perm_auto_reset_app_hibernation_got_it))
        params.setCancelable(false)

        fragmentNavigation.setFragmentLifecycleCallbacks(
            AlertDialogFragment.FACTORY.newInstance(params)
        )
    }

    /**
     * The dialog has agree and deny buttons and cannot be cancelled, and the result is tied to the
     * given id.
     */
    fun showRequestDialog(fragmentNavigation: FragmentNavigation, id: Enum<*>) {
        val params = AlertDialogFragment.DialogParams(id)
        params.setMessage(exclusionMessage())
        params.setPositiveText(context.getString(R.string.perm_auto_reset_app_hibernation_secondary_request_agree))
        params.setNegativeText(context.getString(R.string.perm_auto_reset_app_hibernation_secondary_request_deny))
        params.setCancelable(false)

        fragmentNavigation.setFragmentLifecycleCallbacks(
            AlertDialogFragment.FACTORY.newInstance(params)
        )
    }
}
