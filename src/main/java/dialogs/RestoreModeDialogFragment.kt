package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import app.dialogs.AlertDialogFragment
import com.ralrorel.cyberb2c.R
import restoremode.UiRestoreParams

/**
 * Asks how a restore is done before it starts: into the phone's own stores (whole categories:
 * contacts, calendars, messages) or as files (single items), and whether items already on the
 * phone are overwritten. A choice the screen cannot do is disabled. The positive answer carries a
 * [UiRestoreParams] as its extra, next to the params' passenger.
 */
class RestoreModeDialogFragment<T> : AlertDialogFragment<T>() {

    private var toOriginal: RadioButton? = null
    private var overwrite: CheckBox? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val canBeCategory = requireArguments().getBoolean(ARG_CAN_BE_CATEGORY, true)
        val canBeItem = requireArguments().getBoolean(ARG_CAN_BE_ITEM, true)

        val original = RadioButton(context).apply {
            id = R.id.restore_mode_original
            setText(R.string.restore_mode_original)
            isEnabled = canBeCategory
        }
        val files = RadioButton(context).apply {
            id = R.id.restore_mode_files
            setText(R.string.restore_mode_files)
            isEnabled = canBeItem
        }
        val group = RadioGroup(context).apply {
            addView(original)
            addView(files)
            check(if (canBeCategory || !canBeItem) original.id else files.id)
        }
        val overwriteBox = CheckBox(context).apply {
            id = R.id.restore_mode_overwrite
            setText(R.string.restore_mode_overwrite)
        }
        val padding = (context.resources.displayMetrics.density * 24).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
            addView(group)
            addView(overwriteBox)
        }
        toOriginal = original
        overwrite = overwriteBox

        val dialogParams = params
        return AlertDialog.Builder(context)
            .setTitle(dialogParams?.title ?: getString(R.string.restore_mode_title))
            .setView(content)
            .setPositiveButton(dialogParams?.positiveText ?: getString(R.string.restore_mode_restore_button)) { d, _ ->
                notifyListener(d, AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE)
            }
            .setNegativeButton(dialogParams?.negativeText ?: getString(R.string.restore_cancel)) { d, _ ->
                notifyListener(d, AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE)
            }
            .create()
            .also { isCancelable = dialogParams?.cancelable ?: true }
    }

    override fun notifyListener(dialog: DialogInterface, which: AlertDialogFragment.Listener.ButtonType) {
        val listener = findListener() ?: return
        // Only the positive answer carries the choice.
        val choice = if (which == AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE) {
            UiRestoreParams(overwrite?.isChecked == true, toOriginal?.isChecked == true)
        } else {
            null
        }
        listener.onAlertDialogEvent(dialogId, dialog, which, choice, params?.passenger)
    }

    class Factory {
        fun <T> create(params: AlertDialogFragment.DialogParams<T>, canBeCategory: Boolean, canBeItem: Boolean): RestoreModeDialogFragment<T> =
            newInstance(params, canBeCategory, canBeItem)
    }

    companion object {
        private const val ARG_CAN_BE_CATEGORY = "ARG_CAN_BE_CATEGORY"
        private const val ARG_CAN_BE_ITEM = "ARG_CAN_BE_ITEM"

        @JvmField
        val FACTORY = Factory()

        @JvmStatic
        fun <T> newInstance(params: AlertDialogFragment.DialogParams<T>, canBeCategory: Boolean, canBeItem: Boolean): RestoreModeDialogFragment<T> {
            val fragment = RestoreModeDialogFragment<T>()
            val args = Bundle()
            args.putSerializable(AlertDialogFragment.ARG_ID, params.dialogId as java.io.Serializable)
            args.putSerializable(AlertDialogFragment.ARG_PARAMS, params)
            args.putBoolean(ARG_CAN_BE_CATEGORY, canBeCategory)
            args.putBoolean(ARG_CAN_BE_ITEM, canBeItem)
            fragment.arguments = args
            return fragment
        }
    }
}
