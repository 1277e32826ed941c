/*
 * Shows a dialog that asks for a password, or in the NOT_FOUND case offers a new backup instead,
 * and reports the result through PasswordListener. newInstance puts the caption type and any
 * earlier password into the arguments, and the lazy properties read them back once the view is
 * built. onViewCreated fills in the text for the chosen caption and wires the buttons, and a text
 * watcher keeps the error, the visibility toggle and the positive button in step with the field.
 * When the dialog closes, the top fragment of TheMainActivity is told through
 * ProgressCallbacks.onProgressStart.
 */
package app.zalvalix

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.TheMainActivity
import com.google.android.material.textfield.TextInputLayout
import app.ui.KeyboardUtils2
import app.restore.ProgressCallbacks
import app.util.AfterTextChangedWatcher
import app.util.ResourceStrings

internal class MigrationEnterPasswordFragment : DialogFragment() {

    companion object {
        /**
         * Picks the caption. NOT_FOUND also hides the password field and the negative button, and
         * turns the positive button into a new-backup action.
         */
        enum class CaptionType {
            INITIAL_PASSWORD,
            ANOTHER_PASSWORD,
            WRONG_PASSWORD,
            NOT_FOUND
        }

        /**
         * The values go into the arguments Bundle rather than fields, so a recreated fragment
         * still has them; a null previousPassword is stored as null.
         */
        fun newInstance(type: CaptionType, previousPassword: String?): MigrationEnterPasswordFragment {
            val fragment = MigrationEnterPasswordFragment()
            val arguments = Bundle()
            arguments.putSerializable("data", type)
            arguments.putString("previous_password", previousPassword)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Bundle.getString with a default returns "" both when the key is absent and when null was
     * stored. requireArguments throws if the fragment was not built through newInstance.
     */
    private val prevPassword: String by lazy {
        requireArguments().getString("previous_password", "")
    }
    private val captionType: CaptionType by lazy {
        requireArguments().getSerializable("data") as CaptionType
    }

    private lateinit var containerLayout: ConstraintLayout
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var caption: TextView
    private lateinit var password: EditText
    private lateinit var positiveBtn: Button
    private lateinit var negativeBtn: Button

    /**
     * Any edit clears the error, so a WRONG_PASSWORD error stays only until the user first types.
     * For NOT_FOUND the positive button stays enabled with an empty field, because no password is
     * asked for there.
     */
    private val textWatcher = AfterTextChangedWatcher {
        passwordLayout.error = null
        passwordLayout.isPasswordVisibilityToggleEnabled = password.text.isNotEmpty()
        positiveBtn.isEnabled = captionType == CaptionType.NOT_FOUND || password.text.isNotEmpty()
    }

    interface PasswordListener {
        fun onPasswordEntered(dialog: MigrationEnterPasswordFragment, password: String)
        fun onCancel()
    }

    /**
     * This is held only in memory and calls use ?., so a recreated instance reports nothing until
     * setListener is called again.
     */
    private var listener: PasswordListener? = null

    fun setListener(listener: PasswordListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Asked for before the dialog's content is set, because a window feature can only be
        // requested at that point.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_migration_enter_password, container, false)
        return root
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onStart() {
        super.onStart()

        // Set in onStart because the dialog's window exists by then; it gives the dialog full
        // width and a height that fits its content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A Dialog keeps only one dismiss listener, so setting this one takes the place of the
        // fragment's own.
        dialog?.setOnDismissListener {
            // The fragment's own dismiss handling runs first, so a dialog closed by back or by a tap
            // outside is removed as the buttons' dismiss() removes it.
            onDismiss(it)
            // Let the current top fragment react once this dialog is dismissed
            if (activity is TheMainActivity) {
                val topFragment = (activity as TheMainActivity).getTopFragment()
                if (topFragment is ProgressCallbacks) {
                    topFragment.onProgressStart()
                }
            }
        }
    }

    /** Back or a tap outside the dialog cancels it, as the negative button does. */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel()
    }

    override fun onStop() {
        super.onStop()
        // The password field is initialized in onViewCreated, which always runs before onStop.
        KeyboardUtils2.hideKeyboard(password.context, password)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        containerLayout = view.findViewById(R.id.migration_container_layout)
        passwordLayout = view.findViewById(R.id.migration_password_layout)
        password = view.findViewById(R.id.migration_password)
        caption = view.findViewById(R.id.migration_caption)
        positiveBtn = view.findViewById(R.id.migration_positive_button)
        negativeBtn = view.findViewById(R.id.migration_negative_button)

        password.setText(prevPassword)
        // Puts the cursor after the prefilled text; for example, a previous password of 8
        // characters puts the selection at 8.
        password.setSelection(prevPassword.length)
        // Added after setText, so prefilling the field does not run the watcher.
        password.addTextChangedListener(textWatcher)

        when (captionType) {
            CaptionType.INITIAL_PASSWORD -> {
                caption.text = ResourceStrings.toSpanned(getText(R.string.migration_enter_password_caption_initial).toString())
            }

            CaptionType.ANOTHER_PASSWORD -> {
                caption.setText(R.string.migration_enter_password_caption_another_pass)
            }

            CaptionType.WRONG_PASSWORD -> {
                caption.setText(R.string.migration_enter_password_caption_wrong_pass)
                passwordLayout.error = getString(R.string.migration_error_wrong_password)
            }

            CaptionType.NOT_FOUND -> {
                caption.setText(R.string.migration_enter_password_caption_not_found)
                positiveBtn.setText(R.string.migration_action_new_backup)

                // The dimension becomes the container's bottom padding, and its left, top and
                // right padding are kept.
                val topPadding = resources.getDimensionPixelOffset(R.dimen.items_margin_normal)
                containerLayout.setPadding(
                    containerLayout.paddingLeft,
                    containerLayout.paddingTop,
                    containerLayout.paddingRight,
                    topPadding
                )
                negativeBtn.visibility = View.GONE
                passwordLayout.visibility = View.GONE
            }
        }

        positiveBtn.setOnClickListener {
            KeyboardUtils2.hideKeyboard(password.context, password)

            // For NOT_FOUND the new-backup choice is reported as onCancel; every other type hands
            // over the field's current text along with this dialog.
            when (captionType) {
            CaptionType.NOT_FOUND -> {
                    listener?.onCancel()
                }
                else -> {
                    listener?.onPasswordEntered(this, password.text.toString())
                }
            }
            // dismiss() runs after the listener call, so the listener gets the dialog while it is
            // still showing.
            dismiss()
        }

        negativeBtn.setOnClickListener {
            KeyboardUtils2.hideKeyboard(password.context, password)
            listener?.onCancel()
            dismiss()
        }
    }
}
