/*
 * Shows the screen where a backup destination gets a password: two password fields, a
 * save-password checkbox and an encrypt button. User input goes to EncryptBackupPresenter, which
 * validates it, runs the encryption and calls back through EncryptBackupView to show field errors
 * and switch the button on or off. The presenter is reused from presentersHolder only while it
 * serves the same destination id. Two ConstraintSet snapshots are taken in onViewCreated, and
 * keyboard visibility switches the layout between them, so that setup must run before any keyboard
 * callback.
 */
package app.obberio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.AbsPresenterFragment
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.IndicatorHolder
import com.ralrorel.mobile.ui.TheMainActivity
import com.google.android.material.textfield.TextInputLayout
import androidx.transition.TransitionManager
import app.backups.flow.BackupFlowPresenter
import app.restore.HasDisplayMode
import app.restore.ListLayoutMode
import app.restore.Titled
import app.util.AfterTextChangedWatcher
import app.ui.KeyboardUtils2

class EncryptBackupFragment : AbsPresenterFragment<EncryptBackupPresenter, EncryptBackupView>(), EncryptBackupView, Titled,
    IndicatorHolder, ExpandableList, HasDisplayMode, TheMainActivity.RestoreModeListener {
    override val indicatorStyle = IndicatorHolder.IndicatorStyle.CROSS
    override val expandMode = ExpandableList.ExpandMode.COLLAPSE
    override val isSelectable2: Boolean = true
    override val itemCount = 0
    override val selectedPosition: Int = 0

    override val title: String
        get() {
            return getString(R.string.fragment_encrypt_backup_title)
        }

    override val displayMode = ListLayoutMode.HIDDEN
    override val isCollapsible = true
    override var isExpanded: Boolean = false
        private set
    private lateinit var fragmentFrame: ConstraintLayout
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var password: EditText
    private lateinit var passwordCopyLayout: TextInputLayout
    private lateinit var passwordCopy: EditText
    private lateinit var savePassword: CheckBox
    private lateinit var encryptButton: Button
    /**
     * One watcher serves both fields. Any edit clears both errors and shows each visibility toggle
     * only while its field has text. It enables the button only when both fields are non-empty, so
     * "abc" with an empty copy leaves it disabled.
     */
    private val passwordWatcher = AfterTextChangedWatcher {
        passwordLayout.isPasswordVisibilityToggleEnabled = password.text.isNotEmpty()
        passwordCopyLayout.isPasswordVisibilityToggleEnabled = passwordCopy.text.isNotEmpty()
        clearErrors()

        encryptButton.isEnabled = (password.text.isNotEmpty() && passwordCopy.text.isNotEmpty())
    }
    /**
     * Both sets are cloned from the inflated layout in onViewCreated. hiddenConstraints stays
     * unmodified and restores the original layout when the keyboard closes.
     */
    private val hiddenConstraints = ConstraintSet()
    private val visibleConstraints = ConstraintSet()

    companion object {
        // The id is stored under "di_id", the same key the presenter's own newInstance uses.
        fun newInstance(id: String) = EncryptBackupFragment().apply {
            arguments = Bundle().apply {
                putString("di_id", id)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_encrypt_backup, container, false)
    }

    /**
     * An attached presenter is reused only when its diId matches this fragment's, so a different
     * destination always gets a new one. The scenario is set again before each attach.
     */
    override fun initPresenter() {
        presenter = (presentersHolder.findScreen(EncryptBackupPresenter.TAG) as EncryptBackupPresenter?)
            ?.takeIf { found ->
                found.diId == diId
            } ?: EncryptBackupPresenter.newInstance(diId)
        presenter.setScenario(navigation.getScenario(BackupFlowPresenter::class.java, requireContext(), fragmentNavigation))
        presentersHolder.attachScreen(presenter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fragmentFrame = view.findViewById(R.id.fragment_frame)
        passwordLayout = view.findViewById(R.id.password_layout)
        password = view.findViewById(R.id.password)
        passwordCopyLayout = view.findViewById(R.id.password_copy_layout)
        passwordCopy = view.findViewById(R.id.password_copy)
        savePassword = view.findViewById(R.id.cb_save_password)
        encryptButton = view.findViewById(R.id.button_encrypt)

        // Both fields share the watcher, so the state is recomputed from both fields whichever one
        // changed.
        password.addTextChangedListener(passwordWatcher)
        passwordCopy.addTextChangedListener(passwordWatcher)

        // The raw Editables are passed on; the presenter does the trimming, the empty check and
        // the comparison.
        encryptButton.setOnClickListener {
            App.analytics.logEvent("backup_setup_encrypt")
            KeyboardUtils2.hideKeyboard(password.context, password)
            presenter.encryptBackup(password.text, passwordCopy.text, savePassword.isChecked)
        }

        // The snapshots must be taken after fragmentFrame is bound and before the first keyboard
        // callback, because applyTo depends on them.
        hiddenConstraints.clone(fragmentFrame)
        visibleConstraints.clone(fragmentFrame)
        // In this state the encrypt button is hidden and placed below the save-password checkbox
        visibleConstraints.setVisibility(R.id.button_encrypt, View.INVISIBLE)
        visibleConstraints.connect(R.id.button_encrypt, ConstraintSet.TOP, R.id.cb_save_password, ConstraintSet.BOTTOM)

        // Runs last so that the presenter's first view calls (clearing fields, disabling the
        // button) act on views that are already bound.
        presenter.onViewReady(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()

        KeyboardUtils2.hideKeyboard(password.context, password)
    }

    override fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        // Starting the transition before applyTo makes the constraint change animate instead of
        // jumping.
        TransitionManager.beginDelayedTransition(fragmentFrame)
        if (isVisible) {
            visibleConstraints.applyTo(fragmentFrame)
        } else {
            hiddenConstraints.applyTo(fragmentFrame)
        }
    }

    override fun showPasswordEmptyError() {
        passwordLayout.error = getString(R.string.error_empty_password)
    }

    override fun showPasswordMismatchError() {
        passwordCopyLayout.error = getString(R.string.error_unequals_password)
    }

    /**
     * setText(null) fires the watcher, which clears errors again and disables the button because
     * both fields are now empty.
     */
    override fun clearPasswordFields() {
        clearErrors()
        password.setText(null)
        passwordCopy.setText(null)
    }

    private fun clearErrors() {
        passwordLayout.error = null
        passwordCopyLayout.error = null
    }

    override fun enableEncryptButton() {
        encryptButton.isEnabled = true
    }

    override fun disableEncryptButton() {
        encryptButton.isEnabled = false
    }

    /**
     * Only records the flag; the layout is not changed.
     */
    override fun setAllExpanded(isExpanded: Boolean) {
        this.isExpanded = isExpanded
    }
}
