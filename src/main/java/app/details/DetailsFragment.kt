/*
 * Shows the connection details of one backup destination and lets the user unlink it. The fragment
 * finds or creates a DetailsPresenter for the destination id and binds its views. It then hands
 * control to the presenter, which fills the login, address, host and date fields through the
 * DetailsView methods and drives the progress overlay. Tapping unlink asks the presenter to open a
 * confirmation dialog, and only that dialog's positive button comes back to the presenter as
 * doUnlink. The ExpandableList members are answered from local fields, not from any list.
 */
package app.details

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.backups.flow.SettingsScenario
import app.dialogs.AlertDialogFragment
import logging.Logger2
import app.restore.HasDisplayMode
import app.restore.ListLayoutMode
import app.restore.Titled
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsPresenterFragment
import com.ralrorel.mobile.ui.ExpandableList
import java.io.Serializable

class DetailsFragment :
    AbsPresenterFragment<DetailsPresenter, DetailsView>(),
    DetailsView,
    Titled,
    ExpandableList,
    HasDisplayMode,
    AlertDialogFragment.Listener<Enum<DetailsFragment.DialogId>> {

    /**
     * Holds the expanded state that setAllExpanded sets and isExpanded reads back. No unlink code
     * here reads it.
     */
    private var unlinking: Boolean = false
    private var colorRes: Int = 0
    private var themeRes: Int = 0
    private lateinit var unlinkButton: Button
    private lateinit var loginFrame: View
    private lateinit var loginView: TextView
    private lateinit var ipFrame: View
    private lateinit var ipView: TextView
    private lateinit var hostFrame: View
    private lateinit var hostView: TextView
    private lateinit var dateFrame: View
    private lateinit var dateView: TextView
    private lateinit var progressBackground: View
    private lateinit var progressBar: ProgressBar

    override val displayMode: ListLayoutMode
        get() = ListLayoutMode.REGULAR

    override fun setAllExpanded(expanded: Boolean) {
        this.unlinking = expanded
    }

    override val isExpanded: Boolean
        get() = this.unlinking

    override val isCollapsible: Boolean
        get() = true

    override val expandMode: ExpandableList.ExpandMode
        get() = ExpandableList.ExpandMode.COLLAPSE

    /**
     * Reports colorRes as the selected position and themeRes as the item count; both start at 0.
     */
    override val selectedPosition: Int
        get() = this.colorRes

    override val itemCount: Int
        get() = this.themeRes

    override val isSelectable2: Boolean
        get() = true

    override val title: String?
        get() = name

    /**
     * Reuses a presenter already held under the screen name DetailsViewPresenter, which the
     * presenter sets for itself, unless that presenter belongs to another destination id.
     * Otherwise it creates and attaches a new one for diId. The scenario is set again on every
     * call, so the presenter always uses the current navigation.
     */
    override fun initPresenter() {
        var presenter = presentersHolder.findScreen("DetailsViewPresenter") as DetailsPresenter?
        if (presenter == null || presenter.isDifferentDestination(diId)) {
            presenter = DetailsPresenter.create(diId)
            presentersHolder.attachScreen(presenter)
        }
        presenter.setScenario(navigation.getScenario(SettingsScenario::class.java, requireContext(), fragmentNavigation))
        this.presenter = presenter
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_destination_details_view, viewGroup, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        this.unlinkButton = view.findViewById(R.id.button_unlink)
        this.unlinkButton.setOnClickListener { presenter.requestUnlink(name) }
        this.loginFrame = view.findViewById(R.id.login_frame)
        this.loginView = view.findViewById(R.id.login_view)
        this.ipFrame = view.findViewById(R.id.ip_frame)
        this.ipView = view.findViewById(R.id.ip_view)
        this.hostFrame = view.findViewById(R.id.host_frame)
        this.hostView = view.findViewById(R.id.host_view)
        this.dateFrame = view.findViewById(R.id.date_frame)
        this.dateView = view.findViewById(R.id.date_view)
        this.progressBackground = view.findViewById(R.id.progress_background)
        this.progressBar = view.findViewById(R.id.progress)
        // This must run after every view lookup above. restoreState calls showProgress right away
        // when an unlink is still tagged, and that touches unlinkButton and the progress views.
        presenter.restoreState(bundle)
    }

    /**
     * A null login hides the whole row instead of showing an empty label; setIp below does the
     * same.
     */
    override fun setLogin(login: String?) {
        this.loginView.text = login
        this.loginFrame.visibility = if (login == null) View.GONE else View.VISIBLE
    }

    override fun setIp(ip: String?) {
        this.ipView.setText(ip)
        this.ipFrame.visibility = if (ip == null) View.GONE else View.VISIBLE
    }

    /**
     * The host and date rows have no visibility toggle, so they stay shown even when the presenter
     * passes an empty string.
     */
    override fun setHost(host: String) {
        this.hostView.setText(host)
    }

    override fun setDate(date: String) {
        this.dateView.setText(date)
    }

    override fun showUnlinkDialog(name: String?) {
        val params = AlertDialogFragment.DialogParams(DialogId.SHOW_UNLINK_DIALOG)
        params.title = getString(R.string.dialog_unlink_title)
        params.message = getString(R.string.dialog_unlink_message, name)
        params.positiveText = getString(R.string.button_unlink_yes_caption)
        params.negativeText = getString(R.string.button_unlink_no_caption)
        params.cancelable = true
        fragmentNavigation.showDialog(AlertDialogFragment.newInstance(params))
    }

    /**
     * Disabling the button while progress shows keeps the user from starting another unlink from
     * this screen.
     */
    override fun showProgress() {
        this.unlinkButton.isEnabled = false
        this.progressBackground.visibility = View.VISIBLE
        this.progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        this.unlinkButton.isEnabled = true
        this.progressBackground.visibility = View.GONE
        this.progressBar.visibility = View.GONE
    }

    /**
     * Claims only this fragment's own dialog ids, so alerts from other screens are not routed
     * here.
     */
    override fun acceptsDialog(dialogId: Enum<*>): Boolean {
        return dialogId in DialogId.values()
    }

    override fun onAlertDialogEvent(
        dialogId: Enum<DialogId>,
        dialog: DialogInterface,
        which: AlertDialogFragment.Listener.ButtonType,
        data: Any?,
        extras: Serializable?
    ) {
        Logger2.debug("onAlertDialogEvent dialogId=$dialogId, which=$which")
        // Every button type other than positive falls through without action; only the positive
        // button starts the unlink.
        if (dialogId == DialogId.SHOW_UNLINK_DIALOG) {
            when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> presenter.doUnlink()
                else -> {
                }
            }
        }
    }

    enum class DialogId {
        SHOW_UNLINK_DIALOG
    }

    companion object DetailsFragmentFactory {

        /**
         * Stores the destination id and display name as arguments under di_id and name, so they
         * are kept when the fragment is recreated.
         */
        fun create(diId: String, name: String): DetailsFragment {
            val fragment = DetailsFragment()
            val bundle = Bundle()
            bundle.putString("di_id", diId)
            bundle.putString("name", name)
            fragment.arguments = bundle
            return fragment
        }
    }
}
