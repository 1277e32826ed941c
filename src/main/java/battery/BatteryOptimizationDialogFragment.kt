/*
 * Shows a dialog about battery optimization with a checkbox that lets the user stop future
 * requests. Both buttons first pass the checkbox state to rememberChoice, which calls the injected
 * interactor's dismissRequest only when the box is checked. They then forward their button type to
 * whatever listener findListener returns. newInstance creates the dialog and stores its id in the
 * fragment arguments.
 */
package battery

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.accounts.SettingsFragment
import app.dialogs.AlertDialogFragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import javax.inject.Inject

class BatteryOptimizationDialogFragment : AlertDialogFragment<SettingsFragment.DialogId>() {

    @Inject
    lateinit var batteryOptimizationInteractor: BatteryOptimizationInteractor

    init {
        // Injection runs in the constructor, so the interactor is already set when onCreateDialog
        // and the button handlers use it.
        App.component().inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val builder = AlertDialog.Builder(context)

        // Inflating through builder.context gives the view the dialog's theme; the null parent
        // works because setView hands the view to the dialog.
        val view = LayoutInflater.from(builder.context).inflate(R.layout.dialog_battery_optimization, null)
        val checkBox = view.findViewById<CheckBox>(R.id.checkbox)
        // With cancelable off, back presses and outside taps do not close the dialog, so it closes
        // through a button that records the checkbox state.
        builder
            .setView(view)
            .setMessage(
                getString(
                    R.string.battery_optimization_secondary_request,
                    getString(R.string.app_name),
                    getString(R.string.app_name)
                )
            )
            .setCancelable(false)
            .setPositiveButton(R.string.battery_optimization_secondary_request_yes) { dialogInterface, _ ->
                rememberChoice(checkBox.isChecked)
                val dialogListener = findListener()
                // If no listener is found, the choice is still recorded but no event is delivered.
                dialogListener?.onAlertDialogEvent(
                    dialogId,
                    dialogInterface,
                    Listener.ButtonType.BUTTON_POSITIVE,
                    null,
                    null
                )
            }
            .setNegativeButton(R.string.battery_optimization_secondary_request_no) { dialogInterface, _ ->
                rememberChoice(checkBox.isChecked)
                val dialogListener = findListener()
                dialogListener?.onAlertDialogEvent(
                    dialogId,
                    dialogInterface,
                    Listener.ButtonType.BUTTON_NEGATIVE,
                    null,
                    null
                )
            }
        return builder.create()
    }

    private fun rememberChoice(rememberChoice: Boolean) {
        // An unchecked box changes nothing, so the request can be shown again later.
        if (rememberChoice) {
            batteryOptimizationInteractor.dismissRequest()
        }
    }

    companion object {
        fun newInstance(dialogFragmentParams: AlertDialogFragment.DialogParams<SettingsFragment.DialogId>): BatteryOptimizationDialogFragment {
            val dialogFragment = BatteryOptimizationDialogFragment()
            val bundle = Bundle()
            // The id is stored under ARG_ID as a Serializable in the arguments, which stay with
            // the fragment when it is recreated.
            bundle.putSerializable(
                "ARG_ID",
                dialogFragmentParams.dialogId
            )
            dialogFragment.arguments = bundle
            return dialogFragment
        }
    }
}
