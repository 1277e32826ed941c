/*
 * Runs the cloud-account sign-in screen: it binds the form views, passes what the user enters to a
 * CloudLoginPresenter and acts as the view that this presenter drives back. initPresenter reuses
 * the presenter kept in presentersHolder unless the destination in the arguments has changed.
 * onViewCreated then wires the listeners according to AppConfig flags, fills the fields from the
 * arguments only on a first creation, and calls presenter.onViewReady last. The presenter's
 * callbacks switch between the progress and form states, reveal the password step, or open alert
 * dialogs tagged with DialogId. Button events from those dialogs come back through
 * onAlertDialogEvent and are routed to the presenter. The showingProgress flag is shared state: it
 * is written by the progress toggles and read by indicatorStyle and stateHolder.
 */
package com.ralrorel.mobile.ui2.backups.login.cloud

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.graphics.drawable.DrawableCompat
import app.archive2.DestinationDiscovery
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.BackHandler
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.IndicatorHolder
import com.ralrorel.mobile.ui.MainActivityPresenter
import com.ralrorel.mobile.ui.TheMainActivity
import com.google.android.material.textfield.TextInputLayout
import app.backup.model2.AppConfig
import app.dialogs.AlertDialogFragment
import app.dialogs.AlertDialogFragment.Listener.ButtonType as ButtonAction
import app.dialogs.ChangeServerDialogFragment
import app.backups.flow.BackupFlowPresenter
import app.ui.KeyboardUtils2
import logging.Logger
import app.restore.BackupFlowProgress
import app.restore.HasDisplayMode
import app.restore.HasStateHolder
import app.restore.ListLayoutMode
import app.restore.ProgressState
import app.restore.Selectable
import app.restore.Titled
import android.transition.TransitionManager
import app.util.AfterTextChangedWatcher
import app.util.ViewUtils
import app.views.AppContextHolder
import app.views.MainView
import app.views.ReturnTarget
import java.io.Serializable

/**
 * Serves as the presenter's view and as the listener for its own dialogs, so every dialog shown
 * here reports back through onAlertDialogEvent.
 */
class CloudLoginFragment : AbstractCloudLoginFragment<CloudLoginPresenter, MainView>(),
    MainView,
    HasStateHolder,
    Titled,
    ExpandableList,
    HasDisplayMode,
    IndicatorHolder,
    Selectable,
    BackHandler,
    AlertDialogFragment.Listener<Enum<CloudLoginFragment.DialogId>> {

    companion object {

        /**
         * login and password default to null. The password travels as a CharArray, and
         * onViewCreated reads it once and then clears it from the arguments.
         */
        fun newInstance(
            id: String,
            origin: String,
            loginType: ReturnTarget,
            createType: DestinationDiscovery.DiscoveryStatus,
            login: String? = null,
            password: CharArray? = null,
        ): CloudLoginFragment =
            CloudLoginFragment().apply {
                // The arguments are set before the fragment is attached, so initPresenter and
                // onViewCreated can read them through the getters of the base class.
                arguments = AbstractCloudLoginFragment.buildArguments(id, origin, loginType, createType, login, password)
            }

    }

    /**
     * Each constant tags one dialog. acceptsDialog claims only these constants, and
     * onAlertDialogEvent branches on them to pick the presenter call.
     */
    enum class DialogId {
        SHOW_ACCOUNT_DISABLED_EXCEPTION,
        SHOW_BACKUP_PERMISSION_EXCEPTION,
        SHOW_SWITCH_ACCOUNT_DIALOG,
        SHOW_INCORRECT_LOGIN_PASSWORD,
        SHOW_CHANGE_SERVER_DIALOG
    }

    /**
     * Lazy, so the resources are read only on the first access to title, once the fragment has a
     * context. The brand name is put into the title format string.
     */
    private val titleLazy = lazy {
        resources.getString(
            R.string.fragment_cloud_login_title,
            resources.getString(R.string.brand_name)
        )
    }
    override val title: String
        get() = titleLazy.value

    private lateinit var background: View

    private lateinit var progress: ProgressBar

    private lateinit var login: EditText

    private lateinit var password: EditText

    private lateinit var passwordLayout: TextInputLayout

    private lateinit var signIn: Button

    private lateinit var forgot: Button

    private lateinit var createAccount: Button

    private lateinit var register: Button

    private lateinit var signUpMobileApp: ViewGroup

    private lateinit var goToMobileApp: TextView

    private lateinit var submitRequestFrame: ViewGroup

    private lateinit var debugLayout: ViewGroup

    private lateinit var changeServerUrlView: TextView

    private lateinit var enableOauth: CheckBox

    private lateinit var enableDebugDevOptions: ImageView

    private lateinit var root: ViewGroup

    override val expandMode: ExpandableList.ExpandMode = ExpandableList.ExpandMode.COLLAPSE

    override var isExpanded: Boolean = false

    override val isSelectable2: Boolean = true

    override fun isSelectable(): Boolean = isSelectable2

    override fun setAllExpanded(isExpanded: Boolean) {
        this.isExpanded = isExpanded
    }

    override val isCollapsible: Boolean = true

    override val displayMode: ListLayoutMode = ListLayoutMode.HIDDEN

    override val selectedPosition: Int = 0

    override val itemCount: Int = 0

    /**
     * For FOR_MANDATORY_LOGIN the style is NONE while a request runs and CROSS otherwise. For
     * example, a mandatory login with showingProgress set to true gives NONE. Every other login
     * type gets ARROW.
     */
    override val indicatorStyle: IndicatorHolder.IndicatorStyle
        get() = if (getLoginType() == ReturnTarget.FOR_MANDATORY_LOGIN) {
            if (showingProgress) IndicatorHolder.IndicatorStyle.NONE else IndicatorHolder.IndicatorStyle.CROSS
        } else {
            IndicatorHolder.IndicatorStyle.ARROW
        }

    /**
     * Only FOR_NEW_BACKUP_LIST_EMPTY builds a BackupFlowProgress, with 2 and 3 and a state that
     * depends on showingProgress. The when is an expression with no else, so it must list every
     * ReturnTarget value, and a new value needs a branch here.
     */
    override val stateHolder: BackupFlowProgress?
        get() = when (getLoginType()) {
            ReturnTarget.FOR_NEW_BACKUP_LIST_EMPTY -> {
                BackupFlowProgress(
                    2,
                    3,
                    if (showingProgress) {
                        ProgressState.TITLE
                    } else {
                        ProgressState.PROGRESS_TITLE
                    }
                )
            }
            ReturnTarget.FOR_NEW_BACKUP,
            ReturnTarget.FOR_ARCHIVES,
            ReturnTarget.FOR_SETTINGS,
            ReturnTarget.FOR_RELOGIN,
            ReturnTarget.FOR_BACK_TO_BACKUP,
            ReturnTarget.FOR_ARCHIVE_PASSWORD,
            ReturnTarget.FOR_MANDATORY_LOGIN -> {
                null
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_cloud_login, container, false)

    /**
     * Request code 1 matches the one used in openIntent. A missing intent and any result other
     * than RESULT_OK both reach the presenter as null, so it gets a single failure signal. Other
     * request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request code used by openIntent for the OAuth flow
            1 -> {
                presenter.deliverIntent(
                    if (data == null || resultCode != Activity.RESULT_OK) {
                        null
                    } else {
                        data
                    }
                )
            }
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        appContextHolder = AppContextHolder(requireContext())

        root = view.findViewById(R.id.root)
        background = view.findViewById(R.id.progress_background)
        progress = view.findViewById(R.id.progress)
        login = view.findViewById(R.id.email)
        password = view.findViewById(R.id.password)
        passwordLayout = view.findViewById(R.id.password_layout)
        signIn = view.findViewById(R.id.button_sign_in)
        forgot = view.findViewById(R.id.button_forgot)
        createAccount = view.findViewById(R.id.button_create_account)
        register = view.findViewById(R.id.button_register)
        submitRequestFrame = view.findViewById(R.id.submit_request_layout)
        signUpMobileApp = view.findViewById(R.id.ralrorel_mobile_sign_up)
        goToMobileApp = view.findViewById(R.id.go_to_ralrorel_mobile)
        debugLayout = view.findViewById(R.id.debug_layout)
        changeServerUrlView = view.findViewById(R.id.change_server_url)
        enableOauth = view.findViewById(R.id.cb_enable_oauth)
        enableDebugDevOptions = view.findViewById(R.id.enable_debug_dev_options)

        enableDebugDevOptions.setOnClickListener { view -> onDebugOptionsClick(view) }
        // The local value is captured by the sign-in listener below, so the OAuth checkbox is
        // consulted only when the debug menu was enabled at the time the view was created.
        var debugDevOptionsEnabled = false
        // The submit-request frame is visible and clickable only when the feature flag is on.
        if (AppConfig.isSubmitRequestEnabled) {
            submitRequestFrame.visibility = View.VISIBLE
            submitRequestFrame.setOnClickListener { view -> onSubmitRequestClick(view) }
        } else {
            submitRequestFrame.visibility = View.GONE
        }
        // These two visibilities are set the same way whatever the flags are.
        signUpMobileApp.visibility = View.GONE
        createAccount.visibility = View.VISIBLE
        if (AppConfig.isDebugMenuEnabled) {
            debugLayout.visibility = View.VISIBLE
            changeServerUrlView.setOnClickListener { view -> onChangeServerUrlClick(view) }
            debugDevOptionsEnabled = true

        } else {
            debugLayout.visibility = View.GONE
        }
        // Every edit of the login re-evaluates whether sign-in can be enabled.
        login.addTextChangedListener(AfterTextChangedWatcher { refreshSignInState() })
        val onPasswordEditorAction =
            TextView.OnEditorActionListener { v, actionId, event ->
                onPasswordEditorAction(v, actionId, event)
            }
        // In email-first mode the screen starts with only the login field. The password field and
        // the forgot button appear later through showOnboarding.
        if (AppConfig.isEmailFirstLogin) {
            passwordLayout.visibility = View.GONE
            forgot.visibility = View.GONE
            // The low 8 bits hold the IME action, so they are cleared and then IME_ACTION_SEND is
            // set, while the higher flag bits are kept. For example, IME_ACTION_DONE (6) becomes
            // IME_ACTION_SEND (4).
            login.imeOptions = login.imeOptions and 0xFF.inv() or EditorInfo.IME_ACTION_SEND
            login.setImeActionLabel(
                getString(R.string.action_sign_in_short),
                EditorInfo.IME_ACTION_SEND
            )
            // The same listener serves both fields, so pressing Send on the keyboard from either
            // field taps sign-in only when the button is enabled.
            login.setOnEditorActionListener(onPasswordEditorAction)
            // Editing the login again hides the password field shown for the previous login
            login.addTextChangedListener(AfterTextChangedWatcher {
                if (passwordLayout.visibility == View.VISIBLE) {
                    TransitionManager.beginDelayedTransition(root)
                    // The password is cleared before the field is hidden, so an old password can
                    // never be submitted with a login that has changed.
                    password.setText("")
                    passwordLayout.visibility = View.GONE
                }
            })
            password.addTextChangedListener(AfterTextChangedWatcher { refreshSignInState() })
            password.setOnEditorActionListener(onPasswordEditorAction)
        } else {
            // Outside email-first mode, only the password field handles the keyboard's Send
            // action.
            password.addTextChangedListener(AfterTextChangedWatcher { refreshSignInState() })
            password.setOnEditorActionListener(onPasswordEditorAction)
        }
        signIn.setOnClickListener { view -> onSignInClick(debugDevOptionsEnabled, view) }
        forgot.setOnClickListener { view -> onForgotPasswordClick(view) }
        createAccount.setOnClickListener { view -> onCreateAccountClick(view) }
        register.setOnClickListener { view -> onRegisterClick(view) }
        // Sets the button state before any text is restored. The setText calls below fire the
        // watchers again, which updates the state once more.
        refreshSignInState()
        // Runs only on a first creation. After the fragment is recreated, the EditTexts restore
        // their own text, and the password argument has already been cleared.
        if (savedInstanceState == null) {
            login.setText(getLogin())
            // The password is read from the arguments as a CharArray. Putting null under the same
            // key afterwards means it is not applied a second time.
            val intentPassword = arguments!!.getSerializable("password")
            password.setText(if (intentPassword == null) null else String((intentPassword as CharArray)))
            arguments!!.putSerializable("password", null)
        }
        // Called last, because the presenter's callbacks touch the views and listeners set up
        // above.
        presenter.onViewReady(savedInstanceState)
    }

    private var appContextHolder: AppContextHolder? = null

    /**
     * Set by showDialog and cleared by showSummary. Each of these then calls
     * titleHolder.updateTitle, and indicatorStyle and stateHolder read the flag.
     */
    private var showingProgress = false

    /**
     * The visibility toggle on the password appears only when the password has text. Sign-in needs
     * a non-empty login. When authorization is required and the password field is visible, it also
     * needs a password. For example, login "a" with an empty, visible password stays disabled,
     * while the same login with the password field hidden is enabled.
     */
    private fun refreshSignInState() {
        val isPasswordEmpty = password.text.isEmpty()
        passwordLayout.isPasswordVisibilityToggleEnabled = !isPasswordEmpty

        val isUsernameEmpty = login.text.isEmpty()
        var isEnable = !isUsernameEmpty
        if (isEnable) {
            if (presenter.isAuthorizationRequired) {
                isEnable = if (passwordLayout.visibility == View.VISIBLE) {
                    !isPasswordEmpty
                } else true
            }
        }
        signIn.isEnabled = isEnable
    }

    override fun onActivated(activating: Boolean) {
        super.onActivated(activating)

        titleHolder.updateTitle()
    }

    override fun onStop() {
        super.onStop()
        // Hides the soft keyboard whenever the fragment stops, so it does not stay on screen over
        // the next screen.
        KeyboardUtils2.hideKeyboard(login.context, login)
    }

    /**
     * On a mandatory login, back closes the whole activity and the event counts as handled. For
     * other login types, returning false leaves the back press to the caller.
     */
    override fun onBackPressed(): Boolean =
        if (getLoginType() == ReturnTarget.FOR_MANDATORY_LOGIN) {
            requireActivity().finish()
            true
        } else {
            false
        }

    /**
     * Send is consumed even when sign-in is disabled, so the keyboard stays open and nothing is
     * submitted. Other actions return false and get the default handling.
     */
    private fun onPasswordEditorAction(view: TextView?, action: Int, event: KeyEvent?) =
        when (action) {
            EditorInfo.IME_ACTION_SEND -> {
                if (signIn.isEnabled) {
                    signIn.performClick()
                }
                true
            }
            else -> false
        }

    private fun onDebugOptionsClick(view: View) {
        presenter.onSecretTapped()
    }

    private fun onSubmitRequestClick(view: View) {
        presenter.onCancelClicked()
    }

    private fun onChangeServerUrlClick(view: View) {
        presenter.showServerSettings()
    }

    /**
     * Without the debug menu, OAuth is always used; with the debug menu, the checkbox decides. The
     * cast requires the host activity to be TheMainActivity.
     */
    private fun onSignInClick(debugDevOptionsEnabled: Boolean, view: View) {
        App.analytics.logEvent("cloud_login_sign_in")

        val useOauth = if (!debugDevOptionsEnabled) true else enableOauth.isChecked
        KeyboardUtils2.hideKeyboard(login.context, login)
        presenter.submitLogin(
            login.text.toString(),
            password.text.toString(),
            useOauth,
            (activity as TheMainActivity).zalvaLixPresenter
        )
    }

    private fun onForgotPasswordClick(view: View) {
        presenter.checkLoginAvailability(login.text.toString())
    }

    private fun onCreateAccountClick(view: View) {
        presenter.onReloadClicked()
    }

    private fun onRegisterClick(view: View) {
        presenter.openLoginForm()
    }

    /**
     * The second step of email-first login: the login field is locked, the password field is
     * revealed with an animation, and the sign-in state is checked again against the new password
     * rule.
     */
    override fun showOnboarding() {
        TransitionManager.beginDelayedTransition(root)
        login.isEnabled = false
        passwordLayout.visibility = View.VISIBLE
        refreshSignInState()
        // The forgot button, hidden at the start in email-first mode, comes with the password field.
        forgot.visibility = View.VISIBLE
        password.requestFocus()
    }

    /**
     * The buttons become INVISIBLE rather than GONE, so they keep their space and the layout does
     * not shift under the progress overlay. The inputs are disabled while the request is in
     * progress.
     */
    override fun showDialog() {
        background.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        signIn.visibility = View.INVISIBLE
        forgot.visibility = View.INVISIBLE
        register.visibility = View.INVISIBLE
        showingProgress = true
        titleHolder.updateTitle()
        debugLayout.setEnabled(false)
        changeServerUrlView.setEnabled(false)
        login.isEnabled = false
        password.isEnabled = false
    }

    /**
     * Reverses showDialog. The forgot button comes back only if the password field is showing, and
     * register stays INVISIBLE in both states.
     */
    override fun showSummary() {
        background.visibility = View.GONE
        progress.visibility = View.GONE
        signIn.visibility = View.VISIBLE
        forgot.visibility = if (passwordLayout.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        register.visibility = View.INVISIBLE
        showingProgress = false
        titleHolder.updateTitle()
        debugLayout.setEnabled(true)
        changeServerUrlView.setEnabled(true)
        login.isEnabled = true
        password.isEnabled = true
    }

    /**
     * Shows a short toast saying that the developer options are enabled.
     */
    override fun reset() {
        Toast.makeText(requireContext(), R.string.debug_developer_options_enabled, Toast.LENGTH_SHORT).show()
    }

    /**
     * A dialog with a single button. Its positive answer reaches presenter.onDialogClosed through
     * onAlertDialogEvent.
     */
    override fun showAccountDisabledDialog() {
        val params = AlertDialogFragment.DialogParams(DialogId.SHOW_ACCOUNT_DISABLED_EXCEPTION).apply {
            setTitle(
                getString(
                    R.string.dialog_wrong_credentials_cloud_account_title
                )
            )
            setMessage(getString(R.string.dialog_cloud_login_account_disabled_message))
            setPositiveText(getString(R.string.button_wrong_credentials_cloud_account_ok_caption))
            setCancelable(true)
        }
        fragmentNavigation.showDialog(AlertDialogFragment.FACTORY.create(params))
    }

    /**
     * The positive button carries the "forgot" caption and sends the current login text to
     * presenter.onLoginEntered. The neutral button just closes the dialog.
     */
    override fun showTerms() {
        val params = AlertDialogFragment.DialogParams(DialogId.SHOW_INCORRECT_LOGIN_PASSWORD).apply {
            setTitle(
                getString(
                    R.string.dialog_wrong_credentials_cloud_account_title
                )
            )
            setMessage(getString(R.string.dialog_wrong_credentials_cloud_account_message))
            setPositiveText(
                getString(
                    R.string.button_wrong_credentials_cloud_account_forgot_caption
                )
            )
            setNeutralText(getString(R.string.button_wrong_credentials_cloud_account_ok_caption))
            setCancelable(true)
        }
        fragmentNavigation.showDialog(AlertDialogFragment.FACTORY.create(params))
    }

    /**
     * Reports a bad email through the error display of the base class instead of opening a dialog.
     */
    override fun close() {
        showErrorMessage(
            getString(R.string.cloud_login_bad_email)
        )
    }

    /**
     * A dialog with a single button, handled the same way as the account-disabled dialog.
     */
    override fun showSplash() {
        val params = AlertDialogFragment.DialogParams(DialogId.SHOW_BACKUP_PERMISSION_EXCEPTION).apply {
            setTitle(
                getString(
                    R.string.dialog_wrong_credentials_cloud_account_title
                )
            )
            setMessage(
                getString(
                    R.string.dialog_cloud_login_backup_permissions_message
                )
            )
            setPositiveText(getString(R.string.button_wrong_credentials_cloud_account_ok_caption))
            setCancelable(true)
        }
        fragmentNavigation.showDialog(AlertDialogFragment.FACTORY.create(params))
    }

    /**
     * Yes calls presenter.unlink, and No calls presenter.onRetryClicked.
     */
    override fun refresh() {
        val params = AlertDialogFragment.DialogParams(DialogId.SHOW_SWITCH_ACCOUNT_DIALOG).apply {
            setTitle(getString(R.string.dialog_switch_cloud_account_title))
            setMessage(
                getString(
                    R.string.dialog_switch_cloud_account_message
                )
            )
            setPositiveText(getString(R.string.button_switch_cloud_account_yes_caption))
            setNegativeText(getString(R.string.button_switch_cloud_account_no_caption))
            setCancelable(true)
        }
        fragmentNavigation.showDialog(AlertDialogFragment.FACTORY.create(params))
    }

    /**
     * An alias that restores the form state.
     */
    override fun goBack() {
        showSummary()
    }

    /**
     * An alias that shows the progress state.
     */
    override fun showLoading() {
        showDialog()
    }

    override fun showError(e: Throwable) {
        showError(e, null)
    }

    /**
     * Request code 1 must stay equal to the one checked in onActivityResult, or the OAuth result
     * is ignored.
     */
    override fun openIntent(intent: Intent) {
        Logger.debug("Start OAuth. ")
        startActivityForResult(intent, 1)
    }

    /**
     * Opens the change-server dialog with the current server and the checkbox state filled in. Its
     * result comes back as a Pair in args to onAlertDialogEvent.
     */
    override fun setFlag(currentServer: String, b: Boolean) {
        val dialog = ChangeServerDialogFragment.FACTORY.create(DialogId.SHOW_CHANGE_SERVER_DIALOG) { dialogParams ->
            dialogParams.text = currentServer
            dialogParams.checkboxState = b
            dialogParams
        }
        fragmentNavigation.showDialog(dialog)
    }

    /**
     * Claims only the dialogs tagged with this fragment's own DialogId constants.
     */
    override fun acceptsDialog(dialogId: Enum<*>): Boolean {
        return DialogId.values().contains(dialogId)
    }

    /**
     * Button and dialog pairs that are not matched below fall into the empty branches, so no
     * presenter call is made for them, for example on the neutral button of the switch-account
     * dialog.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onAlertDialogEvent(
        dialogId: Enum<DialogId>,
        dialog: DialogInterface,
        which: ButtonAction,
        args: Any?,
        extra: Serializable?,
    ) {
        Logger.info("onAlertDialogEvent dialogId=$dialogId, which=$which")
        if (dialogId == DialogId.SHOW_ACCOUNT_DISABLED_EXCEPTION) {
            when (which) {
                ButtonAction.BUTTON_POSITIVE -> presenter.onDialogClosed()
                else -> {}
            }
        } else {
            if (dialogId == DialogId.SHOW_BACKUP_PERMISSION_EXCEPTION) {
                when (which) {
                    ButtonAction.BUTTON_POSITIVE -> presenter.onDialogClosed()
                    else -> {}
                }
            } else {
                if (dialogId == DialogId.SHOW_SWITCH_ACCOUNT_DIALOG) {
                    when (which) {
                        ButtonAction.BUTTON_POSITIVE -> {
                            presenter.unlink((activity as TheMainActivity).zalvaLixPresenter)
                        }
                        ButtonAction.BUTTON_NEGATIVE -> presenter.onRetryClicked()
                        else -> {}
                    }
                } else {
                    if (dialogId == DialogId.SHOW_INCORRECT_LOGIN_PASSWORD) {
                        when (which) {
                            ButtonAction.BUTTON_POSITIVE -> presenter.onLoginEntered(
                                login.text.toString()
                            )
                            ButtonAction.BUTTON_NEUTRAL -> presenter.onDialogClosed()
                            else -> {}
                        }
                    } else {
                        if (dialogId == DialogId.SHOW_CHANGE_SERVER_DIALOG) {
                            when (which) {
                                ButtonAction.BUTTON_POSITIVE -> {
                                    // The args are cast without a check to the Pair built by the
                                    // change-server dialog. A null text becomes an empty string
                                    // before it reaches applyServerUrl.
                                    val dialogResult =
                                        args as Pair<CharSequence?, Boolean>
                                    presenter.applyServerUrl(
                                        dialogResult.first?.toString() ?: "",
                                        dialogResult.second,
                                        context!!,
                                        presentersHolder.findScreen("TheMainActivityPresenter") as MainActivityPresenter?
                                    )
                                }
                                else -> {}
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges the new destination into the existing arguments, passing null login and password to
     * buildArguments, and updates the presenter directly. Both the arguments and the presenter
     * must already exist.
     */
    fun initLoginArguments(
        id: String,
        origin: String,
        loginType: ReturnTarget,
        createType: DestinationDiscovery.DiscoveryStatus,
    ) {
        arguments!!.putAll(
            buildArguments(id, origin, loginType, createType, null, null)
        )
        presenter.updateArguments(id, origin, loginType, createType)
    }

    /**
     * A presenter found in the holder is reused across fragment instances unless
     * isDestinationChanged says the arguments differ. In that case a new one is created and
     * attached. elScenario is set again every time because it depends on this fragment's context
     * and fragmentNavigation.
     */
    override fun initPresenter() {
        var presenter = presentersHolder.findScreen(CloudLoginPresenter.TAG) as CloudLoginPresenter?
        if (presenter == null || presenter.isDestinationChanged(diId, getOrigin(), getLoginType(), getCreateType())) {
            presenter = CloudLoginPresenter.create(diId, getOrigin(), getLoginType(), getCreateType())
            presentersHolder.attachScreen(presenter)
        }
        presenter.elScenario = (
            navigation.getScenario(
                BackupFlowPresenter::class.java,
                context!!,
                fragmentNavigation
            )
        )
        this.presenter = presenter
    }

    /**
     * Shows the server URL in the primary text color when isPrimary is true and in the secondary
     * color otherwise. Attention selects the attention color with the partially secure icon, and
     * otherwise the secondary color with the secure icon is used. If the drawable is null, the
     * icon is left as it was.
     */
    override fun navigate(serverUrl: String, isPrimary: Boolean, attention: Boolean) {
        changeServerUrlView.text = serverUrl
        changeServerUrlView.setTextColor(
            if (isPrimary) {
                ViewUtils.getThemeColor(context!!, android.R.attr.textColorPrimary)
            } else {
                ViewUtils.getThemeColor(context!!, android.R.attr.textColorSecondary)
            }
        )

        val color: Int
        val drawable: Drawable?
        if (attention) {
            color = ViewUtils.getThemeColor(context!!, R.attr.themedAttentionColor)
            drawable = context!!.getDrawable(android.R.drawable.ic_partial_secure)
        } else {
            color = ViewUtils.getThemeColor(context!!, android.R.attr.textColorSecondary)
            drawable = context!!.getDrawable(android.R.drawable.ic_secure)
        }
        if (drawable != null) {
            DrawableCompat.setTint(drawable, color)
            changeServerUrlView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }
    }

}
