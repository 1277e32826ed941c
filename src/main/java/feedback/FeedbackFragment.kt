/*
 * Shows a feedback form with an email field, a message field and a four-column grid of attached
 * items, and passes each user action to FeedbackPresenter, which answers through the FeedbackView
 * methods implemented here. The send and cancel menu items and three alert dialogs drive sending:
 * dialog buttons come back through onAlertDialogEvent and are mapped onto presenter calls. Adding
 * an image starts at the empty view's click. The presenter may then call openImagePicker, which
 * asks for storage permissions, starts a pick intent and hands the returned URI to
 * presenter.addImage. onViewCreated uses presenter at once, so initPresenter must already have
 * assigned it.
 */
package feedback

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat as h0_2
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.IndicatorHolder

import com.google.android.material.textfield.TextInputLayout

import app.backup.model2.PermissionHelper
import app.backups.flow.SettingsScenario
import app.dialogs.AlertDialogFragment
import app.model.ResourceKind
import app.pagination.DetailsModel
import app.restore.HasDisplayMode
import app.restore.ItemClickType
import app.restore.ListLayoutMode
import app.restore.MenuHandler
import com.ralrorel.mobile.ui.BackHandler
import app.restore.Titled
import app.util.AfterTextChangedWatcher

import logging.Logger2

import java.io.Serializable

/**
 * Send and cancel visibility depend on the Menu kept from createMenu. Before that, menu is null,
 * and every ?. call on it does nothing.
 */
class FeedbackFragment: AbsListFragment<FeedbackPresenter, FeedbackView, DetailsModel, FeedbackItem>(null),
                        MenuHandler, FeedbackView, Titled, ExpandableList, IndicatorHolder,
                        BackHandler, HasDisplayMode, AlertDialogFragment.Listener<Enum<FeedbackFragment.DialogId>> {

    /**
     * All lateinit views are assigned in onViewCreated. Any earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var transitionsContainer: ConstraintLayout
    private lateinit var progressBar : ProgressBar
    private lateinit var emailLayout : TextInputLayout
    private lateinit var feedbackEmail : EditText
    private lateinit var feedbackText : EditText
    private var menu : Menu? = null

    /**
     * Ids tag each dialog built here. acceptsDialog claims only these, and onAlertDialogEvent
     * branches on them.
     */
    enum class DialogId {
        SHOW_STOP_SEND_ALERT, ON_SUCCESS_SEND, PICK_IMAGE_WITH_PERMISSIONS
    }

    /**
     * Read from the ARG_TYPE argument. Only SIGN_IN_REQUEST gets its own title; the other two
     * share the general feedback title.
     */
    enum class FeedbackType {
        SETTINGS_FEEDBACK, SIGN_IN_REQUEST, BACKUPS_FEEDBACK
    }

    /**
     * Lazy, so arguments and context are read on first access rather than at construction. A
     * missing bundle or a non-FeedbackType value yields null, which falls to the general title.
     */
    private val screenTitle: String by lazy {
        var b: Bundle? = arguments
        var type : FeedbackType? = b?.getSerializable(ARG_TYPE) as? FeedbackType

        if (type == FeedbackType.SIGN_IN_REQUEST)
            requireContext().getString(R.string.fragment_feedback_request_title)
        else
            requireContext().getString(R.string.fragment_feedback_title)
    }

    override val title: String
        get() = screenTitle

    /**
     * Re-checks the empty view only when attachments are inserted or removed. Other adapter
     * notifications, such as changes or moves, do not trigger it.
     */
    private val scrollListener2: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            updateEmptyView()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            updateEmptyView()
        }
    }

    /**
     * A cancelled pick is ignored silently. An OK result without a URI shows an error, and unknown
     * request codes go to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger2.info("onActivityResult requestCode:" + requestCode + ", resultCode:"+ resultCode + ", data:" + data)
        when (requestCode) {
            REQUEST_PICK_IMAGE_URI -> {
                if (resultCode == Activity.RESULT_OK) {
                    val contentUri = data?.data
                    if (contentUri != null) {
                        presenter.addImage(requireContext(), contentUri);
                    } else {
                        showErrorMessage("Fail get image")
                    }
                }
            }

            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Only inflates the layout; views are looked up later in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        var v = inflater.inflate(R.layout.fragment_feedback, container, false)
        return v
    }

    /**
     * Reuses a presenter already held under the "FeedbackPresenter" key and creates and attaches
     * one only when none is found. The scenario is set on every call, so a reused presenter also
     * gets this fragment's navigation.
     */
    override fun initPresenter() {
        var p = presentersHolder.findScreen("FeedbackPresenter") as FeedbackPresenter?

        if (p == null) {
            p = FeedbackPresenter.newInstance()
            presentersHolder.attachScreen(p)
        }

        p.setScenario(navigation.getScenario(SettingsScenario::class.java,
                                        requireContext(), fragmentNavigation))
        presenter = p
    }

    /**
     * Left empty; attachments arrive through showItems instead.
     */
    override fun loadData(bCache: Boolean) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        transitionsContainer = view.findViewById(R.id.transitionContainer)
        progressBar = view.findViewById(R.id.toolbar_progress)
        emailLayout = view.findViewById(R.id.feedback_email_layout)
        feedbackEmail = view.findViewById(R.id.feedback_email)
        feedbackText = view.findViewById(R.id.feedback_text)
        // The hint text is formatted with the app name.
        feedbackText.hint = getString(R.string.feedback_text_hint, getString(R.string.app_name))

        // A normal click goes to onItemClick and a check click to onDeleteClick. Any other click
        // type is ignored.
        setLayoutManager(GridLayoutManager(requireContext(), 4))
        adapter = FeedbackImageAdapter(requireContext())  { clickType: ItemClickType,
                                                itemData: FeedbackItem ->
            when (clickType) {
                ItemClickType.CLICK ->
                    presenter.onItemClick(itemData)
                ItemClickType.CHECK_CLICK ->
                    presenter.onDeleteClick(itemData)
                else -> {}
            }
        }

        this.adapter.footer = null
        this.recyclerView.setAdapter(this.adapter)
        // Turns off nested scrolling for the grid so it does not scroll on its own inside its
        // parent.
        h0_2.setNestedScrollingEnabled(this.recyclerView, false)
        // Registered after the adapter is set, so each later insert or removal re-evaluates the
        // empty view.
        this.adapter.registerAdapterDataObserver(this.scrollListener2)

        // Typing in the email clears any error set by showInvalidEmail. Both watchers then
        // re-check whether send may show.
        feedbackEmail.addTextChangedListener(AfterTextChangedWatcher {
            feedbackEmail.setError(null);
            updateSendVisibility()
        });
        feedbackText.addTextChangedListener(AfterTextChangedWatcher {
            updateSendVisibility()
        });

        // Runs after views, adapter and listeners exist, so the presenter's callbacks find them
        // ready.
        presenter.refreshState()
        // The empty view doubles as the add-image control.
        emptyView.setOnClickListener(View.OnClickListener {
            presenter.requestPickImage()
        })
    }

    /**
     * Fills the email only when the field is blank, so text the user typed is kept. The field
     * stays disabled while presenter.hasNoError() is false.
     */
    override fun showEmail(email: String?) {
        if (feedbackEmail.getText().isNullOrBlank())
            feedbackEmail.setText(email)

        feedbackEmail.setEnabled(presenter.hasNoError())
    }

    override fun showItems(items: MutableList<FeedbackItem>) {
        addItems(items, null)
    }

    /**
     * Puts the form into its sending state; showFeedbackForm reverses each of these steps.
     */
    override fun showProgress() {
        menu?.findItem(R.id.action_send)?.setVisible(false)
        menu?.findItem(R.id.action_cancel)?.setVisible(true)
        feedbackEmail.setEnabled(false)
        feedbackText.setEnabled(false)
        recyclerView.setEnabled(false)
        progressBar.visibility = View.VISIBLE
    }

    /**
     * This dialog has only a positive button and is cancelable. Its dismissal reaches
     * onAlertDialogEvent as ON_DISMISS.
     */
    override fun showSendComplete() {
        var arg =  AlertDialogFragment.FACTORY.create(DialogId.ON_SUCCESS_SEND) { params ->
            params.setTitle(getString(R.string.feedback_success_title))
            params.setMessage(getString(R.string.feedback_success_message))
            params.setPositiveText(getString(R.string.button_feedback_success_ok))
            params.setCancelable(true)
            params
        }

        fragmentNavigation.showDialog(arg)
    }

    /**
     * Send visibility is recomputed, not forced on, because either field may still be empty.
     */
    override fun showFeedbackForm() {
        updateSendVisibility()
        menu?.findItem(R.id.action_cancel)?.setVisible(false)
        feedbackEmail.setEnabled(presenter.hasNoError())
        feedbackText.setEnabled(true)
        recyclerView.setEnabled(true)
        progressBar.visibility = View.GONE
    }

    override fun removeItem(item: FeedbackItem) {
        adapter.onItemAdded(item)
    }

    /**
     * showEmail later re-enables the field, depending on presenter.hasNoError().
     */
    override fun showAccountLoading() {
        feedbackEmail.setEnabled(false)
    }

    /**
     * Not cancelable, so the user must pick a button. Positive releases the presenter's send latch
     * and negative cancels the send.
     */
    override fun showWaiting() {
        var arg =  AlertDialogFragment.FACTORY.create(DialogId.SHOW_STOP_SEND_ALERT) { params ->
            params.setTitle(getString(R.string.feedback_stop_send_title))
            params.setMessage(getString(R.string.feedback_stop_send_message, getString(R.string.branded_support_name)))
            params.setPositiveText(getString(R.string.feedback_stop_send_send_button))
            params.setNegativeText(getString(R.string.feedback_stop_send_cancel_button))
            params.setCancelable(false)
            params
        }

        fragmentNavigation.showDialog(arg)
    }

    override fun showEmptyTextError() {
        showErrorMessage(getString(R.string.feedback_empty_text_error))
    }

    override fun showInvalidEmail() {
        feedbackEmail.setError(getString(R.string.dialog_registration_cloud_invalid_email_message));
    }

    /**
     * Only the listed button types act. Every other button or dismissal for these ids is ignored,
     * and for the permission dialog only the positive button calls presenter.openDialog.
     */
    override fun onAlertDialogEvent(dialogId: Enum<DialogId>, aDialog: DialogInterface,
                                which: AlertDialogFragment.Listener.ButtonType, arg0: Any?, arg: Serializable?) {

        Logger2.debug("onAlertDialogEvent dialogId=" + dialogId + ", which=" + which)

        if (dialogId == DialogId.SHOW_STOP_SEND_ALERT) {
            when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE ->
                    presenter.releaseSendLatch()
                AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE ->
                    presenter.cancelSend()
                else -> {}
            }
        } else
        if (dialogId == DialogId.ON_SUCCESS_SEND) {
            when (which) {
                AlertDialogFragment.Listener.ButtonType.ON_DISMISS ->
                    presenter.dismissDialog()
                else -> {}
            }
        } else
        if (dialogId == DialogId.PICK_IMAGE_WITH_PERMISSIONS) {
            when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE ->
                    presenter.openDialog()
                else -> {}
            }
        }
    }

    /**
     * Returns false for any enum that is not a DialogId constant, leaving that event to other
     * listeners.
     */
    override fun acceptsDialog(e: Enum<*>): Boolean {
        return DialogId.values().contains(e)
    }

    override fun clearItems() {
        showLoading(null)
    }

    fun getMenuRes(): Int {
        return R.menu.fragment_feedback_menu
    }

    /**
     * Keeps the menu so that updateSendVisibility, showProgress and showFeedbackForm can toggle
     * items later.
     */
    override fun createMenu(menu: Menu, menuInflater: MenuInflater): Boolean {
        this.menu = menu
        menuInflater.inflate(getMenuRes(), menu)
        return true
    }

    /**
     * Send reads both fields as they are at the moment of the tap. Returns true only for the two
     * handled ids, so any other item is left unconsumed.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_send ->  {
                presenter.sendFeedback(feedbackEmail.getText().toString(),
                                       feedbackText.getText().toString())
                return true;
            }
            R.id.action_cancel ->  {
                presenter.beginSending()
                return true;
            }
        }
        return false
    }

    /**
     * Example: email "a@b" with an empty message gives textNotEmpty false, so send is hidden. Once
     * both fields are non-empty, send shows only while presenter.isNotSending() is true.
     */
    private fun updateSendVisibility() {
        var emailNotEmpty = feedbackEmail.getText().length > 0
        var textNotEmpty = (feedbackText.getText()?.length ?: 0) > 0

        menu?.findItem(R.id.action_send)?.setVisible(emailNotEmpty && textNotEmpty &&
                                                        presenter.isNotSending())
    }

    /**
     * Cancel is visible exactly while presenter.isSending() is true.
     */
    override fun prepareMenu(menu: Menu): Boolean {
        updateSendVisibility()
        val item = menu.findItem(R.id.action_cancel)

        item?.setVisible(presenter.isSending())

        return true
    }

    /**
     * Animates the change. When presenter.canAddAttachment() is false, the empty view (the add
     * control) is hidden and false is returned; otherwise the base class decides.
     */
    protected override fun updateEmptyView(): Boolean {
        androidx.transition.TransitionManager.beginDelayedTransition(transitionsContainer)

        if (presenter.canAddAttachment()) {
            super.updateEmptyView()

            return true
        } else {
            emptyView.setVisibility(View.GONE)

            return false
        }
    }

    override val isCollapsible: Boolean
        get() = true

    override val indicatorStyle: IndicatorHolder.IndicatorStyle?
        get() = IndicatorHolder.IndicatorStyle.CROSS

    override val displayMode: ListLayoutMode
        get() = ListLayoutMode.HIDDEN

    /**
     * The presenter's return value decides whether the back press is consumed.
     */
    override fun onBackPressed(): Boolean {
        return presenter.handleBackPress()
    }

    /**
     * Backed by the private fields at the end of the class. setAllExpanded writes the flag that
     * isExpanded reads.
     */
    override val selectedPosition: Int
        get() = paddingRes

    override val itemCount: Int
        get() = titleRes

    override val isSelectable2: Boolean
        get() = true

    override val isExpanded: Boolean
        get() = transitionsRunning

    override val expandMode: ExpandableList.ExpandMode?
        get() = ExpandableList.ExpandMode.COLLAPSE

    override fun setAllExpanded(value: Boolean) {
        transitionsRunning = value
    }

    private fun launchImagePicker() {
        var intent = Intent(Intent.ACTION_PICK)
        intent.setType("image/*")
        if (activity!!.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_ALL) == null)
            return

        startActivityForResult(intent, REQUEST_PICK_IMAGE_URI)
    }

    override fun openImagePicker() {

        // RxPermissions.requestEach emits one Permission per requested permission, so this
        // callback runs once for each. A denial with shouldShowRequestPermissionRationale false
        // leads to the settings dialog. A denial where the rationale may still be shown does
        // nothing, and stream errors go to showError.
        val STORAGE_PERMISSIONS = PermissionHelper.getPermissionsForKinds(setOf(ResourceKind.Photos)).toTypedArray()
        val rxPermissions = com.tbruyelle.rxpermissions2.RxPermissions(activity!!)
        val permissions = rxPermissions.requestEach(*STORAGE_PERMISSIONS).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        permissions.subscribe({ permission: com.tbruyelle.rxpermissions2.Permission ->
            // Permission granted
            if (permission.granted) {
                launchImagePicker()
            } else if (!permission.shouldShowRequestPermissionRationale) {
                // Permission denied: explain and offer to open the settings
                var arg =  AlertDialogFragment.FACTORY.create(DialogId.PICK_IMAGE_WITH_PERMISSIONS) { params ->
                    params.setMessage(getString(R.string.feedback_no_storage_permission))
                    params.setPositiveText(getString(R.string.feedback_open_settings_button))
                    params.setNegativeText(getString(R.string.feedback_cancel_button))
                    params.setCancelable(true)
                    params
                }

                fragmentNavigation.showDialog(arg)
            }
        }, { t: Throwable ->
            // Will be triggered if any error will occur
            showError(t)
        })
    }

    companion object {
        const val ARG_TYPE = "ARG_TYPE"

        /**
         * Matched in onActivityResult to recognise the image pick result.
         */
        private const val REQUEST_PICK_IMAGE_URI = 3

        /**
         * Stores the type under ARG_TYPE, where screenTitle reads it on first use.
         */
        fun newInstance(type : FeedbackType): FeedbackFragment {
            val fragment = FeedbackFragment()
            val args = Bundle()
            args.putSerializable(ARG_TYPE, type)

            fragment.setArguments(args)

            return fragment
        }
    }

    /**
     * Passes the adapter's current footer, which onViewCreated set to null.
     */
    override fun refreshItems() {
        showLoading(adapter.footer)
    }

    /**
     * Both fields start at 0 and are never assigned in this class.
     */
    private var paddingRes = 0

    private var titleRes = 0

    private var transitionsRunning = false
}
