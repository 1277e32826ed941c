/*
 * Shows a dialog that asks for an archive password and reports the result to the hosting context,
 * which must implement EnterPasswordListener. The destination, archive, repository item and any
 * previous attempt travel in the arguments bundle and are read lazily. Accept and cancel both go
 * through submitPassword to the listener; cancel sends a null password. The text watcher
 * recomputes the accept state on each edit, and a supplied previous password prefills the field
 * and shows a wrong-password error.
 */
package app.zalvalix

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import app.backup.model3.ItemId
import app.ui.KeyboardUtils2
import logging.Logger2
import app.util.AfterTextChangedWatcher
import com.ralrorel.cyberb2c.R
import com.google.android.material.textfield.TextInputLayout

class EnterPasswordDialogFragment : DialogFragment() {
    companion object {
        /**
         * Stores the keys the lazy getters read back; a null prevPsw marks a first attempt, so no
         * wrong-password error is shown.
         */
        fun newInstance(destinationId: String, archiveId: String,
                        repositoryObjectId: ItemId, prevPsw: String?): EnterPasswordDialogFragment {
            val fragment = EnterPasswordDialogFragment()
            fragment.setArguments(Bundle().apply {
                putString("di_id", destinationId)
                putString("archive_id", archiveId)
                putSerializable("rep_object_id", repositoryObjectId )
                putString("password", prevPsw)
            })
            return fragment
        }
    }

    private lateinit var passwordLayout: TextInputLayout
    private lateinit var passwordField: EditText
    private lateinit var acceptButton: Button
    private lateinit var cancelButton: Button
    private lateinit var savePasswordCheckBox: CheckBox

    /**
     * Each value is read from the bundle on first access only, so it must not be touched before
     * arguments are set; the !! throws if the key is absent.
     */
    private val destinationIdLazy = lazy { requireArguments().getString("di_id")!! }
    private val archiveIdLazy = lazy { requireArguments().getString("archive_id")!! }
    private val repositoryIdLazy = lazy { requireArguments().getSerializable("rep_object_id") as ItemId }
    private val passwordLazy = lazy { requireArguments().getString("password") }

    private val destinationId get() = destinationIdLazy.value
    private val archiveId get() = archiveIdLazy.value
    private val repositoryObjectId get() = repositoryIdLazy.value
    private val prevPassword get() = passwordLazy.value

    private var listener: EnterPasswordListener? = null
    private val passwordWatcher = AfterTextChangedWatcher { onPasswordTextChanged() }

    private fun onPasswordTextChanged() {
        updateAcceptState()
    }

    private fun onAcceptClicked(view: View) {
        val password = passwordField.text

        // An empty password shows an error in the layout instead of reaching the listener.
        if (password.isEmpty()) {
            showError(getString(R.string.error_empty_password))
            return
        }
        KeyboardUtils2.hideKeyboard(passwordField.context, passwordField)
        // The dialog stays open after accepting, so the listener decides whether to dismiss it or
        // call showError.
        submitPassword(passwordField.text.toString(), savePasswordCheckBox.isChecked)
    }

    private fun onCancelClicked(view: View) {
        KeyboardUtils2.hideKeyboard(passwordField.context, passwordField)
        // A null password tells the listener that the input was cancelled
        submitPassword(null, true)
        // Only the cancel path dismisses the dialog itself.
        dismiss()
    }

    private fun updateAcceptState() {
        // Any edit clears a shown error, including the wrong-password message set in
        // onViewCreated.
        passwordLayout.error = null
        // The visibility toggle and the accept button are both off while the field is empty.
        passwordLayout.isPasswordVisibilityToggleEnabled = passwordField.text.isNotEmpty()
        acceptButton.isEnabled = passwordField.text.isNotEmpty()
    }

    private fun submitPassword(password: String?, savePassword: Boolean) {
        // listener is null once onDetach has run, so a submission after that is dropped.
        listener?.onPasswordSubmitted(this, destinationId, archiveId, repositoryObjectId, password, savePassword)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Requesting the feature here comes before DialogFragment sets the dialog's content, which
        // a window feature request requires.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails at attach time rather than silently dropping submissions later.
        if (context is EnterPasswordListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement ${EnterPasswordListener::class.java.name}")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_enter_password, container, false)
    }

    fun showError(error: String) {
        passwordLayout.error = error
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog to full screen width while its height follows the content.
        getDialog()?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onStop() {
        super.onStop()

        // Relies on the views bound in onViewCreated, since passwordField is lateinit.
        KeyboardUtils2.hideKeyboard(passwordField.context, passwordField)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        passwordLayout = view.findViewById(R.id.password_layout)
        passwordField = view.findViewById(R.id.password)
        acceptButton = view.findViewById(R.id.accept_button)
        cancelButton = view.findViewById(R.id.cancel_button)
        savePasswordCheckBox = view.findViewById(R.id.cb_save_password)

        // The watcher is attached before setText so prefilling also runs updateAcceptState and
        // enables accept when a previous password exists.
        passwordField.addTextChangedListener(passwordWatcher)
        acceptButton.setOnClickListener { onAcceptClicked(it) }
        cancelButton.setOnClickListener { onCancelClicked(it) }
        passwordField.setText(prevPassword)
        // Puts the cursor at the end of the prefilled text, or at 0 when there is none.
        passwordField.setSelection(prevPassword?.length ?: 0)
        // Must follow setText, because the watcher fired by setText clears the error.
        if(prevPassword != null) showError(getString(R.string.error_wrong_password))

        Logger2.debug("Created for $destinationId, $archiveId")
    }

    /**
     * A null password means the user cancelled; the dialog instance is passed so the receiver can
     * dismiss it or call showError.
     */
    interface EnterPasswordListener {
        fun onPasswordSubmitted(dialog: EnterPasswordDialogFragment, destinationId: String, archiveId: String,
                                repositoryObjectId: ItemId, password: String?, savePassword: Boolean)
    }
}
