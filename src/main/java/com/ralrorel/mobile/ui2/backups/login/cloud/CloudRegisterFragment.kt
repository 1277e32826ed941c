/*
 * Drives the cloud account registration screen: the user enters an email and password, and the
 * register button or the keyboard send action passes them to CloudRegisterPresenter. The presenter
 * calls back through the view interface methods to show or hide a progress overlay, set field
 * errors or open alert dialogs. Dialog button events come back through onAlertDialogEvent and are
 * routed to the presenter by dialog id. Layout state is kept in keyboard and progress flags, which
 * updateButtonsVisibility combines, and in two ConstraintSets cloned in onViewCreated and swapped
 * when the keyboard shows or hides. Views are bound in onViewCreated, so callbacks that touch
 * views assume it has run.
 */
package com.ralrorel.mobile.ui2.backups.login.cloud

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.archive2.DestinationDiscovery
import app.backups.flow.BackupFlowPresenter
import app.dialogs.AlertDialogFragment
import app.restore.BackupFlowProgress
import app.restore.HasDisplayMode
import app.restore.HasStateHolder
import app.restore.ListLayoutMode
import app.restore.ProgressState
import app.restore.Titled
import app.views.BackupListView
import app.views.ReturnTarget
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.TheMainActivity
import com.google.android.material.textfield.TextInputLayout
import java.io.Serializable
import app.text.TextHelper
import logging.Logger2
import app.util.AfterTextChangedWatcher
import android.transition.TransitionManager
import app.ui.KeyboardUtils2
import app.ui.applyCaptionMargin

class CloudRegisterFragment : AbstractCloudLoginFragment<CloudRegisterPresenter, BackupListView>(), BackupListView, HasStateHolder, Titled, ExpandableList,
    HasDisplayMode, TheMainActivity.RestoreModeListener,
    AlertDialogFragment.Listener<Enum<CloudRegisterFragment.DialogId>> {

    enum class DialogId {
        SHOW_ACCOUNT_ALREADY_EXISTS_ERROR,
        SHOW_NEED_TO_ACTIVATE_ACCOUNT_INFO
    }

    /**
     * Set from onKeyboardVisibilityChanged and read together with progressShown to decide which
     * controls show.
     */
    private var keyboardShown = false

    /**
     * Nothing here assigns it again, so selectedPosition reports 0.
     */
    private var titleResId: Int = 0

    /**
     * Stored by setAllExpanded and reported back as isExpanded; it does not itself change how the
     * password field shows its text.
     */
    private var passwordVisible: Boolean = false
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var passwordInput: EditText

    /**
     * True while the progress overlay is shown; only showNoBackups sets it and only showEmptyState
     * clears it.
     */
    private var progressShown = false
    private lateinit var progressBar: ProgressBar
    private lateinit var progressBackground: View
    private lateinit var fragmentFrame: ConstraintLayout

    private lateinit var registerButton: Button
    private lateinit var loginInput: EditText
    private lateinit var loginLayout: TextInputLayout
    private lateinit var termsEula: TextView

    override val title: String by lazy {
        resources.getString(R.string.fragment_cloud_register_title)
    }

    private val titleMode = ExpandableList.ExpandMode.COLLAPSE

    override val expandMode get() = titleMode

    /**
     * isSelectable2 and isCollapsible both report true through constant private fields.
     */
    override val isSelectable2 get() = backEnabled

    override val itemCount: Int
        get() = progressVisibleCount

    /**
     * Never changed in this class, so itemCount reports 0.
     */
    private var progressVisibleCount = 0

    /**
     * With neither flag set, the button and the terms are visible; with progress shown, both are
     * hidden whatever the keyboard state; with only the keyboard up, the button stays and the
     * terms are hidden. INVISIBLE keeps their space in the layout, unlike GONE.
     */
    private fun updateButtonsVisibility() {
        if (!keyboardShown && !progressShown) {
            registerButton.visibility = View.VISIBLE
            termsEula.visibility = View.VISIBLE
        } else if (progressShown) {
            registerButton.visibility = View.INVISIBLE
            termsEula.visibility = View.INVISIBLE
        } else if (keyboardShown && !progressShown) {
            registerButton.visibility = View.VISIBLE
            termsEula.visibility = View.INVISIBLE
        }
    }

    // Доступность кнопки входа или "далее".
    private fun updateRegisterEnabled() {
        // The password visibility toggle is offered only once at least one character is typed.
        val loginEnabled = 0 < passwordInput.text.length
        passwordLayout.isPasswordVisibilityToggleEnabled = loginEnabled

        // Both fields must be non-empty, so a filled email with an empty password leaves the
        // button disabled; no email format check is made here.
        registerButton.isEnabled = 0 < loginInput.text.length && 0 < passwordInput.text.length
    }

    private val backEnabled = true

    /**
     * Both dialogs act only on the positive button; every other button type does nothing. The
     * current field texts are read at click time, and the password text is turned into a CharArray
     * for the presenter.
     */
    override fun onAlertDialogEvent(dialogId: Enum<DialogId>, dialog: DialogInterface, buttonAction: AlertDialogFragment.Listener.ButtonType, extra: Any?, returnArgs: Serializable?) {
        Logger2.log("onAlertDialogEvent dialogId=$dialogId, which=$buttonAction")

        // A positive answer on the account-exists dialog signs in with the entered credentials
        // instead of registering.
        if (dialogId == DialogId.SHOW_ACCOUNT_ALREADY_EXISTS_ERROR) {
            when (buttonAction) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> {
                    presenter.signInWithExistingAccount(loginInput.text.toString(), passwordInput.text.toString().toCharArray())
                }
                else -> {}
            }
        } else if (dialogId == DialogId.SHOW_NEED_TO_ACTIVATE_ACCOUNT_INFO) {
            when (buttonAction) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> {
                    // After the activation notice, the positive button goes to the normal sign-in
                    // path with the same credentials.
                    presenter.onSignInClick(loginInput.text.toString(), passwordInput.text.toString().toCharArray())
                }
                else -> {}
            }
        }
    }

    private val layoutMode = ListLayoutMode.HIDDEN

    override val displayMode get() = layoutMode

    /**
     * Hides the progress overlay and refreshes buttons and title; the title refresh matters
     * because the progress state from stateHolder depends on progressShown.
     */
    override fun showEmptyState() {
        progressBackground.visibility = View.GONE
        progressBar.visibility = View.GONE
        progressShown = false
        updateButtonsVisibility()
        titleHolder.updateTitle()
    }

    override val isExpanded get() = passwordVisible

    override val isCollapsible get() = toolbarVisible

    private val toolbarVisible = true

    override val selectedPosition: Int get() = titleResId

    /**
     * Opens the cancelable account-already-exists dialog, whose positive button leads to
     * signInWithExistingAccount through onAlertDialogEvent.
     */
    override fun hideProgress() {
        val params = AlertDialogFragment.DialogParams<DialogId>(DialogId.SHOW_ACCOUNT_ALREADY_EXISTS_ERROR)
        params.setTitle(getString(R.string.dialog_registration_cloud_account_already_exist_title))
        params.setMessage(getString(R.string.dialog_registration_cloud_account_already_exist_message))
        params.setPositiveText(getString(R.string.button_registration_cloud_account_sign_in_caption))
        params.setNegativeText(getString(R.string.button_registration_cloud_account_ok_caption))
        params.setCancelable(true)
        fragmentNavigation.showDialog(AlertDialogFragment.FACTORY.create(params))
    }

    /**
     * A null size gives the generic short-password message; otherwise minSize both picks the
     * plural form and fills it in, so 8 selects the form for 8 and inserts 8.
     */
    override fun showMinimumSize(minSize: Int?) {
        passwordLayout.error = if (minSize == null) {
            requireContext().getString(R.string.dialog_registration_cloud_short_password_message)
        } else {
            requireContext().resources.getQuantityString(
                R.plurals.dialog_registration_cloud_short_password_message, minSize, minSize
            )
        }
    }

    /**
     * Claims only ids from this fragment's own enum, so dialogs raised by other screens are not
     * routed here.
     */
    override fun acceptsDialog(d: Enum<*>) = DialogId.values().contains(d)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cloud_register, container, false)
    }

    /**
     * Shows the invalid email message on the email field; typing in that field clears it again.
     */
    override fun close() {
        loginLayout.error = requireContext().getString(R.string.dialog_registration_cloud_invalid_email_message)
    }

    /**
     * Reuses the presenter held in presentersHolder under this key unless none exists or it was
     * built for a different id, origin, login type or create type; in those cases a new one is
     * created and attached. The scenario is reassigned on every call, so a reused presenter gets
     * the current navigation objects.
     */
    override fun initPresenter() {
        var presenter = presentersHolder.findScreen("CloudRegisterPresenter") as CloudRegisterPresenter?
        if (presenter == null || presenter.isDestinationChanged(diId, getOrigin(), getLoginType(), getCreateType())) {
            presenter = CloudRegisterPresenter.newInstance(diId, getOrigin(), getLoginType(), getCreateType())
            presentersHolder.attachScreen(presenter)
        }
        presenter.elScenario = (navigation.getScenario(BackupFlowPresenter::class.java, requireContext(), fragmentNavigation))
        this.presenter = presenter
    }

    /**
     * Shows the progress overlay over the form, hides the register button and the terms, and
     * refreshes the title.
     */
    override fun showNoBackups() {
        progressBackground.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        progressShown = true
        updateButtonsVisibility()
        titleHolder.updateTitle()
    }

    /**
     * Not cancelable, so the user has to press the positive button, which then starts sign-in
     * through onAlertDialogEvent.
     */
    override fun showMessage2(email: String) {
        val params = AlertDialogFragment.DialogParams<DialogId>(DialogId.SHOW_NEED_TO_ACTIVATE_ACCOUNT_INFO)
        params.setTitle(getString(R.string.dialog_registration_need_to_activate_account_title))
        params.setMessage(getString(R.string.dialog_registration_need_to_activate_account_message, email))
        params.setPositiveText(getString(R.string.button_need_to_activate_account_ok_caption))
        params.setCancelable(false)
        fragmentNavigation.showDialog(AlertDialogFragment.FACTORY.create(params))
    }

    /**
     * sceneShown is the layout as inflated; sceneProgress is the same layout with the register
     * button pinned to the parent bottom and the terms hidden, and it is applied while the
     * keyboard is up.
     */
    private val sceneShown = ConstraintSet()
    private val sceneProgress = ConstraintSet()

    override fun onKeyboardVisibilityChanged(shown: Boolean) {
        keyboardShown = shown
        val frame = this.fragmentFrame

        // Must run before applyTo so the starting layout is captured and the switch between the
        // two constraint sets is animated.
        TransitionManager.beginDelayedTransition(frame)
        if (shown) {
            sceneProgress.applyTo(frame)
        } else {
            sceneShown.applyTo(frame)
        }

        updateButtonsVisibility()
    }

    override fun setAllExpanded(expanded: Boolean) {
        passwordVisible = expanded
    }

    /**
     * Only the empty-backup-list target gets a step indicator, step 2 of 3, whose state is TITLE
     * while progress is shown and PROGRESS_TITLE otherwise; every other target returns null. The
     * when lists each enum value with no else, so a new ReturnTarget value has to be added here
     * for it to compile.
     */
    override val stateHolder: BackupFlowProgress? get() {
        val target = getLoginType()
        return when (target) {
            ReturnTarget.FOR_NEW_BACKUP_LIST_EMPTY -> BackupFlowProgress(2, 3, if (progressShown) ProgressState.TITLE else ProgressState.PROGRESS_TITLE)
            ReturnTarget.FOR_NEW_BACKUP -> null
            ReturnTarget.FOR_ARCHIVES -> null
            ReturnTarget.FOR_SETTINGS -> null
            ReturnTarget.FOR_RELOGIN -> null
            ReturnTarget.FOR_BACK_TO_BACKUP -> null
            ReturnTarget.FOR_ARCHIVE_PASSWORD -> null
            ReturnTarget.FOR_MANDATORY_LOGIN -> null
        }
    }

    /**
     * Hides the keyboard as the view goes away; loginInput is still bound at this point.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        KeyboardUtils2.hideKeyboard(loginInput.context, loginInput)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentFrame = view.findViewById(R.id.fragment_frame)
        progressBackground = view.findViewById(R.id.progress_background)
        progressBar = view.findViewById(R.id.progress)
        loginLayout = view.findViewById(R.id.email_layout)
        loginInput = view.findViewById(R.id.email)
        // Editing either field clears its error and rechecks whether registering is allowed.
        loginInput.addTextChangedListener(
            AfterTextChangedWatcher {
                loginLayout.error = null
                updateRegisterEnabled()
            })
        passwordInput = view.findViewById(R.id.password)
        passwordInput.addTextChangedListener(
            AfterTextChangedWatcher {
                passwordLayout.error = null
                updateRegisterEnabled()
            })
        // The keyboard send action triggers the register button's click handler; other actions
        // return false and are left to default handling.
        passwordInput.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                registerButton.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        passwordLayout = view.findViewById(R.id.password_layout)
        registerButton = view.findViewById(R.id.button_register)
        termsEula = view.findViewById<TextView>(R.id.terms_eula)

        // Fills the caption with the terms and license URLs, then makes those links clickable.
        TextHelper.setFormattedText(requireContext(),
            termsEula,
            R.string.fragment_cloud_register_terms_privacy_caption,
            R.string.cloud_registration_terms_url,
            R.string.cloud_registration_eula_url)
        TextHelper.linkify(termsEula)

        // Hides the keyboard before passing the entered email and password text to the presenter.
        registerButton.setOnClickListener {
            KeyboardUtils2.hideKeyboard(loginInput.context, loginInput)
            presenter.onRegisterClick(loginInput.text.toString(), passwordInput.text.toString())
        }

        // Sets the initial toggle and button state, so it has to run after passwordLayout and
        // registerButton are bound above.
        updateRegisterEnabled()

        // Both sets copy the current layout before sceneProgress is modified, so sceneShown can
        // restore the original constraints.
        sceneShown.clone(fragmentFrame)
        sceneProgress.clone(fragmentFrame)
        sceneProgress.connect(R.id.button_register, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        sceneProgress.setVisibility(R.id.terms_eula, View.INVISIBLE)

        // The caption margin depends on whether stateHolder yields a step indicator. Presenter
        // state is restored last, once all views and listeners exist, so its callbacks can touch
        // them.
        applyCaptionMargin(stateHolder, view.findViewById<View>(R.id.caption))
        presenter.onRestoreState(savedInstanceState)
    }

    override fun showError(t: Throwable) {
        showError(t, null)
    }

    /**
     * Builds the fragment with no login or password arguments, so getLogin returns null for it.
     */
    companion object Factory {
        fun newInstance(
            id: String,
            origin: String,
            loginType: ReturnTarget,
            createType: DestinationDiscovery.DiscoveryStatus
        ): CloudRegisterFragment {
            val result = CloudRegisterFragment()
            result.arguments = buildArguments(id, origin, loginType, createType)
            return result
        }
    }
}
