/*
 * Hosts three tabs (backups, files, settings) and handles navigation, titles, dialogs, errors and
 * restore progress for whichever fragment is on top. Each tab frame holds a placeholder fragment;
 * its child manager stacks screens in R.id.child_fragment, which getTopFragment and
 * getRootFragment read for the current tab. updateByCurFrame switches tabs and seeds a root screen
 * when a tab is empty. refreshUi asks the top fragment, through optional interfaces, how to draw
 * the toolbar, app bar, floating button and bottom bar. MainActivityPresenter and
 * ZalvaLixPresenter, found or attached in onCreate, hold the logic.
 */
package com.ralrorel.mobile.ui

import access.AccessRequester
import app.accounts.SettingsFragment
import app.backup.model2.BackupInfoMessage.ErrorAction
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.zalvalix.ZalvaLixPresenter
import app.zalvalix.ZalvaLixView
import app.zalvalix.EnterPasswordDialogFragment
import backups.BackupsRootFragment
import browse.RestoreButtonHost
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.NoDiFoundException
import com.ralrorel.mobile.ui2.widget.DisableableAppBarLayoutBehavior
import com.ralrorel.mobile.ui2.widget.FileSizeFormatter
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.backup.model2.applyLocalePolicy
import app.backup.model2.LocaleManager
import app.dialogs.AlertDialogFragment
import dialogs.RestoreModeDialogFragment
import app.ui.list.SegmentedLevelDrawable
import app.archive.ErrorType
import files.FilesRootFragment
import app.backups.flow.MainNavigator
import host.ScreenHost
import logging.Logger2
import app.backup.model3.ItemId
import app.notification.NotificationPermissionRequester
import app.backup.dashboard.ProgressData
import app.backup.dashboard.Statistic.ResourceSource
import restoremode.UiRestoreParams
import settings.SettingsRootFragment
import storageaccess.StorageAccessHandler
import com.ralrorel.mobile.ui.BackHandler
import app.restore.BaseActivity
import com.ralrorel.mobile.ui.BaseFragment
import app.restore.BrowseView
import app.restore.HasDisplayMode
import app.restore.HasStateHolder
import app.restore.ItemSelectionState
import app.restore.ListLayoutMode
import app.restore.RestoreScreen
import app.restore.MenuHandler
import app.restore.ProgressCallbacks
import app.restore.ProgressState
import app.restore.RestoreParams
import app.restore.Titled
import app.restore.ViewFactory
import app.ui.createErrorInfo
import app.ui.updateVisibilityWithAnimation
import app.ui.SlideDirection
import app.ui.SnackbarManager
import app.ui.setActionIcon
import app.util.ViewUtils
import java.io.Serializable
import android.util.TypedValue

class TheMainActivity : BaseActivity(), RestoreScreen, ScreenHost,
        TitleUpdater, EnterPasswordDialogFragment.EnterPasswordListener, AppBarLayout.OnOffsetChangedListener,
        FragmentNavigation, FragmentManager.OnBackStackChangedListener,
        AlertDialogFragment.Listener<Enum<TheMainActivity.DialogId>>, ZalvaLixView {

    /**
     * Ids of the alert dialogs this activity handles. acceptsDialog claims all of them, and
     * onAlertDialogEvent branches on them, reading the passenger each dialog carried.
     */
    enum class DialogId {
        SHOW_ALERT_NO_SD_CARD_ROOT_SELECTED,
        SHOW_ALERT_INCORRECT_FOLDER_SELECTED,
        SHOW_RESTORE_MODE_SELECTION_DIALOG,
        SHOW_ALERT_NOTIFICATION_PERMISSION,
    }

    private lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var floatingActionButton: FloatingActionButton

    private lateinit var restoreCancel: View
    private lateinit var restoreProgressFrame: View
    private lateinit var restoreProgressBar: ProgressBar
    private lateinit var restoreProgressSizes: TextView
    private lateinit var restoreProgressItems: TextView
    private lateinit var restoreButtonFrame: View
    private lateinit var restoreButtonSingle: Button
    private lateinit var restoreButtonsFrame: View
    private lateinit var restoreButton: Button
    private lateinit var restoreSelectAll: ImageView
    private lateinit var restoreShare: ImageView
    private lateinit var restoreClose: ImageView
    private lateinit var backupFlowProgressBar: ProgressBar
    private lateinit var backupFlowProgressBarDrawable: SegmentedLevelDrawable

    /**
     * The trailing lambda shows the rationale dialog, and the first lambda is empty. onStart calls
     * checkAndRequestPermission; the dialog's positive button calls requestPermission.
     */
    private val dialogEvents: NotificationPermissionRequester = NotificationPermissionRequester(this, { }) {
        showNotificationPermissionDialog()
    }

    /**
     * While the top BrowseView is in selection mode, the tap is ignored. Otherwise it goes to
     * mainActivityPresenter.onRestoreCancel.
     */
    private fun onRestoreCancelClick() {
        val fragment: Fragment? = getTopFragment()
        if (fragment is BrowseView) {
            if (fragment.isSelectionMode) {
                return
            }
        }

        mainActivityPresenter.onRestoreCancel()
    }

    /**
     * The single button and the counted button both call startDefaultRestore; only the frames that
     * hold them differ.
     */
    private fun onRestoreSingleClick() {
        mainActivityPresenter.startDefaultRestore()
    }

    private fun onRestoreButtonClick() {
        mainActivityPresenter.startDefaultRestore()
    }

    //toolbar section
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: Toolbar
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout

    private var actionBarSize = 0
    private var appBarHeightExpanded = 0

    //managed frames
    private lateinit var frameAnimator: ViewAnimator
    private lateinit var backupsFrame: FrameLayout
    private lateinit var archivesFrame: FrameLayout
    private lateinit var settingsFrame: FrameLayout

    private val scrollingBehavior = AppBarLayout.ScrollingViewBehavior()
    /**
     * Index of the shown tab (POS_BACKUPS, POS_FILES or POS_SETTINGS). It is also the ViewAnimator
     * child and the bottom navigation item, and it is saved under curFrameKey.
     */
    private var curFrame = 0

    /**
     * True for 350 ms after updateAppBar changes the expansion. During that time, onOffsetChanged
     * ignores offsets the code caused itself and does not push them into the fragment.
     */
    private var appBarAnimating = false
    /**
     * Mirrors keyboard visibility from the layout listener. While true, updateBottomNavigation
     * hides the bar whatever the fragment asks for.
     */
    private var bottomNavHidden = false
    /**
     * Set only by setStateSaved, which onRetainCustomNonConfigurationInstance calls with true.
     * canGoBack returns this value.
     */
    private var stateSaved = false
    /**
     * True when onCreate got a bundle or onSaveInstanceState has run. finishScreen then leaves the
     * restore progress frame as it is.
     */
    private var restoredFromState = false
    /**
     * Set by requestZalvaLix so onCancel can name the destination and archive. Both are saved and
     * restored with the instance state.
     */
    private lateinit var destinationId4requestPassword: String
    private lateinit var archiveId4requestPassword: String

    private val actionBarColor: Int by lazy {
        ViewUtils.getThemeColor(
            this@TheMainActivity,
            R.attr.themedActionBarColor,
            Color.WHITE
        )
    }

    private val iconTintColor: Int by lazy {
        ViewUtils.getThemeColor(
            this@TheMainActivity,
            R.attr.themedActionBarIconTintColor,
            Color.BLACK
        )
    }

    private val closeIconTintColor: Int by lazy {
        ViewUtils.getThemeColor(
            this@TheMainActivity,
            R.attr.themedActionBarIconTintColor,
            iconTintColor
        )
    }

    /**
     * Theme colors are resolved on first use, and each one falls back to another. For example,
     * without colorPrimaryDark the status bar takes actionBarColor, which itself falls back to
     * white.
     */
    private val statusBarColor: Int by lazy {
        ViewUtils.getThemeColor(
            this@TheMainActivity,
            android.R.attr.colorPrimaryDark,
            actionBarColor
        )
    }

    /**
     * The non-null assertion throws on first use if the drawable cannot be loaded.
     */
    private val closeIcon: Drawable by lazy {
        ResourcesCompat.getDrawable(
            resources,
            R.drawable.ic_close_24px,
            theme
        )!!
    }

    private val backIcon: Drawable by lazy {
        ResourcesCompat.getDrawable(
            resources,
            R.drawable.ic_back_24px,
            theme
        )!!
    }

    private lateinit var mainActivityPresenter: MainActivityPresenter

    lateinit var zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>

    /**
     * Restore params keyed by request code (43 or 44), so they are still there when the result
     * comes back. Only the reference has a private setter; callers put entries into the array
     * itself. It is saved and restored with the instance bundle.
     */
    var paramsHolder : SparseArray<Parcelable>  = SparseArray()
        private set

    private fun forwardResult43(intent1: Intent) {
        // Falls back to RestoreParams(false) when nothing was stored under key 43.
        val params1: RestoreParams = paramsHolder[43] as RestoreParams? ?: RestoreParams(false)
        mainActivityPresenter.onRestoreFileSelected(this, intent1, params1)
    }

    private fun forwardResult44(intent1: Intent) {
        val params1: RestoreParams = paramsHolder[44] as RestoreParams? ?: RestoreParams(false)
        mainActivityPresenter.handleExternalRestore(intent1, params1)
    }

    private fun onFabClick() {
        mainActivityPresenter.resetView()
    }

    private fun onNavItemSelected(menuItem: MenuItem): Boolean {
        return mainActivityPresenter.onMenuItemSelected(menuItem, curFrame)
    }

    /**
     * A presenter already attached under its name is reused; a new one is created and attached
     * only when none is found. The navigator scenario and the view binding are set every time,
     * because they point at this activity instance.
     */
    private fun initPresenters() {
        Logger2.info("plzSetPresenter")
        val presenterAny = findScreen("TheMainActivityPresenter")

        if (presenterAny == null) {
            this.mainActivityPresenter = MainActivityPresenter()
            attachScreen(this.mainActivityPresenter)
        } else {
            this.mainActivityPresenter = presenterAny as MainActivityPresenter
        }

        val tab: MainNavigator = requireNavigation().getScenario(MainNavigator::class.java, this, this)
        mainActivityPresenter.elScenario = tab
        mainActivityPresenter.bindViewState(this)

        @Suppress("UNCHECKED_CAST")
        val passwordPresenter = findScreen("ZalvaLixPresenter") as ZalvaLixPresenter<MainNavigator>?

        if (passwordPresenter == null) {
            zalvaLixPresenter = ZalvaLixPresenter()
            attachScreen(this@TheMainActivity.zalvaLixPresenter)
        } else {
            zalvaLixPresenter = passwordPresenter
        }

        zalvaLixPresenter.bindViewState(this)

        // A listener that is already set is kept; only a null one gets the default listener.
        if (this.zalvaLixPresenter.passwordUsedListener == null) {
            this.zalvaLixPresenter.passwordUsedListener = this.zalvaLixPresenter.defaultPasswordListener
        }
    }

    /**
     * The offset and back stack listeners added here are removed in onStop, so each start/stop
     * cycle adds and removes exactly one of each.
     */
    public override fun onStart() {
        super.onStart()
        appBarLayout.addOnOffsetChangedListener(this)
        registerFragmentCallbacks()
        this.mainActivityPresenter.unbindDestinationsForRestore()

        this.mainActivityPresenter.showWelcomeScreen()

        dialogEvents.checkAndRequestPermission()
    }

    public override fun onStop() {
        super.onStop()
        appBarLayout.removeOnOffsetChangedListener(this)
        unregisterFragmentCallbacks()
        this.mainActivityPresenter.cancelNotifications()
        this.mainActivityPresenter.hideWelcomeScreen()
    }

    /**
     * Re-applies the current tab after a return from the stopped state, with refresh false.
     */
    override fun onRestart() {
        super.onRestart()
        updateByCurFrame(curFrame, false)
    }

    override fun onResume() {
        super.onResume()
        // In portrait, the window resizes for the keyboard; in landscape, it pans. Both start with
        // the keyboard hidden, and any other orientation only pans.
        val softInputMode = when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT ->
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            Configuration.ORIENTATION_LANDSCAPE ->
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            else -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        }
        window.setSoftInputMode(softInputMode)
        this.mainActivityPresenter.elScenario.onResumeHook()
    }

    private fun unregisterFragmentCallbacks() {
        supportFragmentManager.removeOnBackStackChangedListener(this)
    }

    private fun registerFragmentCallbacks() {
        supportFragmentManager.addOnBackStackChangedListener(this)
    }

    /**
     * Views are looked up before initPresenters, and presenters exist before updateByCurFrame,
     * which calls mainActivityPresenter. On a first creation, the three frames only get
     * placeholders; a tab's root screen is created later by updateByCurFrame once that tab is
     * found empty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        App.component().inject(this@TheMainActivity)
        setContentView(R.layout.activity_main)

        appBarLayout = findViewById(R.id.app_bar)
        toolbar = findViewById(R.id.toolbar)
        collapsingToolbarLayout = findViewById(R.id.collapsing)

        setSupportActionBar(toolbar)

        appBarHeightExpanded = resources.getDimensionPixelSize(R.dimen.app_bar_height_expanded)
        // Reads the theme's actionBarSize, which is 0 when the attribute is missing. recycle
        // releases the TypedArray.
        val tv = obtainStyledAttributes(
            intArrayOf(
                R.attr.actionBarSize
            )
        )
        actionBarSize = tv.getDimensionPixelSize(0, 0)
        tv.recycle()

        frameAnimator = findViewById(R.id.frame_switcher)
        backupsFrame = findViewById(R.id.backups_frame)
        archivesFrame = findViewById(R.id.archives_frame)
        settingsFrame = findViewById(R.id.settings_frame)
        bottomNavigationView = findViewById(R.id.bottom_navigation)

        bottomNavigationView.setOnNavigationItemSelectedListener { item -> onNavItemSelected(item) }
        floatingActionButton = findViewById(R.id.floating_button)
        floatingActionButton.setOnClickListener { onFabClick() }

        backupFlowProgressBar = findViewById(R.id.backup_flow_progress)
        val progressHorizontal: Drawable = ContextCompat.getDrawable(this, R.drawable.progress_horizontal)!!
        val dw = resources.getDimensionPixelSize(R.dimen.progress_divider_width)
        // Wraps the horizontal progress drawable so it is drawn as segments with dw-pixel gaps.
        // updateBackupFlowProgress sets the segment and fill counts.
        backupFlowProgressBarDrawable = SegmentedLevelDrawable(progressHorizontal, dw)
        backupFlowProgressBar.progressDrawable = backupFlowProgressBarDrawable

        restoreProgressFrame = findViewById(R.id.restore_progress_frame)
        restoreProgressBar = findViewById(R.id.restore_progress)
        restoreProgressSizes = findViewById(R.id.restore_progress_sizes)
        restoreProgressItems = findViewById(R.id.restore_progress_items)
        restoreCancel = findViewById(R.id.restore_cancel)
        restoreCancel.setOnClickListener { onRestoreCancelClick() }

        restoreButtonFrame = findViewById(R.id.restore_button_frame)
        restoreButtonSingle = findViewById(R.id.button_restore_single)
        restoreButtonsFrame = findViewById(R.id.restore_buttons_frame)
        restoreButton = findViewById(R.id.button_restore)
        restoreSelectAll = findViewById(R.id.restore_select_all)
        restoreShare = findViewById(R.id.restore_share)
        restoreClose = findViewById(R.id.restore_close)

        restoreSelectAll.setOnClickListener { onRestoreSelectAll() }
        restoreShare.setOnClickListener { onRestoreShare() }
        restoreClose.setOnClickListener { onRestoreClose() }
        restoreButtonSingle.setOnClickListener { onRestoreSingleClick() }
        restoreButton.setOnClickListener { onRestoreButtonClick() }

        initPresenters()
        setupFrameAnimations()

        // The floating button and bottom bar start hidden. The refreshUi helpers show them once a
        // top fragment asks for it.
        setFloatingButtonVisible(false)
        bottomNavigationView.visibility = View.INVISIBLE

        restoredFromState = savedInstanceState != null

        if (savedInstanceState == null) {
            curFrame = POS_BACKUPS
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.backups_frame, PlaceholderFragment())
            transaction.replace(R.id.archives_frame, SimplePlaceholderFragment())
            transaction.replace(R.id.settings_frame, PlaceholderScreenFragment())
            transaction.commit()
        } else {
            // The restored tab is shown at once, without a refresh.
            curFrame = savedInstanceState.getInt(curFrameKey)
            updateByCurFrame(curFrame, false)
        }

        updateTitle()

        // A keyboard change hides or shows the bottom bar. It is also passed on to a top fragment
        // that implements RestoreModeListener.
        addLayoutListener(object : RestoreModeListener {
            override fun onKeyboardVisibilityChanged(visible: Boolean) {
                bottomNavHidden = visible
                val fragment = getTopFragment()
                updateBottomNavigation(fragment)

                if (fragment is RestoreModeListener) {
                    fragment.onKeyboardVisibilityChanged(visible)
                }
            }
        })

        this.mainActivityPresenter.onCreateWatch(this, savedInstanceState)

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The non-null assertion relies on onSaveInstanceState, which always writes "paramsHolder"
        // into the bundle.
        this.paramsHolder = savedInstanceState.getSparseParcelableArray<Parcelable>("paramsHolder")!!
        savedInstanceState.getString("destinationId4requestPassword")?.let { destinationId4requestPassword = it }
        savedInstanceState.getString("archiveId4requestPassword")?.let { archiveId4requestPassword = it }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(curFrameKey, curFrame)
        restoredFromState = true
        outState.putSparseParcelableArray("paramsHolder", this.paramsHolder)
        // The ids are written only when requestZalvaLix has set both; reading an unset lateinit
        // would throw.
        if (::destinationId4requestPassword.isInitialized && ::archiveId4requestPassword.isInitialized) {
            outState.putString("destinationId4requestPassword", destinationId4requestPassword)
            outState.putString("archiveId4requestPassword", archiveId4requestPassword)
        }
    }

    /**
     * Sets stateSaved to true, then returns canGoBack(), which reads that same flag, so the result
     * is true.
     */
    public override fun onRetainCustomNonConfigurationInstance(): Any {
        setStateSaved(true)
        return canGoBack()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger2.info("onActivityResult requestCode:$requestCode, resultCode:$resultCode, data:$data")
        // request codes 43 and 44 are also the keys of their params in paramsHolder
        when (requestCode) {
            43 -> if (resultCode == RESULT_OK && data != null) {
                Handler(Looper.getMainLooper())
                    .postDelayed({ forwardResult43(data) }, 200)
            }

            44 -> if (resultCode == RESULT_OK && data != null) {
                Handler(Looper.getMainLooper())
                    .postDelayed({ forwardResult44(data) }, 200)
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A null holder maps to curFrame, so calls that pass no section act on the tab being shown.
     */
    private fun tabIndexForHolder(holder: FragmentNavigation.NavigationSection?): Int =
        when (holder) {
            FragmentNavigation.NavigationSection.BACKUPS -> 0
            FragmentNavigation.NavigationSection.FILES -> 1
            FragmentNavigation.NavigationSection.SETTINGS -> 2
            null -> curFrame
        }

    override fun canGoBack(): Boolean {
        return stateSaved
    }

    fun setStateSaved(isSaved: Boolean) {
        stateSaved = isSaved
    }

    /**
     * Wraps the base context with the stored locale before the activity reads any resources.
     */
    override fun attachBaseContext(newBase: Context) {
        val localeContext = LocaleManager.applyStoredLocale(newBase)
        super.attachBaseContext(localeContext)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLocalePolicy()
    }

    /**
     * Runs the action only when it also implements Runnable; any other action does nothing here.
     */
    private fun runOnClick(runnable: ErrorAction?, view: View) {
        (runnable as? Runnable)?.run()
    }

    override fun onError(t: Throwable, action: ErrorAction?) {
        showErrorDetails(t, null, action)
    }

    /**
     * A NoDiFoundException only empties the files tab's back stack and then returns, with no
     * message. Other errors are logged, shown in a snackbar unless their type is SILENT or
     * INTERRUPTED, and then a top ProgressCallbacks fragment gets onProgressStart.
     */
    override fun showErrorDetails(t: Throwable, message: String?, action: ErrorAction?) {
        if (message == null) {
            Logger2.error("showError:%s", t)
        } else {
            Logger2.exception(t, message)
        }

        if (t is NoDiFoundException) {
            Logger2.info("Clear stack in files tab")
            // The files tab fragment may be absent, or it may have no child manager yet; either
            // way the stack is left alone.
            val fm = getTabFragment(POS_FILES)?.childFragmentManager

            if (fm != null) {
                while (fm.backStackEntryCount > 0) {
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }

            return
        }

        val info = createErrorInfo(this, t)
        if (info.backupInfoError != ErrorType.SILENT && info.backupInfoError != ErrorType.INTERRUPTED) {
            // The snackbar stays with a close icon when the error's own action does not hide
            // itself, or when the caller passed one. For example, an auto-hiding error with no
            // caller action shows for LENGTH_LONG without an icon.
            val showAction = !info.action.isAutoHide || action != null
            val duration = if (showAction) SnackbarManager.LENGTH_INDEFINITE else SnackbarManager.LENGTH_LONG
            val msg = SnackbarManager.show(snackbarAnchor, info.message, duration, SnackbarManager.MessageType.ERROR)

            if (showAction) {
                msg.snackbar.setActionIcon(R.drawable.ic_close_24px) { view: View ->
                    runOnClick(
                        action,
                        view
                    )
                }
            }

            msg.show()
        }

        val fragment = getTopFragment()

        if (fragment is ProgressCallbacks) {
            fragment.onProgressStart()
        }
    }

    /**
     * afterShow can change the queued snackbar before show() displays it.
     */
    override fun showMessage(param: SnackbarManager.SnackbarMessage, afterShow: ((SnackbarManager.QueuedSnackbar) -> Unit)?) {
        val msg = SnackbarManager.show(snackbarAnchor, param.message, param.length, param.type)
        afterShow?.invoke(msg)
        msg.show()
    }

    override val context: Context
        get() = this

    /**
     * Asks the user to choose a folder again. The restore params ride along as the passenger, and
     * the positive button leads to requestFolderSelection in onAlertDialogEvent.
     */
    override fun startRestore(data: Intent, restoreParams: RestoreParams) {
        val builder = AlertDialogFragment.Builder(DialogId.SHOW_ALERT_INCORRECT_FOLDER_SELECTED)
        builder.setTitle(getString(R.string.incorrect_folder_title))
        builder.setMessage(getString(R.string.incorrect_folder_message))
        builder.setPositiveText(getString(R.string.select_folder_ok_button_caption))
        builder.setNegativeText(getString(R.string.select_folder_cancel_button_caption))
        builder.setCancelable(true)
        builder.setPassenger(restoreParams)
        showDialogFragment(AlertDialogFragment.newInstance(builder))
    }

    /**
     * Same flow as startRestore, but the positive button leads to requestSdCardAccess on a top
     * StorageAccessHandler.
     */
    override fun showSdCardAccessWrong(restoreParams: RestoreParams) {
        val builder = AlertDialogFragment.Builder(DialogId.SHOW_ALERT_NO_SD_CARD_ROOT_SELECTED)
        builder.setTitle(getString(R.string.sd_card_access_wrong_title))
        builder.setMessage(getString(R.string.sd_card_access_wrong_message))
        builder.setPositiveText(getString(R.string.sd_card_give_access_button_caption))
        builder.setNegativeText(getString(R.string.sd_card_cancel_button_caption))
        builder.setCancelable(true)
        builder.setPassenger(restoreParams)
        showDialogFragment(AlertDialogFragment.newInstance(builder))
    }

    /**
     * Not cancelable, so the user has to pick grant or deny. Only grant reaches
     * dialogEvents.requestPermission.
     */
    private fun showNotificationPermissionDialog() {
        val builder = AlertDialogFragment.Builder(DialogId.SHOW_ALERT_NOTIFICATION_PERMISSION)
        builder.setTitle(getString(R.string.permission_notification_rationale_title))
        builder.setMessage(
            getString(
                R.string.permission_notification_rationale_message,
                getString(R.string.app_name)
            )
        )
        builder.setPositiveText(getString(R.string.action_grant))
        builder.setNegativeText(getString(R.string.action_deny))
        builder.setCancelable(false)
        showDialogFragment(AlertDialogFragment.newInstance(builder))
    }

    /**
     * The params come back as the passenger in onAlertDialogEvent, and the user's choice comes
     * back as a UiRestoreParams result.
     */
    private fun showRestoreModeDialog(params: RestoreParams, canBeCategory: Boolean, canBeItem: Boolean) {
        val builder = AlertDialogFragment.Builder(DialogId.SHOW_RESTORE_MODE_SELECTION_DIALOG)
        builder.setPassenger(params)
        showDialogFragment(RestoreModeDialogFragment.newInstance(builder, canBeCategory, canBeItem))
    }

    /**
     * Only the positive button acts on any of these dialogs; negative and cancel do nothing. The
     * SD card and folder dialogs work only when the top fragment is a StorageAccessHandler at the
     * time of the tap.
     */
    override fun onAlertDialogEvent(
        dialogId: Enum<DialogId>,
        dialog: DialogInterface,
        which: AlertDialogFragment.Listener.ButtonType,
        result: Any?,
        passenger: Serializable?
    ) {
        Logger2.debug("onAlertDialogEvent dialogId=$dialogId, which=$which")
        if (dialogId == DialogId.SHOW_ALERT_NO_SD_CARD_ROOT_SELECTED) {
            when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> {
                    val params = passenger as RestoreParams
                    val fragment = getTopFragment()
                    if (fragment is StorageAccessHandler) {
                        fragment.requestSdCardAccess(this, AccessRequester(this), params, null)
                    }
                }
                else -> {}
            }
        } else if (dialogId == DialogId.SHOW_ALERT_INCORRECT_FOLDER_SELECTED) {
            when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> {
                    val params = passenger as RestoreParams
                    val fragment = getTopFragment()
                    if (fragment is StorageAccessHandler) {
                        fragment.requestFolderSelection(this, AccessRequester(this), params, null)
                    }
                }
                else -> {}
            }
        } else if (dialogId == DialogId.SHOW_RESTORE_MODE_SELECTION_DIALOG) {
            when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> {
                    val params = passenger as RestoreParams
                    val uiParams = result as UiRestoreParams
                    // Overwrite true gives skipDuplicates false. restoreToOriginal is copied into
                    // useLastPathToDownload before the params go to the browse view.
                    params.skipDuplicates = !uiParams.overwrite
                    params.useLastPathToDownload = uiParams.restoreToOriginal
                    onRestoreClickWithMode2(params)
                }
                else -> {}
            }
        } else if (dialogId == DialogId.SHOW_ALERT_NOTIFICATION_PERMISSION) {
            when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> dialogEvents.requestPermission()
                else -> {}
            }
        }
    }

    override fun applyParams(params: RestoreParams) = onRestoreClickWithMode2(params)

    /**
     * A null request gets a new RestoreParams(false).
     */
    override fun showParams(params: RestoreParams?) = onRestoreRequested(params ?: RestoreParams(false))

    /** Selection mode shows the selection's restore bar: close, select all, share and the counted restore button. */
    override fun setSelectionMode(selectionMode: Boolean) {
        setRestoreButtonsAnimated(selectionMode)
        refreshUi()
    }

    override fun closeSelection() = setSelectionMode(false)

    override fun onCancelled() = onRestoreClose()

    override fun setLoading(flag: Boolean) {
        if (flag) showProgress() else hideProgress()
    }

    /** Navigation's name for switching to the Backups tab (the Files tab's is setToolbarVisible). */
    override fun setProgressVisible(visible: Boolean) = showBackups(visible)

    override fun showProgress() = showProgress(getString(R.string.main_loading_message), DialogInterface.OnCancelListener { })

    override fun hideProgress() = dismissProgress()

    override fun setTitle(title: String) {
        supportActionBar?.title = title
    }

    override fun handleBack() = onBackPressed()

    override fun showError(throwable: Throwable, tag: String?, action: ErrorAction?) = showErrorDetails(throwable, tag, action)

    override fun showError(throwable: Throwable, action: ErrorAction?) = onError(throwable, action)

    /** Request code 0 is DefaultSmsHelper's: this app was made the default SMS app, so the held-back restore goes on. */
    override fun onResultOk() = continueRestoreWithChangedSmsPackage()

    /**
     * Only a top BrowseView that has a selection receives the params. A BrowseView without a
     * selection, or no BrowseView at all, only leads to different log levels.
     */
    fun onRestoreClickWithMode2(restoreParams: RestoreParams) {
        val browse = browseView
        if (browseView != null) {
            if (browse!!.hasSelection) {
                Logger2.info("onRestoreClickWithMode() processed")
                browse.applyRestoreParams(restoreParams)
                return
            }
            Logger2.warning("onRestoreClickWithMode() impossible")
            return
        }
        Logger2.error("onRestoreClickWithMode() no handlers")
    }

    fun continueRestoreWithChangedSmsPackage() {
        val browse = browseView
        if (browse != null) {
            if (browse.hasSelection) {
                Logger2.info("continueRestoreWithChangedSmsPackage() processed")
                browse.continueRestoreWithChangedSmsPackage()
                return
            }
            Logger2.warning("continueRestoreWithChangedSmsPackage() impossible")
            return
        }
        Logger2.error("continueRestoreWithChangedSmsPackage() no handlers")
    }

    /**
     * Share, select all and close each act on the top BrowseView. Without one, they report a
     * NotImplementedError through onError, which shows it as a snackbar.
     */
    fun onRestoreShare() {
        val browse = browseView

        if (browse != null) {
            browse.share()
        } else {
            onError(NotImplementedError("onRestoreShareClick() no handlers"), null)
        }
    }

    fun onRestoreSelectAll() {
        val browse = browseView

        if (browse != null) {
            browse.selectAll()
        } else {
            onError(NotImplementedError("onRestoreSelectAllClick() no handlers"), null)
        }
    }

    fun onRestoreClose() {
        val browse = browseView

        if (browse != null) {
            browse.clearSelection()
        } else {
            onError(NotImplementedError("onRestoreCloseClick() no handlers"), null)
        }
    }

    /**
     * The mode dialog opens when either categories or items can be chosen. With no BrowseView on
     * top, both default to true, so the dialog shows. Only when both are false do the params go
     * straight to onRestoreClickWithMode2. isArchive is true when the top fragment is a
     * SettingsFragment.
     */
    fun onRestoreRequested(restoreParams: RestoreParams) {
        App.analytics().logEvent("browse_recover")
        val isArchive = getTopFragment() is SettingsFragment
        val browse = browseView

        val canBeCategory = browse?.canSelectCategories(isArchive) ?: true
        val browse2 = browseView
        val canBeItem = browse2?.canSelectItems(isArchive) ?: true

        if (canBeCategory || canBeItem) {
            showRestoreModeDialog(restoreParams, canBeCategory, canBeItem)
        } else {
            onRestoreClickWithMode2(restoreParams)
        }
    }

    override fun performFloatingButtonAction() {
        val fragment = getTopFragment()
        if (fragment is ItemSelectionState && fragment.isAdded) {
            fragment.isSelectable()
        }
    }

    /**
     * Grants the app read and write access to the picked URI, then persists it so it lasts across
     * restarts.
     */
    override fun saveUriPermission(data: Intent) {
        grantUriPermission(
            packageName,
            data.data,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        // takePersistableUriPermission accepts only the read and write bits, so the intent's flags
        // are masked. For example, READ|WRITE|PERSISTABLE becomes READ|WRITE, and a result without
        // those bits gives 0.
        val flags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        contentResolver.takePersistableUriPermission(data.data!!, flags)
    }

    /**
     * Each tab switch goes through updateByCurFrame with that tab's POS index. The flag is passed
     * on as refresh.
     */
    fun showBackups(refresh: Boolean) {
        updateByCurFrame(POS_BACKUPS, refresh)
    }

    override fun setToolbarVisible(visible: Boolean) {
        updateByCurFrame(POS_FILES, visible)
    }

    override fun showSettings(refresh: Boolean) {
        updateByCurFrame(POS_SETTINGS, refresh)
    }

    fun setRestoreButtonsVisible(visible: Boolean) {
        restoreButtonFrame.updateVisibilityWithAnimation(visible, SlideDirection.UP)
        refreshUi()
    }

    fun setRestoreButtonsAnimated(show: Boolean) {
        restoreButtonsFrame.updateVisibilityWithAnimation(show, SlideDirection.UP)
    }

    /**
     * A count of 0 or less disables the button and shows the empty-selection text. Otherwise,
     * count is passed twice: to choose the plural form and as the shown number, for example 3 in
     * the download or restore caption.
     */
    override fun updateCounters(count: Int, shareVisible: Boolean, download: Boolean) {
        restoreShare.visibility = if (shareVisible) View.VISIBLE else View.GONE
        if (count <= 0) {
            restoreButton.isEnabled = false
            restoreButton.text = getString(R.string.button_restore_empty_selection)
        } else {
            restoreButton.isEnabled = true
            if (download) {
                restoreButton.text =
                    resources.getQuantityString(R.plurals.button_download_counted_caption, count, count)
            } else {
                restoreButton.text =
                    resources.getQuantityString(R.plurals.button_restore_counted_caption, count, count)
            }
        }
        refreshUi()
    }

    /**
     * Removing the scrolling behavior lets the content frame take the space the app bar used;
     * showAppBar puts the behavior back.
     */
    fun hideAppBar() {
        appBarLayout.updateVisibilityWithAnimation(false, SlideDirection.DOWN)
        (frameAnimator.layoutParams as CoordinatorLayout.LayoutParams).behavior = null
        restoreButtonFrame.updateVisibilityWithAnimation(false, SlideDirection.UP)
    }

    fun showAppBar(updateRestoreButton: Boolean) {
        appBarLayout.updateVisibilityWithAnimation(true, SlideDirection.DOWN)
        (frameAnimator.layoutParams as CoordinatorLayout.LayoutParams).behavior = scrollingBehavior
        if (updateRestoreButton) {
            val fragment = getTopFragment()
            // The single restore button shows only when the top fragment is a RestoreButtonHost
            // whose isRestoreButtonVisible is true.
            if (fragment is RestoreButtonHost && fragment.isRestoreButtonVisible) {
                restoreButtonFrame.updateVisibilityWithAnimation(true, SlideDirection.UP)
            } else {
                restoreButtonFrame.updateVisibilityWithAnimation(false, SlideDirection.UP)
            }
        }
    }

    /**
     * Both INVISIBLE and GONE count as hidden.
     */
    fun isAppBarHidden(): Boolean {
        return appBarLayout.visibility != View.VISIBLE
    }

    override fun updateTitle(flags: Int) {
        refreshUi(flags)
    }

    /**
     * Does nothing until the action bar exists and the current tab's placeholder is visible. Every
     * updater reads the same top fragment. flags is treated as a bit set: the options menu is
     * invalidated only when all bits of TitleUpdater.two are present.
     */
    private fun refreshUi(flags: Int = TitleUpdater.both) {
        val fm = getPlaceholderFragmentManager()
        if (supportActionBar != null && fm != null) {
            val fragment = getTopFragment()
            updateNavigationIcon(fragment, fragment == getRootFragment())
            updateToolbarTitle(fragment)
            updateFloatingButton(fragment)
            updateAppBar(fragment)
            updateToolbarCustomView(fragment)
            updateBottomNavigation(fragment)

            if ((flags and TitleUpdater.two) == TitleUpdater.two) {
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Switches the ViewAnimator and the bottom item, and tells each visible tab's child whether it
     * is the active one. Then it either seeds an empty tab with its root screen or hands the
     * existing root to the presenter together with refresh. An index outside 0..2 fails in
     * selectBottomNavigationItem before reaching the IllegalArgumentException below.
     */
    private fun updateByCurFrame(index: Int, refresh: Boolean) {
        Logger2.debug("updateByCurFrame: $curFrame <- $index refresh=$refresh")
        curFrame = index
        selectBottomNavigationItem(index)
        frameAnimator.displayedChild = curFrame

        for (tabIndex in listOf(POS_BACKUPS, POS_FILES, POS_SETTINGS)) {
            val fragment = getVisibleChildFragment(tabIndex)
            // A hidden tab has no visible child and gets no update. Every visible child must
            // extend BaseFragment, or the cast throws.
            if (fragment != null) {
                (fragment as BaseFragment).updateActiveState(curFrame == tabIndex)
            }
        }

        invalidateOptionsMenu()
        val fragment = getTopFragment()
        Logger2.debug("top=$fragment")

        // No visible child means the tab has no screen yet, so its root fragment is created.
        if (fragment == null) {
            val rootFragment: Fragment = when (curFrame) {
                POS_BACKUPS -> BackupsRootFragment.newInstance()
                POS_FILES -> FilesRootFragment.newInstance()
                POS_SETTINGS -> SettingsRootFragment.newInstance()
                else -> throw IllegalArgumentException("curFrame $curFrame")
            }
            Logger2.debug("set rootFragment to: $rootFragment")
            // commitNow puts the root in place before the refreshUi call below. Allowing state
            // loss lets it run after onSaveInstanceState.
            getPlaceholderFragmentManager()
                ?.beginTransaction()
                ?.replace(R.id.child_fragment, rootFragment)
                ?.commitNowAllowingStateLoss()
        } else {
            val rootFragment = getRootFragment()
            Logger2.debug("processWithRootFragment $rootFragment")
            mainActivityPresenter.processWithRootFragment(refresh, rootFragment)
        }

        mainActivityPresenter.unbindDestinationsForRestore()
        refreshUi()
    }

    private fun selectBottomNavigationItem(index: Int) {
        bottomNavigationView.menu.getItem(index).isChecked = true
    }

    /**
     * Maps a tab index to its frame's fragment; any other index gives null.
     */
    private fun getTabFragment(index: Int): Fragment? {
        val fragmentId: Int = when (index) {
            POS_BACKUPS -> R.id.backups_frame
            POS_FILES -> R.id.archives_frame
            POS_SETTINGS -> R.id.settings_frame
            else -> return null
        }

        return supportFragmentManager.findFragmentById(fragmentId)
    }

    /**
     * A child counts only when both the tab placeholder and the child itself are visible.
     */
    private fun getVisibleChildFragment(tabIndex: Int): Fragment? {
        val fragment = getTabFragment(tabIndex)?.takeIf { it.isVisible } ?: return null
        val child = fragment.childFragmentManager.findFragmentById(R.id.child_fragment)
        return if (child != null && child.isVisible) child else null
    }

    private val browseView: BrowseView?
        get() {
            val fragment = getTopFragment()
            return if (fragment is BrowseView) fragment else null
        }

    /**
     * The snackbar sits above whichever restore bar is showing, checking the selection bar first,
     * and falls back to the floating button.
     */
    private val snackbarAnchor: View
        get() {
            do {
                if (restoreButtonsFrame.visibility == View.VISIBLE) {
                    return restoreButtonsFrame
                }

                if (restoreButtonFrame.visibility == View.VISIBLE) {
                    return restoreButtonFrame
                }
            } while (false)

            return floatingActionButton

        }

    /**
     * 350 ms fade between tab frames, the same length as the appBarAnimating window.
     */
    private fun setupFrameAnimations() {
        val inAnimation = AlphaAnimation(0.0f, 1.0f)
        inAnimation.duration = 350L
        frameAnimator.inAnimation = inAnimation
        val outAnimation = AlphaAnimation(1.0f, 0.0f)
        outAnimation.duration = 350L
        frameAnimator.outAnimation = outAnimation
    }

    /**
     * Listens on the inflated activity layout, the first child of android.R.id.content. It calls
     * back only when visibility changes, not on every layout pass.
     */
    private fun addLayoutListener(listener: RestoreModeListener) {
        val childAt = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        childAt.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            private var keyboardVisible = false

            override fun onGlobalLayout() {
                val visibleFrame = Rect()
                childAt.getWindowVisibleDisplayFrame(visibleFrame)
                val rootHeight = childAt.rootView.height
                // the keyboard is taken as shown when it covers a large part of the window
                val visible = rootHeight - visibleFrame.height() > rootHeight / 4
                if (visible != keyboardVisible) {
                    keyboardVisible = visible
                    listener.onKeyboardVisibilityChanged(visible)
                }
            }
        })
    }

    /**
     * A ViewFactory fragment gets the current custom view to reuse. Returning that same instance
     * leaves the toolbar alone, returning another view replaces it, and returning null removes it.
     * While a custom view is in use, the collapsing title is turned off; other fragments turn it
     * back on.
     */
    private fun updateToolbarCustomView(fragment: Fragment?) {
        val view = toolbar.findViewById<View>(R.id.toolbar_custom_view)

        if (fragment is ViewFactory) {
            collapsingToolbarLayout.isTitleEnabled = false
            val v = (fragment as ViewFactory).createView(toolbar, view)

            if (v !== view) {
                removeToolbarView(view, this@TheMainActivity)
                if (v != null) {
                    // Giving it the id R.id.toolbar_custom_view lets the next refresh find it and
                    // pass it back to createView.
                    v.id = R.id.toolbar_custom_view
                    toolbar.addView(v)
                }
            }
        } else {
            removeToolbarView(view, this@TheMainActivity)
            collapsingToolbarLayout.isTitleEnabled = true
        }

    }

    private fun removeToolbarView(view: View?, activity: TheMainActivity) {
        if (view != null) {
            activity.toolbar.removeView(view)
        }

    }

    /**
     * An ExpandableList fragment controls the app bar's visibility, dragging, expansion and
     * colors. Any other fragment gets a visible, collapsed, non-draggable bar in theme colors.
     */
    private fun updateAppBar(fragment: Fragment?) {
        var bgColor: Int = actionBarColor
        var itemColor: Int = iconTintColor
        var statusBarColor1: Int = statusBarColor
        val layout: AppBarLayout = appBarLayout

        if (fragment is ExpandableList) {
            if ((fragment as ExpandableList).isSelectable2) {
                layout.visibility = View.VISIBLE
                (frameAnimator.layoutParams as CoordinatorLayout.LayoutParams).behavior = scrollingBehavior
            } else {
                layout.visibility = View.INVISIBLE
                (frameAnimator.layoutParams as CoordinatorLayout.LayoutParams).behavior = null
            }

            appBarAnimating = true

            // EXPAND allows dragging and follows the fragment's isExpanded. COLLAPSE and FLAT lock
            // the bar collapsed. DO_NOT_CARE or null leave the bar's current state alone.
            when ((fragment as ExpandableList).expandMode) {
                ExpandableList.ExpandMode.EXPAND -> {
                    setAppBarBehaviorEnabled(true)
                    layout.setExpanded((fragment as ExpandableList).isExpanded)
                }

                ExpandableList.ExpandMode.COLLAPSE -> {
                    setAppBarBehaviorEnabled(false)
                    layout.setExpanded(false)
                }

                ExpandableList.ExpandMode.FLAT -> {
                    setAppBarBehaviorEnabled(false)
                    layout.setExpanded(false)
                }

                ExpandableList.ExpandMode.DO_NOT_CARE, null -> {
                }
            }

            val activity = this
            // Clears appBarAnimating after 350 ms, so user drags reach the fragment through
            // onOffsetChanged again.
            layout.postOnAnimationDelayed({ activity.appBarAnimating = false }, 350L)
            layout.isEnabled = !(fragment as ExpandableList).isCollapsible

            // A nonzero selectedPosition is used as the background and status bar color, and a
            // nonzero itemCount as the title color. A value of 0 keeps the theme color.
            if ((fragment as ExpandableList).selectedPosition != 0) {
                bgColor = (fragment as ExpandableList).selectedPosition
                statusBarColor1 = (fragment as ExpandableList).selectedPosition
            }

            if ((fragment as ExpandableList).itemCount != 0) {
                itemColor = (fragment as ExpandableList).itemCount
            }
        } else {
            layout.visibility = View.VISIBLE
            layout.isEnabled = false

            setAppBarBehaviorEnabled(false)
            layout.setExpanded(false)
        }

        if (statusBarColor1 == statusBarColor) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // ORing with -0x1000000 (0xFF000000) sets full alpha. For example, 0x00336699 becomes
            // 0xFF336699, so the status bar is always opaque.
            window.statusBarColor = -0x1000000 or statusBarColor1
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = -0x1000000 or statusBarColor1
        }

        toolbar.setBackgroundColor(bgColor)
        toolbar.setTitleTextColor(itemColor)
        collapsingToolbarLayout.setBackgroundColor(bgColor)
        collapsingToolbarLayout.setContentScrimColor(bgColor)
        collapsingToolbarLayout.setStatusBarScrimColor(bgColor)
        collapsingToolbarLayout.setCollapsedTitleTextColor(itemColor)
        collapsingToolbarLayout.setExpandedTitleTextColor(ColorStateList.valueOf(itemColor))
    }

    /**
     * A visible keyboard takes priority over the fragment. A HasDisplayMode fragment hides the bar
     * in HIDDEN mode and removes its shadow in FLAT mode; any other fragment shows the bar and
     * leaves the elevation as it was.
     */
    private fun updateBottomNavigation(fragment: Fragment?) {
        if (bottomNavHidden) {
            bottomNavigationView.updateVisibilityWithAnimation(false,
                SlideDirection.UP
            )
        } else if (fragment is HasDisplayMode) {
            val visible = (fragment as HasDisplayMode).displayMode != ListLayoutMode.HIDDEN
            bottomNavigationView.updateVisibilityWithAnimation(visible,
                SlideDirection.UP
            )
            // FLAT means no elevation; every other mode uses R.dimen.footer_elevation.
            val elevation =
                if ((fragment as HasDisplayMode).displayMode == ListLayoutMode.FLAT) 0f else resources.getDimension(
                    R.dimen.footer_elevation
                )
            bottomNavigationView.elevation = elevation
        } else {
            bottomNavigationView.updateVisibilityWithAnimation(true, SlideDirection.UP)
        }

    }

    /**
     * The floating button shows only when an added ItemSelectionState fragment reports isSelected.
     */
    private fun updateFloatingButton(fragment: Fragment?) {
        val visible = fragment is ItemSelectionState && fragment.isAdded

        if (visible) {
            setFloatingButtonVisible((fragment as ItemSelectionState).isSelected())
        } else {
            setFloatingButtonVisible(false)
        }

    }

    /**
     * An added Titled fragment supplies the title; others show the app name. A HasStateHolder
     * fragment also drives the segmented bar for PROGRESS types and wraps the title for TITLE
     * types, and PROGRESS_TITLE does both. For example, progress 2, max 5 and title Files fill
     * backup_flow_title_prefix with 2, 5 and Files.
     */
    private fun updateToolbarTitle(fragment: Fragment?) {
        var title: String? =
            if (fragment is Titled && fragment.isAdded) {
                // A blank or null title becomes null, which clears the toolbar title.
                fragment.title?.ifBlank { null }
            } else {
                getString(R.string.app_name)
            }

        if (fragment is HasStateHolder) {
            val stateHolder = fragment.stateHolder

            if (stateHolder != null) {
                if (stateHolder.type == ProgressState.PROGRESS || stateHolder.type == ProgressState.PROGRESS_TITLE) {
                    updateBackupFlowProgress(stateHolder.progress, stateHolder.max)
                } else {
                    // A max of -1 hides the segmented bar.
                    updateBackupFlowProgress(-1, -1)
                }

                if (stateHolder.type == ProgressState.TITLE || stateHolder.type == ProgressState.PROGRESS_TITLE) {
                    title = getString(
                        R.string.backup_flow_title_prefix,
                        stateHolder.progress,
                        stateHolder.max,
                        title
                    )
                }
            }
        } else {
            updateBackupFlowProgress(-1, -1)
        }

        toolbar.title = title
        collapsingToolbarLayout.title = title
    }

    /**
     * CROSS shows the close icon, NONE hides the up button, and any other style shows back.
     * Fragments that are not an IndicatorHolder get back, except on the tab's root. The icon is
     * tinted with an ExpandableList fragment's nonzero itemCount, or else with closeIconTintColor.
     */
    private fun updateNavigationIcon(fragment: Fragment?, isRootFragment: Boolean) {
        var navIcon: Drawable
        var color: Int
        val actionBar = supportActionBar
        if (actionBar != null) {
            color = if (fragment is ExpandableList) fragment.itemCount else 0
            navIcon = backIcon

            if (fragment is IndicatorHolder) {
                when ((fragment as IndicatorHolder).indicatorStyle) {
                    IndicatorHolder.IndicatorStyle.CROSS -> {
                        actionBar.setDisplayHomeAsUpEnabled(true)
                        navIcon = closeIcon
                    }

                    IndicatorHolder.IndicatorStyle.NONE -> {
                        actionBar.setDisplayHomeAsUpEnabled(false)
                    }

                    else -> {
                        actionBar.setDisplayHomeAsUpEnabled(true)
                        navIcon = backIcon
                    }
                }
            } else {
                actionBar.setDisplayHomeAsUpEnabled(!isRootFragment)
                navIcon = backIcon
            }

            if (color == 0) {
                color = closeIconTintColor
                navIcon.setTint(color)
            } else {
                navIcon.setTint(color)
            }

            actionBar.setHomeAsUpIndicator(navIcon)
        }

    }

    /**
     * A max of 0 or less hides the bar. For example, progress 2 and max 5 show five segments, two
     * of them filled.
     */
    fun updateBackupFlowProgress(progress: Int, max: Int) {
        if (max <= 0) {
            backupFlowProgressBar.visibility = View.GONE
        } else {
            backupFlowProgressBar.visibility = View.VISIBLE
            backupFlowProgressBarDrawable.setSegmentCount(max)
            backupFlowProgressBarDrawable.setFilledCount(progress)
        }

    }

    /**
     * The app bar's layout behavior must be a DisableableAppBarLayoutBehavior, or the cast throws.
     */
    private fun setAppBarBehaviorEnabled(enabled: Boolean) {
        val params = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior as DisableableAppBarLayoutBehavior
        behavior.isDragEnabled = enabled
    }

    /**
     * An offset of 0 means fully expanded; any other offset reports collapsed to a top
     * ExpandableList fragment. Offsets are skipped while appBarAnimating is true.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        if (appBarAnimating) {
            return
        }

        val expanded = verticalOffset == 0
        val fragment = getTopFragment()
        if (fragment is ExpandableList) {
            fragment.setAllExpanded(expanded)
        }
    }

    @SuppressLint("RestrictedApi")
    fun setFloatingButtonVisible(visible: Boolean) {
        floatingActionButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The top fragment may consume back first. Next, the current tab's own stack pops one entry.
     * Only when that stack is empty, or the tab is not visible, does the call fall through to
     * super.
     */
    override fun onBackPressed() {
        val fragment = getTopFragment()
        if (fragment != null && fragment is BackHandler && fragment.onBackPressed()) {
            return
        }

        val fm = getPlaceholderFragmentManager()

        if (fm != null) {
            Logger2.verbose("onBackPressed backStackEntryCount=" + fm.backStackEntryCount)
            if (fm.backStackEntryCount > 0) {
                fm.popBackStack()
                return
            }
        }

        super.onBackPressed()
    }

    /**
     * A top MenuHandler fragment builds and prepares the options menu; otherwise the default menu
     * handling applies.
     */
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val fragment = getTopFragment()

        if (fragment is MenuHandler) {
            return (fragment as MenuHandler).createMenu(menu, menuInflater)
        }

        return super.onCreateOptionsMenu(menu)
    }

    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val fragment = getTopFragment()

        if (fragment is MenuHandler) {
            return (fragment as MenuHandler).prepareMenu(menu)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        // The toolbar's home button behaves exactly like the back key.
        if (itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        val fragment = getTopFragment()

        if (fragment is MenuHandler) {
            return (fragment as MenuHandler).onMenuItemSelected(item)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns the child in the tab's child_fragment container only when it is visible. It is null
     * when the tab placeholder is hidden or has no visible child.
     */
    override fun getTopFragment(holder: FragmentNavigation.NavigationSection?): Fragment? {
        val fragment = getPlaceholderFragmentManager(holder)?.findFragmentById(R.id.child_fragment)
        return if (fragment != null && fragment.isVisible) fragment else null
    }

    /**
     * Non-null only when the back stack is empty, the child is visible, and the child is a
     * RootScreen, that is, the first screen of the tab.
     */
    override fun getRootFragment(holder: FragmentNavigation.NavigationSection?): RootScreen? {
        val fragmentManager = getPlaceholderFragmentManager(holder)
        if (fragmentManager != null) {
            val fragment = fragmentManager.findFragmentById(R.id.child_fragment)
            if (fragmentManager.backStackEntryCount == 0 && fragment != null && fragment.isVisible && fragment is RootScreen) {
                return fragment
            }
        }
        return null
    }

    /**
     * Only a visible tab placeholder gives its child manager. Hidden tabs give null, and callers
     * then skip their work.
     */
    override fun getPlaceholderFragmentManager(holder: FragmentNavigation.NavigationSection?): FragmentManager? {
        val fragment = getFragmentForHolder(holder)

        return if (fragment?.isVisible == true) {
            fragment.childFragmentManager
        } else {
            null
        }
    }

    fun getFragmentForHolder(holder: FragmentNavigation.NavigationSection?): Fragment? {
        return getTabFragment(tabIndexForHolder(holder))
    }

    override fun popFragment(holder: FragmentNavigation.NavigationSection?) {
        getPlaceholderFragmentManager(holder)?.popBackStack()
    }

    /**
     * Pops at once, in a loop, until no back stack entries remain. The root, which was committed
     * without addToBackStack, stays in place.
     */
    override fun clearStack(holder: FragmentNavigation.NavigationSection?) {
        Logger2.info("clearStack")
        val fragmentManager = getPlaceholderFragmentManager(holder)
        if (fragmentManager != null) {
            Logger2.info("fragmentManager.backStackEntryCount=" + fragmentManager.backStackEntryCount)
            while (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            val fragment = fragmentManager.findFragmentById(R.id.child_fragment)
            if (fragment != null) {
                Logger2.info("at top=$fragment")
            }
        }
        Logger2.verbose("after clear stack")
    }

    /**
     * Each screen is added to the back stack, so back returns to the one before it. A
     * shared-element view must have a transition name, or the non-null assertion throws.
     */
    override fun showFragmentView(fragment: Fragment, view: View?, holder: FragmentNavigation.NavigationSection?) {
        val fragmentManager = getPlaceholderFragmentManager(holder)
        if (fragmentManager != null) {
            val transaction = fragmentManager.beginTransaction()
            if (view != null) {
                val transitionName = ViewCompat.getTransitionName(view)!!
                transaction.addSharedElement(view, transitionName)
            }
            transaction.addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.child_fragment, fragment)
                .commitAllowingStateLoss()
            // Running pending transactions here makes the new fragment the top fragment before
            // this method returns.
            fragmentManager.executePendingTransactions()
        }
    }

    /**
     * popBackStack is only queued; the push's executePendingTransactions then runs the pop and the
     * push in that order. On an empty stack, the pop does nothing and the new screen goes on top
     * of the root.
     */
    override fun replaceFragment(fragment: Fragment, holder: FragmentNavigation.NavigationSection?) {
        popFragment(holder)
        pushFragment(fragment, holder)
    }

    override fun pushFragment(fragment: Fragment, holder: FragmentNavigation.NavigationSection?) {
        showFragmentView(fragment, null, holder)
    }

    @SuppressLint("CommitTransaction")
    override fun showDialogFragment(dialogFragment: DialogFragment) {
        // Only one dialog under the "DialogFragment" tag is kept; any earlier one is dismissed
        // first.
        dismissDialogFragment()
        // During onStart the tab has no window yet (not visible), so the activity's manager takes the dialog then.
        val fragmentManager = getPlaceholderFragmentManager() ?: supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.add(dialogFragment, "DialogFragment")
        transaction.commitAllowingStateLoss()
    }

    fun dismissDialogFragment() {
        // The lookup tries the current tab's manager, then the activity's, as showDialogFragment may add to either.
        val fragment = getPlaceholderFragmentManager()?.findFragmentByTag("DialogFragment")
            ?: supportFragmentManager.findFragmentByTag("DialogFragment")
        if (fragment != null && fragment is DialogFragment) {
            fragment.dismiss()
        }
    }

    /**
     * A null argument hides the frame. When no sizes are known, the size text is replaced by a
     * caption picked by resourceSource.
     */
    override fun updateProgress(restoreProgressData: ProgressData?) {
        Logger2.verbose("setRestoreProgress: " + restoreProgressData)

        if (restoreProgressData == null) {
            restoreProgressFrame.updateVisibilityWithAnimation(false,
                SlideDirection.DOWN
            )
            return
        }

        restoreProgressFrame.updateVisibilityWithAnimation(true, SlideDirection.DOWN)

        val itemsDone: Long = restoreProgressData.itemsDone
        val itemsTotal: Long = restoreProgressData.itemsTotal
        val sizeDone: Long = restoreProgressData.sizeDone
        val sizeTotal: Long = restoreProgressData.sizeTotal
        val width = restoreProgressBar.width
        // The bar's max is its current pixel width. For example, 250 of 1000 bytes on a 400 px bar
        // gives progress 100.
        val progress = Math.round(sizeDone.toFloat() / sizeTotal * width)
        restoreProgressBar.max = width
        restoreProgressBar.progress = progress

        var sizesStatus: String? = null

        // Both sizes must be positive for the size text to show. Otherwise the caption chosen
        // below takes its place.
        if (sizeDone > 0 && sizeTotal > 0) {
            sizesStatus = getString(R.string.restore_progress_sizes,
                FileSizeFormatter.formatSize(this, sizeDone),
                FileSizeFormatter.formatSize(this, sizeTotal))
        }

        val itemsStatus = if (itemsTotal > 0) {
            getString(R.string.restore_progress_items, itemsDone, itemsTotal)
        } else {
            ""
        }

        if (sizesStatus == null) {
            sizesStatus =
                when (restoreProgressData.resourceSource) {
                    ResourceSource.UNKNOWN -> getString(R.string.restore_progress_connecting_caption)
                    ResourceSource.MOBILE -> getString(R.string.restore_progress_recovering_caption)
                    ResourceSource.DESKTOP -> getString(R.string.restore_progress_downloading_caption)
                }
        }

        restoreProgressSizes.text = sizesStatus
        restoreProgressItems.text = itemsStatus
    }

    /**
     * Once state has been saved or restored, the progress frame is left as it is; otherwise it is
     * hidden through updateProgress(null).
     */
    override fun finishScreen() {
        val passedThroughState = this.restoredFromState
        if (passedThroughState) {
            return
        }

        updateProgress(null)
    }

    override fun onBackStackChanged() {
        Logger2.verbose("onBackStackChanged")
    }

    /**
     * Claims exactly the DialogId values.
     */
    override fun acceptsDialog(d: Enum<*>): Boolean {
        return DialogId.values().contains(d)
    }

    override fun showLoadingArchive() {
        val message = getString(R.string.dialog_password_progress_message)
        // Passing this as the cancel listener means cancelling the progress ends in onCancel,
        // which cancels the password entry.
        showProgress(message, this)
    }

    fun hidePasswordProgress() {
        hideProgress()
    }

    /**
     * Finds the dialog by the tag requestZalvaLix uses. Nothing happens when none is shown.
     */
    fun dismissPasswordDialog() {
        val fragment = supportFragmentManager.findFragmentByTag("EnterPasswordFragment")
        val dialog = if (fragment is DialogFragment) fragment else null
        dialog?.dismiss()
    }

    override fun displayPasswordRequest(
        destinationId: String,
        archiveId: String,
        repositoryObjectId: ItemId,
        archiveOwner: String?
    ) {
        // runOnUiThread runs the block at once when already on the main thread, and posts it
        // otherwise.
        runOnUiThread {
            requestZalvaLix(
                destinationId,
                archiveId,
                repositoryObjectId,
                archiveOwner
            )
        }
    }

    override fun showInvalidPasswordError() {
        Logger2.verbose("showInvalidZalvaLix")
    }

    /**
     * Closes any open password dialog, then stores the ids for onCancel before the new dialog is
     * shown.
     */
    private fun requestZalvaLix(
        destinationId: String,
        archiveId: String,
        repositoryObjectId: ItemId,
        archiveOwner: String?
    ) {
        dismissPasswordDialog()
        destinationId4requestPassword = destinationId
        archiveId4requestPassword = archiveId

        EnterPasswordDialogFragment.newInstance(destinationId, archiveId, repositoryObjectId, archiveOwner)
            .show(supportFragmentManager, "EnterPasswordFragment")
    }

    override fun onPasswordSubmitted(
        enterPasswordFragment: EnterPasswordDialogFragment,
        destinationId: String,
        archiveId: String,
        repositoryObjectId: ItemId,
        password: String?,
        saveOnDevice: Boolean
    ) {
        // Passes the password and the save-on-device choice straight to the presenter; this
        // activity keeps neither.
        this.zalvaLixPresenter.onPasswordEntered(
            destinationId,
            archiveId,
            repositoryObjectId,
            password,
            saveOnDevice
        )
    }

    /**
     * Relies on requestZalvaLix having set both ids before any password dialog could be
     * cancelled.
     */
    override fun onCancel(di: DialogInterface?) {
        zalvaLixPresenter.cancelPasswordEntry(destinationId4requestPassword, archiveId4requestPassword)
    }

    /**
     * Keyboard visibility callback. The top fragment may implement it to receive the same events
     * the activity gets.
     */
    interface RestoreModeListener {
        fun onKeyboardVisibilityChanged(visible: Boolean)
    }

    /**
     * These indices are the ViewAnimator child order, the bottom menu item order, and the values
     * tabIndexForHolder returns.
     */
    companion object {
        private const val POS_SETTINGS = 2
        private const val POS_FILES = 1
        private const val POS_BACKUPS = 0
        private const val curFrameKey = "curFrame"
    }

    /**
     * A keyboard detector with a fixed threshold of 148 dp, converted to pixels on each layout
     * pass. For example, at density 3.0 it needs 444 hidden pixels. It calls back only when the
     * state flips.
     */
    class KeyboardLayoutListener internal constructor(view: View, listener: RestoreModeListener) : ViewTreeObserver.OnGlobalLayoutListener {
        private var keyboardVisible = false
        private val view: View
        private val listener: RestoreModeListener
        private val minHeightDp = 100
        private val keyboardThresholdDp: Int = minHeightDp + 48

        // The visible display frame represents the area of the screen occupied by an activity.
        private val visibleFrame = Rect()

        override fun onGlobalLayout() {
            val dpToPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                keyboardThresholdDp.toFloat(), view.resources.displayMetrics
            ).toInt()
            view.getWindowVisibleDisplayFrame(visibleFrame)
            // The hidden height is the root view's height minus the visible frame's height.
            val heightDiff = view.rootView.height - (visibleFrame.bottom - visibleFrame.top)
            val nowVisible = heightDiff >= dpToPx
            if (nowVisible != keyboardVisible) {
                keyboardVisible = nowVisible
                listener.onKeyboardVisibilityChanged(keyboardVisible)
            }
        }

        init {
            this.view = view
            this.listener = listener
        }
    }

    /**
     * Does nothing when called, so it can fill any slot of type (Boolean) -> Unit.
     */
    internal object NoOpKeyboardCallback : (Boolean) -> Unit {
        override fun invoke(keyboardVisible: Boolean) {}
    }
}
