/*
 * Shows the cloud password reset screen: an email field and a submit button that passes the typed
 * text to CloudResetPasswordPresenter.resetPassword. The presenter answers through the LoginView
 * callbacks, which switch between the progress overlay and the button, put an invalid-email error
 * on the field, or show one of two alert dialogs. When the success dialog is dismissed,
 * onAlertDialogEvent reads back the destination id and login type stored in it and asks the
 * presenter to open that destination. initPresenter must run before the view is used, because
 * onViewCreated and the click handlers call the presenter.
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
import app.backups.flow.BackupFlowPresenter
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.ExpandableList
import com.google.android.material.textfield.TextInputLayout
import app.dialogs.AlertDialogFragment
import app.archive2.DestinationDiscovery
import app.ui.KeyboardUtils2
import logging.Logger
import app.restore.HasDisplayMode
import app.restore.ListLayoutMode
import app.restore.Titled
import app.util.AfterTextChangedWatcher
import app.views.LoginView
import app.views.ReturnTarget
import java.io.Serializable

class CloudResetPasswordFragment : AbstractCloudLoginFragment<CloudResetPasswordPresenter, LoginView>(),
        LoginView, Titled, ExpandableList, HasDisplayMode,
        AlertDialogFragment.Listener<Enum<CloudResetPasswordFragment.DialogId>> {

    enum class DialogId {
        SHOW_ACCOUNT_DOES_NOT_EXIST_ERROR,
        SHOW_RESET_PASSWORD_SUCCESS
    }

    override val title: String by lazy { resources.getString(R.string.fragment_cloud_forgot_title) }

    lateinit var background: View
    lateinit var progress: ProgressBar
    lateinit var emailLayout: TextInputLayout
    lateinit var login: EditText
    lateinit var submit: Button

    /**
     * Set through setAllExpanded and exposed as isExpanded.
     */
    private var loading: Boolean = false

    private val buttonsMode: ExpandableList.ExpandMode = ExpandableList.ExpandMode.COLLAPSE

    private val dismissOnTouchOutside: Boolean = true

    private val cancelable: Boolean = true

    private val keyboardMode: ListLayoutMode = ListLayoutMode.HIDDEN

    override val expandMode: ExpandableList.ExpandMode
        get() = buttonsMode

    override val displayMode: ListLayoutMode
        get() = keyboardMode

    override val isExpanded: Boolean
        get() = loading

    override val itemCount: Int
        get() = progressTextId

    override val isCollapsible: Boolean
        get() = dismissOnTouchOutside

    override val isSelectable2: Boolean
        get() = cancelable

    override val selectedPosition: Int
        get() = messageId

    private var messageId: Int = 0

    private var progressTextId: Int = 0

    override fun setAllExpanded(expanded: Boolean) {
        loading = expanded
    }

    /**
     * Limits this listener to the two dialogs this fragment creates.
     */
    override fun acceptsDialog(dialogId: Enum<*>): Boolean {
        return DialogId.values().contains(dialogId)
    }

    override fun onAlertDialogEvent(dialogId: Enum<DialogId>, dialog: DialogInterface, which: AlertDialogFragment.Listener.ButtonType, xtra: Any?, passenger: Serializable?) {
        Logger.log("onAlertDialogEvent dialogId=" + dialogId + ", which=" + which)

        when (dialogId) {

            DialogId.SHOW_ACCOUNT_DOES_NOT_EXIST_ERROR -> {
            }

            DialogId.SHOW_RESET_PASSWORD_SUCCESS -> when (which) {
                AlertDialogFragment.Listener.ButtonType.ON_DISMISS -> {
                    // The passenger is the Pair set in onCredentials, which makes the success
                    // dialog the source of the destination to open.
                    val dest : Pair<String, ReturnTarget> = passenger as Pair<String, ReturnTarget>
                    val (destinationItemId, loginType) = dest
                    presenter.openDestination(destinationItemId, loginType)
                }
                else -> {
                }
            }

        }
    }

    override fun onActivated(activated: Boolean) {
        super.onActivated(activated)
        // The title is refreshed on every activation change.
        titleHolder.updateTitle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cloud_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        background = view.findViewById(R.id.progress_background)
        progress = view.findViewById(R.id.progress)

        emailLayout = view.findViewById(R.id.email_layout)

        login = view.findViewById(R.id.email)
        submit = view.findViewById(R.id.button_recover)

        // The watcher is added before setText, so filling in the stored login runs
        // updateSubmitState too.
        login.addTextChangedListener(AfterTextChangedWatcher { updateSubmitState() })
        login.setText(getLogin())
        login.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // The keyboard's send action goes through performClick, so it hides the keyboard
                // and calls the presenter just as a tap does.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submit.performClick()
                    return true
                }
                return false
            }
        })

        submit.setOnClickListener({
            KeyboardUtils2.hideKeyboard(login.context, login)
            presenter.resetPassword(login.text.toString())
        })

        // This call also covers an empty field, where setText changes nothing, so the button
        // starts out disabled.
        updateSubmitState()
        // Called last, after all views and listeners are bound, because the presenter may call
        // view methods right away.
        presenter.restoreState(savedInstanceState)
    }

    /**
     * Any edit clears the invalid-email error set by close. Submit stays enabled only while the
     * field has text.
     */
    private fun updateSubmitState() {
        emailLayout.error = null
        submit.isEnabled = login.text.isNotEmpty()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        KeyboardUtils2.hideKeyboard(login.context, login)
    }

    override fun initPresenter() {
        // A presenter kept in presentersHolder is reused unless its destination arguments differ
        // from this fragment's; otherwise a new one is created and attached.
        val presenter = (presentersHolder.findScreen(CloudResetPasswordPresenter.getTag()) as CloudResetPasswordPresenter?)
                ?.takeIf { !it.isDestinationChanged(diId, getOrigin(), getLoginType(), getCreateType()) }
                ?: CloudResetPasswordPresenter.newInstance(diId, getOrigin(), getLoginType(), getCreateType()).also { presentersHolder.attachScreen(it) }

        // The scenario is set each time, even on a reused presenter, so it uses this fragment's
        // context and navigation.
        presenter.elScenario = (navigation.getScenario(BackupFlowPresenter::class.java, requireContext(), fragmentNavigation))

        this.presenter = presenter
    }

    override fun showProgress() {
        // This shows the account-not-found dialog, not a progress indicator; the overlay is
        // handled by showLoading and clearErrors.
        val dialog = AlertDialogFragment.FACTORY.create(DialogId.SHOW_ACCOUNT_DOES_NOT_EXIST_ERROR) {
            it.setTitle(getString(R.string.dialog_reset_cloud_title))
            it.setMessage(getString(R.string.dialog_reset_cloud_account_doesnt_exists))
            it.setNegativeText(getString(R.string.button_reset_cloud_account_ok_caption))
            it.setCancelable(true)
            return@create it
        }
        fragmentNavigation.showDialog(dialog)
    }

    override fun onCredentials(destinationItemId: String, login: String, loginType: ReturnTarget) {
        val dialog = AlertDialogFragment.FACTORY.create(DialogId.SHOW_RESET_PASSWORD_SUCCESS) {
            it.setTitle(getString(R.string.dialog_reset_cloud_title))
            it.setMessage(getString(R.string.dialog_reset_cloud_success_message, login))
            it.setPositiveText(getString(R.string.button_reset_cloud_account_ok_caption))
            it.setCancelable(true)
            // The destination id and login type travel with the dialog, so opening the destination
            // on dismiss does not depend on fragment state.
            it.setPassenger(Pair(destinationItemId, loginType))
            return@create it
        }
        fragmentNavigation.showDialog(dialog)
    }

    override fun clearErrors() {
        background.visibility = View.GONE
        progress.visibility = View.GONE
        submit.visibility = View.VISIBLE
    }

    override fun showFailure(error: Throwable) {
        showError(error)
    }

    override fun showLoading() {
        background.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE

        // INVISIBLE keeps the button's space in the layout while the overlay is shown, so the
        // screen does not shift.
        submit.visibility = View.INVISIBLE
    }

    override fun close() {
        // The invalid-email message appears on the field instead of closing the screen;
        // updateSubmitState clears it on the next edit.
        emailLayout.error = requireContext().getString(R.string.dialog_registration_cloud_invalid_email_message)
    }

    companion object Factory {

        /**
         * The login is stored in the fragment arguments together with the destination values.
         */
        fun newInstance(login: String, id: String, origin: String, loginType: ReturnTarget, createType: DestinationDiscovery.DiscoveryStatus): CloudResetPasswordFragment {
            return CloudResetPasswordFragment()
                    .apply { this.arguments = AbstractCloudLoginFragment.buildArguments(id, origin, loginType, createType, login) }
        }
    }
}
