/*
 * Decides whether backup should be held back on a metered connection, and shows the dialog that
 * says no suitable connection is available. The check combines live connectivity state with the
 * Wi-Fi-only setting from DestinationSettingsState. The dialog is a static helper that needs only
 * a FragmentNavigation.
 */
package app.backups.composite

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.archive2.DestinationSettingsState
import app.dialogs.AlertDialogFragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.FragmentNavigation

class ConnectionChecker(
    private val settingsInteractor: DestinationSettingsState,
    private val context: Context
) {

    companion object {
        fun showNoSuitableConnectionDialog(fragmentNavigation: FragmentNavigation) {
            val context = fragmentNavigation.context
            // The dialog type identifies this dialog to whoever handles its result. The dialog
            // offers retry as its positive action and can be dismissed.
            val dialogParams = AlertDialogFragment.DialogParams(CompositeBackupsListFragment.DialogType.SHOW_NO_SUITABLE_CONNECTION)
            dialogParams.setTitle(context.getString(R.string.card_description_no_suitable_connection_dialog_title))
            dialogParams.setMessage(context.getString(R.string.card_description_no_suitable_connection_dialog_message))
            dialogParams.setPositiveText(context.getString(R.string.card_description_info_dialog_retry_caption))
            dialogParams.setCancelable(true)
            fragmentNavigation.showDialog(AlertDialogFragment.FACTORY.newInstance(dialogParams))
        }
    }

    // True when an internet-capable active network is metered and the settings allow Wi-Fi only.
    fun isMeteredConnection(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        // No active network, or no capabilities for it, yields false.
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                connectivityManager.isActiveNetworkMetered &&
                settingsInteractor.isWifiOnly
    }
}
