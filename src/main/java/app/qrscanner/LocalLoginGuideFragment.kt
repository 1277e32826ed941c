/*
 * Shows a guide for logging into a local PC backup and a button that opens the QR scanner. The
 * login type comes from arguments set in newInstance and decides the scan target and whether a
 * progress caption appears. The fragment builds its own LocalLoginGuidePresenter with the
 * backup-flow scenario, and the scan button calls its onLoginTypeSelected. List-related members
 * report a fixed collapsed, empty layout with a hidden toolbar.
 */
package app.qrscanner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.backups.flow.BackupFlowPresenter
import app.restore.BackupFlowProgress
import app.restore.HasDisplayMode
import app.restore.HasStateHolder
import app.restore.ListLayoutMode
import app.restore.ProgressState
import app.restore.Titled
import app.text.TextHelper
import app.ui.applyCaptionMargin
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsPresenterFragment
import com.ralrorel.mobile.ui.PresenterView
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui2.backups.login.cloud.LoginType

class LocalLoginGuideFragment : AbsPresenterFragment<LocalLoginGuidePresenter, PresenterView>(), HasStateHolder, Titled, ExpandableList, HasDisplayMode {
    private val titleLazy : String by lazy {
        resources.getString(R.string.fragment_local_pc_login_guide_title)
    }

    /**
     * Read on every access; if the arguments lack login_type, the cast of the null result throws.
     */
    private val loginType: LoginType
        get() = requireArguments().getSerializable("login_type") as LoginType

    override fun initPresenter() {
        val newPresenter = LocalLoginGuidePresenter()
        // onLoginTypeSelected relies on this scenario, so it is set when the presenter is built.
        newPresenter.elScenario = navigation.getScenario(BackupFlowPresenter::class.java, requireContext(), fragmentNavigation)

        presenter = newPresenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_local_login_guide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.local_guide_text_1).setText(R.string.local_guide_text_1_pc)
        // The second text is formatted with two URL resources and then linkified so its links can
        // be tapped.
        TextHelper.setFormattedText(requireContext(), view.findViewById(R.id.local_guide_text_2), R.string.local_guide_text_2_pc,
                R.string.local_backup_installation_guide_pc_true_image_url, R.string.local_backup_installation_guide_pc_url)
        TextHelper.linkify(view.findViewById(R.id.local_guide_text_2))

        view.findViewById<Button>(R.id.button_scan_qr_code).setOnClickListener(::onScanQrClick)
        // Stops the scroll view from taking part in nested scrolling with its parent.
        ViewCompat.setNestedScrollingEnabled(view.findViewById(R.id.scrollView), false)
        applyCaptionMargin(stateHolder, view.findViewById(R.id.caption))
    }

    override val stateHolder: BackupFlowProgress? get() {
        // The exhaustive when forces a branch for every LoginType; only FOR_NEW_BACKUP_LIST_EMPTY
        // gets a progress state, built from 2, 3 and PROGRESS_TITLE, and applyCaptionMargin
        // receives null for all others.
        return when(loginType) {
            LoginType.FOR_NEW_BACKUP -> null
            LoginType.FOR_ARCHIVES -> null
            LoginType.FOR_NEW_BACKUP_LIST_EMPTY -> BackupFlowProgress(2, 3, ProgressState.PROGRESS_TITLE)
            LoginType.FOR_ARCHIVE_PASSWORD -> null
            LoginType.FOR_RELOGIN -> null
            LoginType.FOR_MANDATORY_LOGIN -> null
            LoginType.FOR_SETTINGS -> null
            LoginType.FOR_BACK_TO_BACKUP -> null
        }
    }

    override val title: String
        get() = titleLazy

    private fun onScanQrClick(view: View) {
        presenter.onLoginTypeSelected(loginType)
    }

    companion object Factory {
        fun newInstance(loginType: LoginType): LocalLoginGuideFragment {
            val fragment = LocalLoginGuideFragment()
            val args = Bundle()
            args.putSerializable("login_type", loginType)
            fragment.arguments = args

            return fragment
        }
    }

    override val expandMode = ExpandableList.ExpandMode.COLLAPSE

    private val toolbarMode = ListLayoutMode.HIDDEN
    override val displayMode: ListLayoutMode
        get() = toolbarMode

    /**
     * Only remembers the last setAllExpanded call for isExpanded; nothing in the layout changes.
     */
    private var expanded = false
    override fun setAllExpanded(expand: Boolean) {
        expanded = expand
    }

    override val isExpanded get() = expanded

    override val isSelectable2: Boolean = true

    /**
     * The guide has no list items, so the count and selected position stay fixed at 0.
     */
    override val itemCount: Int = 0

    override val isCollapsible: Boolean = true

    override val selectedPosition: Int = 0
}
