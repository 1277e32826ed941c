/*
 * Decides whether to ask the user about battery optimization and offers two ways to ask: an in-app
 * info dialog and the system request screen. shouldRequest combines a stored flag in
 * DestinationSettingsState, which dismissRequest sets, with the PowerManager check for this
 * package.
 */
package battery

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.fragment.app.Fragment
import app.archive2.DestinationSettingsState
import app.dialogs.AlertDialogFragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.FragmentNavigation

class BatteryOptimizationInteractor(
    private val context: Context,
    private val settingsInteractor: DestinationSettingsState
) {

    /**
     * The flag is kept in isSyncRunning. Once dismissRequest sets it to true, shouldRequest
     * returns false whatever the power state.
     */
    private val isUserOptedOut: Boolean
        get() = settingsInteractor.isSyncRunning

    private val isIgnoringBatteryOptimizations: Boolean
        get() {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }

    fun dismissRequest() {
        settingsInteractor.isSyncRunning = true
    }

    /**
     * True only when the flag is false and the system is still optimizing this app's battery use.
     */
    fun shouldRequest(): Boolean = !isUserOptedOut && !isIgnoringBatteryOptimizations

    fun showDialog(fragmentNavigation: FragmentNavigation, id: Enum<*>) {
        // Only a positive text is set and cancelling is off.
        val dialogFragmentParams = AlertDialogFragment.DialogFragmentParams(id).apply {
            setMessage(
                context.getString(
                    R.string.battery_optimization_request,
                    context.getString(R.string.app_name)
                )
            )
            setPositiveText(context.getString(R.string.battery_optimization_got_it))
            setCancelable(false)
        }
        fragmentNavigation.setFragmentLifecycleCallbacks(
            AlertDialogFragment.newInstance(dialogFragmentParams)
        )
    }

    @SuppressLint("BatteryLife")
    fun requestIgnoreBatteryOptimization(fragment: Fragment, requestCode: Int) {
        // The data URI has the form package:<package name> and names the app the settings screen
        // asks about. The result comes back to the fragment's onActivityResult with requestCode.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.fromParts("package", fragment.requireContext().packageName, null)
        }
        fragment.startActivityForResult(intent, requestCode)
    }

    companion object
}
