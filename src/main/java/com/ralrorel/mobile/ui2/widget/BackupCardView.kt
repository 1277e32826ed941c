/*
 * Shows one backup destination as a card. Its background, icon, names, progress bar, info captions
 * and bottom action or error frame are all driven by a single LoadState held in backupCardState.
 * Dashboard notifications come in through update and onEngineChanged, which keep a snapshot of the
 * process type, substate and progress. Progress changes pass through a BehaviorSubject sampled
 * every 250 ms onto the main thread; other changes call updateCardState directly. updateCardState
 * turns those snapshots plus the destination's BackupInfo into a LoadState, then redraws either
 * the whole card through refreshViews or only the progress and info captions. While the view is
 * visible, a Handler re-runs the state calculation every minute, and setDestinationItem binds a
 * destination and registers the card as an observer of its dashboard.
 */
package com.ralrorel.mobile.ui2.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.archive.BackupInfo
import app.archive.ErrorType
import app.archive2.DestinationSettingsState
import app.backup.dashboard.BackupDashboard
import app.backup.dashboard.BackupDashboard.ProcessState
import app.backup.dashboard.BackupDashboard.ProcessType
import app.backup.dashboard.BackupProgress
import app.backup.model2.DateFormatter
import app.backup.model2.EmptyMaybe
import app.backup.model2.Maybe
import app.backup.model2.ObserverRegistry
import app.backup.model2.Observer
import app.backup.works.BackupWorksFacade
import app.backups.composite.DestinationItem
import app.di.DestinationType
import logging.Logger2
import app.model.ResourceKind
import app.operation2.TimeInterval
import androidx.transition.TransitionManager
import app.model.AccountInfo
import app.ui.createErrorInfo
import app.ui.startImageAnimations
import app.ui.stopImageAnimations
import app.ui.list.ItemSizeMode
import app.ui.list.LoadState
import app.util.ResourceStrings
import app.util.ViewUtils
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.BackupException
import com.ralrorel.mobile.domain.exception.EmptyChoiceException
import com.ralrorel.mobile.domain.exception.InvalidZalvaLixException
import com.ralrorel.mobile.domain.exception.PasswordRequestSkippedException
import com.ralrorel.mobile.domain.exception.PermissionsException
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.min

/**
 * Lint's resource-type check is suppressed for the whole card class, which mixes drawable and
 * string resource ids in plain Int values.
 */
@SuppressLint("ResourceType")
class BackupCardView : FrameLayout, Observer {

    /**
     * Filled by App.appComponent().inject in the constructor. It is read only by nextStartTime, to
     * look up the next scheduled start of a destination for the PAUSED description.
     */
    @Inject
    internal lateinit var continuousBackupEngine: BackupWorksFacade

    /**
     * Read only while the card is in ON_WORK: its isPaused flag chooses between the pause label
     * with a drop-down icon and the plain stop label.
     */
    @Inject
    internal lateinit var settingsInteractor: DestinationSettingsState

    /**
     * Two-argument form used by layout inflation; it delegates with defStyleAttr 0 so that every
     * initialisation step runs in the three-argument constructor.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : this(
        context,
        attributeSet,
        0
    )

    /**
     * The order of steps matters. Theme colours and dimensions are read first and injection runs
     * next, because inflateViews ends with refreshViews, which tints drawables with these colours.
     * Kotlin property initialisers such as refreshHandler have already run before this body
     * starts.
     */
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        // Each colour is resolved once from the card theme attributes and kept in a val. Later
        // tint and text-colour calls reuse these values and do not query the theme again.
        primaryTextColor = ViewUtils.getThemeColor(context, R.attr.cardTextColorPrimary)
        secondaryTextColor = ViewUtils.getThemeColor(context, R.attr.cardTextColorSecondary)
        tertiaryTextColor = ViewUtils.getThemeColor(context, R.attr.cardTextColorTertiary)
        accentColor = ViewUtils.getThemeColor(context, R.attr.cardColorAccent)
        // The icon tint reuses the primary text colour and the accent tint reuses the accent
        // colour, so captions, icons and accented buttons share the theme's palette.
        iconTintColor = primaryTextColor
        accentTintColor = accentColor
        indeterminateProgressHeight =
            resources.getDimensionPixelSize(R.dimen.backup_card_progress_indeterminate_height)
        progressHeight = resources.getDimensionPixelSize(R.dimen.backup_card_progress_height)
        // Injection must happen before any call that reaches nextStartTime or updateActionButton's
        // ON_WORK branch, because both read injected lateinit properties.
        App.appComponent().inject(this)

        // The BehaviorSubject keeps the latest dashboard. sample(250 ms) passes on at most the
        // newest item of each 250 ms window, so a burst of progress notifications becomes one
        // redraw per window. The emitted value is ignored, since updateCardState reads the fields
        // that onEngineChanged already stored. An error is only logged, and after it the stream
        // stops delivering.
        stateSubject = io.reactivex.subjects.BehaviorSubject.create<BackupDashboard>()
        stateSubject
            .sample(250L, TimeUnit.MILLISECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({
                // updateProgress is true here, so an ON_WORK card whose state did not change still
                // gets refreshProgressAndInfo for the new numbers.
                updateCardState(true, false)
            }, { t ->
                Logger2.logError("$accountId, $t")
            })
        // Starts as NONE. updateCardState sets it to PERM_REQUIRED when a process reports
        // PERMISSIONS_REQUIRED, and updateSubtitle reads it in IDLE to choose the check-settings
        // caption.
        lastErrorKind = ErrorType.NONE
        // -1 cannot equal any of the card background drawable ids, so the first updateBackground
        // call always sees a changed drawable and sets the image.
        cardDrawableRes = -1
        // Formatter for nextStartTime, using the default locale's date-time style in the device's
        // default time zone.
        dateFormat = DateFormat.getDateTimeInstance()
        dateFormat.timeZone = TimeZone.getDefault()
        // The card counts as actionable until setOnButtonClickListener is given null.
        // applyBottomFrameState reads this flag to show or hide the bottom frames and the settings
        // icon.
        actionable = true
        // Inflation comes last because it ends with refreshViews, which needs the colours,
        // dimensions, injected members and defaults set above.
        inflateViews(context, attributeSet, defStyleAttr)
    }

    /**
     * Inflates the card layout without attaching it, adds it as a child, then binds every lateinit
     * view field. All update methods use these fields, so nothing that redraws may run before this
     * method. It finishes with a first refreshViews while the state is still UNDEFINED, which
     * draws skeleton placeholders.
     */
    private fun inflateViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val inflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(
            R.layout.widget_backup_card_view,
            this,
            false
        )
        addView(view)
        cardView = view.findViewById(R.id.card_view)
        rootFrame = view.findViewById(R.id.root)
        backgroundImage = view.findViewById(R.id.background)
        settingsIcon = view.findViewById(R.id.settings_icon)
        infoEncrypted = view.findViewById(R.id.info_encrypted)
        headerFrame = view.findViewById(R.id.header_frame)
        destinationIcon = view.findViewById(R.id.destination_icon)
        destinationName = view.findViewById(R.id.destination_name)
        sourceName = view.findViewById(R.id.source_name)
        progressFrame = view.findViewById(R.id.progress_frame)
        progressInfo = view.findViewById(R.id.progress_info)
        progressBar = view.findViewById(R.id.progress_bar)
        stateFrame = view.findViewById(R.id.state_frame)
        backupStateCaption = view.findViewById(R.id.backup_state_caption)
        backupStateInfo = view.findViewById(R.id.backup_state_info)
        transitionFrame = view.findViewById(R.id.transition_frame)
        helpFrame = view.findViewById(R.id.help_frame)
        emptyFrame = view.findViewById(R.id.empty_frame)
        infoFrames = view.findViewById(R.id.info_frames)
        migrationFrame = view.findViewById(R.id.migration_frame)
        migrationFrameText = view.findViewById(R.id.migration_frame_text)
        captionDate = view.findViewById(R.id.info_caption_date)
        captionSize = view.findViewById(R.id.info_caption_size)
        date = view.findViewById(R.id.date)
        size = view.findViewById(R.id.size)
        bottomFrameNormal = view.findViewById(R.id.bottom_frame_normal)
        actionButton = view.findViewById(R.id.action_button)
        bottomFrameError = view.findViewById(R.id.bottom_frame_error)
        bottomFrameErrorClickable = view.findViewById(R.id.bottom_frame_error_clickable)
        errorDescription = view.findViewById(R.id.error_description)
        errorButton = Button(context)
        errorAction = view.findViewById(R.id.error_action_image)
        bottomFrameEmpty = view.findViewById(R.id.bottom_frame_empty)
        emptyButton = view.findViewById(R.id.empty_button)

        // Tapping the bar or its text cycles the progress display mode. Both views are clickable
        // only while setProgressBarEnabled(true) is in force, which only the ON_WORK branch of
        // updateProgressView sets.
        progressBar.setOnClickListener { cycleProgressType() }
        progressInfo.setOnClickListener { cycleProgressType() }

        refreshViews()
    }

    /**
     * Steps progressType to the next ItemSizeMode and wraps with the modulo. For example, with
     * three modes and the last one active, (2 + 1) % 3 = 0 goes back to the first. Nothing is
     * redrawn here; the new mode shows at the next progress refresh.
     */
    private fun cycleProgressType() {
        val newProgressTypeIndex = (progressType.ordinal + 1) % ItemSizeMode.values().size
        progressType = ItemSizeMode.values()[newProgressTypeIndex]
    }

    /**
     * Puts the progress area into its idle form, with empty text, a disabled empty bar and
     * determinate mode. It then watches account info so that storage usage can fill that area.
     */
    private fun resetProgress() {
        progressInfo.visibility = View.VISIBLE
        progressInfo.text = ""
        setProgressBarEnabled(false)
        progressBar.isIndeterminate = false
        // max and progress are both 0, so the bar draws empty until updateAccountUsage scales it
        // to the pixel width.
        progressBar.max = 0
        progressBar.progress = 0

        // Each reset replaces the previous account info watch. Results are posted to the view's
        // thread before they touch views, and errors are only logged.
        accountInfoDisposable?.dispose()
        accountInfoDisposable = null
        // With no destination item no watch is started, so the text stays empty and the bar stays
        // at zero.
        backupItem?.destinationItem?.let {
            accountInfoDisposable = it.encryptionKey.observeAccountInfo(it.progressTracker)
                .subscribe(
                    { accountInfo -> post { updateAccountUsage(accountInfo) } },
                    { e: Throwable -> Logger2.logError("$accountId, watchAccountInfo error:$e") },
                    { })
        }
    }

    /**
     * Shows the account's storage use as used of total and fills the bar to match. A null info or
     * a null quota leaves the views as they are. A negative total is treated as unknown and clears
     * the text. Used space is clamped to the total: for example, used 12 GB with total 10 GB shows
     * 10 GB of 10 GB and a full bar.
     */
    private fun updateAccountUsage(accountInfo: AccountInfo?) {
        if (accountInfo == null) {
            return
        }
        val storage = accountInfo.storageQuota
        if (storage != null) {
            val total = storage.total
            var value = storage.used
            if (total >= 0L) {
                value = min(value, total)
            }
            if (total >= 0L) {
                progressInfo.text = context.getString(
                    R.string.backup_card_account_used_of_fmt, FileSizeFormatter.formatSize(context, value),
                    FileSizeFormatter.formatSize(context, total))
                // The bar is scaled into pixel units by updateProgressBar. With a zero total, the
                // value is also clamped to 0 and the bar stays empty.
                updateProgressBar(value, total)
                progressBar.progress
            } else {
                progressInfo.text = ""
            }
        }
    }

    /**
     * Visibility changes go through these two helpers so that applyBottomFrameState and
     * disableButtons control the icon the same way.
     */
    private fun showSettingsIcon() {
        settingsIcon.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE rather than GONE, so the header keeps its layout space and the other header views
     * do not shift.
     */
    private fun hideSettingsIcon() {
        settingsIcon.visibility = View.INVISIBLE
    }

    /**
     * Sets the visibility of the seven frame views for one FrameKind. For example, STATE shows
     * infoFrames, headerFrame and stateFrame and hides helpFrame, emptyFrame, migrationFrame and
     * progressFrame. While the card is disabled with progress, every kind except PROGRESS is
     * ignored, so later state updates cannot hide the progress frame that disableButtons showed.
     */
    private fun showFrame(kind: FrameKind) {
        if (inDisabledStateWithProgress) {
            if (kind != FrameKind.PROGRESS) return
        }

        // partition puts the views to show into first and the views to hide into second.
        // infoFrames is shared by INFO, STATE and PROGRESS, progressFrame by PROGRESS and HELP,
        // and the header is visible for every kind except EMPTY.
        val permissionsMap = listOf(
            Pair(infoFrames, kind == FrameKind.INFO || kind == FrameKind.STATE || kind == FrameKind.PROGRESS),
            Pair(helpFrame, kind == FrameKind.HELP),
            Pair(emptyFrame, kind == FrameKind.EMPTY),
            Pair(migrationFrame, kind == FrameKind.MIGRATION),
            Pair(headerFrame, kind != FrameKind.EMPTY),
            Pair(progressFrame, kind == FrameKind.PROGRESS || kind == FrameKind.HELP),
            Pair(stateFrame, kind == FrameKind.STATE)
        ).partition { it.second }
        // Hiding happens before the transition starts, so outgoing frames vanish at once and only
        // the incoming frames are animated.
        for (out in permissionsMap.second) {
            out.first.visibility = View.INVISIBLE
        }
        if (permissionsMap.first.isNotEmpty()) {
            // beginDelayedTransition must come before the visibility changes it is meant to
            // animate; it captures the current scene of transitionFrame.
            TransitionManager.beginDelayedTransition(transitionFrame)
        }
        for (`in` in permissionsMap.first) {
            `in`.first.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the subtitle caption with an optional icon. A null caption returns at once and changes
     * nothing; this is how ON_WORK, EMPTY and UNDEFINED keep their own frames. Otherwise it
     * switches to the STATE frame and lists the names of the backed-up resource kinds under the
     * caption. A null icon clears any drawable left from an earlier state.
     */
    private fun setStateCaption(at: String?, af: Int?) {
        at?.also {
            showFrame(FrameKind.STATE)
            backupStateCaption.text = it
            // A missing BackupInfo gives 0, so ResourceKind.fromInt receives an empty bit field
            // and the kinds text is built from whatever that returns.
            val bitmap1 = backupItem?.backupInfo?.possibleResources ?: 0
            val resourceKinds = ResourceKind.fromInt(bitmap1)
            backupStateInfo.text = resourceKinds.joinToString(transform = { kind: ResourceKind -> context.getString(ResourceStrings.getResourceNameRes(kind)) })
            af?.also { icon ->
                backupStateCaption.setCompoundDrawablesWithIntrinsicBounds(
                    getTintedDrawable(
                        icon,
                        iconTintColor
                    ), null, null, null
                )
            } ?: backupStateCaption
                .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    /**
     * The flag stops repeated VISIBLE notifications from queuing more than one runnable. The first
     * refresh is posted at once, and refreshDelayed then reposts itself every
     * refreshIntervalMillis.
     */
    private fun startRefreshing() {
        if (refreshScheduled) {
            return
        }
        refreshScheduled = true
        refreshHandler.post(refreshRunnable)
    }

    /**
     * Removes any pending run and clears the flag, so the next startRefreshing can post again.
     */
    private fun stopRefreshing() {
        refreshHandler.removeCallbacks(refreshRunnable)
        refreshScheduled = false
    }

    /**
     * Applies the look of the chosen bottom frame. ERROR dims the header and info views to half
     * alpha, and NORMAL and EMPTY keep them opaque. Only the matching bottom frame is shown, and
     * none is shown when the card is not actionable. The settings icon depends on backupCardState
     * rather than on the parameter: it is hidden in EMPTY or when not actionable.
     */
    private fun applyBottomFrameState(state: BottomFrameState) {
        val alpha = when (state) {
            BottomFrameState.NORMAL -> 1.0f
            BottomFrameState.EMPTY -> 1.0f
            BottomFrameState.ERROR -> 0.5f
        }
        infoEncrypted.alpha = alpha
        destinationIcon.alpha = alpha
        destinationName.alpha = alpha
        progressInfo.alpha = alpha
        progressBar.alpha = alpha
        backupStateInfo.alpha = alpha

        infoFrames.alpha = alpha
        captionDate.alpha = alpha
        captionSize.alpha = alpha
        date.alpha = alpha
        size.alpha = alpha

        // This second assignment decides the encrypted badge's final alpha. It is dimmed while a
        // process runs even though the bottom frame is NORMAL, and also in ERROR.
        infoEncrypted.alpha =
            if ((backupCardState == LoadState.ON_WORK)
                ||
                (state == BottomFrameState.ERROR)
            ) {
                0.5f
            } else {
                1.0f
            }

        actionButton.visibility =
            if ((state == BottomFrameState.NORMAL) && actionable) View.VISIBLE else View.INVISIBLE
        bottomFrameError.visibility =
            if ((state == BottomFrameState.ERROR) && actionable) View.VISIBLE else View.INVISIBLE
        bottomFrameEmpty.visibility =
            if ((state == BottomFrameState.EMPTY) && actionable) View.VISIBLE else View.INVISIBLE

        if ((backupCardState != LoadState.EMPTY) && actionable) {
            showSettingsIcon()
        } else {
            hideSettingsIcon()
        }
    }

    /**
     * Loads a drawable with the current theme and tints it in SRC_IN mode, so the colour replaces
     * the pixels while the drawable's alpha shape is kept. The non-null assertion throws if the
     * resource cannot be loaded.
     */
    private fun getTintedDrawable(res: Int, tintColor: Int): Drawable {
        val sourceDrawable: Drawable = ResourcesCompat.getDrawable(resources, res, context.theme)!!
        DrawableCompat.setTint(sourceDrawable, tintColor)
        DrawableCompat.setTintMode(sourceDrawable, PorterDuff.Mode.SRC_IN)
        return sourceDrawable
    }

    /**
     * Prefix for every log line of this card. It falls back to a fixed text while no destination
     * is bound.
     */
    internal val accountId: String
        get() = backupItem?.destinationItem?.id ?: "No DID"

    /**
     * Chooses the active or error background from the state. In ON_WORK the image is set only when
     * the resource id changes, so a running animation is not restarted on each progress refresh.
     * For example, the first ON_WORK refresh of a LOCAL card sets the computer drawable and later
     * ones skip it. Other states always set the image. Animations run only in ON_WORK.
     */
    private fun updateBackground() {
        val cardDrawable: Int = when (backupCardState) {
            LoadState.IDLE,
            LoadState.EMPTY,
            LoadState.ON_WORK -> {
                cardActiveDrawable
            }

            else -> {
                cardErrorDrawable
            }
        }

        val changedDrawable = cardDrawableRes != cardDrawable
        if ((changedDrawable && backupCardState == LoadState.ON_WORK) || (backupCardState != LoadState.ON_WORK)) {
            backgroundImage.setImageResource(cardDrawable)
            cardDrawableRes = cardDrawable
        }
        if (backupCardState == LoadState.ON_WORK) {
            backgroundImage.startImageAnimations()
        } else {
            backgroundImage.stopImageAnimations()
        }
    }

    /**
     * Sets the labels, error description and error icon for the current state, then applies the
     * bottom frame. Compound drawables from an earlier state are cleared first, so only
     * ERROR_WITH_INFO and the paused ON_WORK case show an icon on a button.
     */
    private fun updateActionButton() {
        // Read before enableButtons, which resets the flag; ERROR_DISCONNECT needs the old value
        // to disable the buttons again.
        val withProgress = inDisabledStateWithProgress
        // Re-enables the buttons in every state except UNDEFINED, where enableButtons does
        // nothing, so a disabled card stays disabled until real state arrives.
        enableButtons()
        actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        errorButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        when (backupCardState) {
            LoadState.IDLE -> {
                actionButton
                    .text = context.resources.getString(R.string.card_action_button_backup)
                applyBottomFrameState(BottomFrameState.NORMAL)
            }

            LoadState.ERROR_DISCONNECT -> {
                // Destination types other than LOCAL and CLOUD leave the previous error texts and
                // icon in place.
                when (backupItem?.destinationItem?.type) {
                    DestinationType.LOCAL -> {
                        errorButton.text =
                            context.resources.getString(R.string.card_action_button_reconnect_local)
                        errorDescription.text =
                            context.resources.getString(R.string.card_description_disconnect_local)
                        errorAction.setImageResource(R.drawable.ic_error_info)
                    }

                    DestinationType.CLOUD -> {
                        errorButton.text =
                            context.resources.getString(R.string.card_action_button_reconnect_cloud)
                        errorDescription.text = context.resources.getString(
                            R.string.card_description_disconnect_cloud,
                            context.resources.getString(R.string.branded_cloud_name)
                        )
                        errorAction.setImageResource(R.drawable.ic_error_open)
                    }

                    else -> {
                    }
                }
                applyBottomFrameState(BottomFrameState.ERROR)
                // If the card was disabled with progress before this refresh, the buttons are
                // disabled again and the progress frame stays up despite the disconnect error.
                if (withProgress) {
                    disableButtons(true)
                }
            }

            LoadState.ERROR_NO_SUITABLE_CONNECTION -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_info)
                errorDescription.text =
                    context.getString(R.string.card_description_no_suitable_connection)
                errorAction.setImageResource(R.drawable.ic_error_info)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            LoadState.ERROR_UNAUTHORIZED -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_info)
                errorDescription.text = context.getString(R.string.card_description_unauthorized)
                errorAction.setImageResource(R.drawable.ic_error_info)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            LoadState.ERROR_ACCOUNT_BLOCKED -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_info)
                errorDescription.text = context.getString(R.string.card_description_account_blocked)
                errorAction.setImageResource(R.drawable.ic_error_info)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            LoadState.ERROR_ARCHIVE_IS_LOCKED_RECOVERABLE -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_info)
                errorDescription.text =
                    context.getString(R.string.card_description_archive_is_locked)
                errorAction.setImageResource(R.drawable.ic_error_info)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            LoadState.ERROR_NEED_PASSWORD -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_enter_password)
                errorDescription.text =
                    context.resources.getString(R.string.card_description_no_password)
                errorAction.setImageResource(R.drawable.ic_error_open)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            LoadState.ERROR_WITH_INFO -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_info)
                errorButton.setCompoundDrawablesWithIntrinsicBounds(
                    getTintedDrawable(
                        R.drawable.ic_attention_outline_24px,
                        accentTintColor
                    ), null, null, null
                )
                errorDescription.text =
                    context.resources.getString(R.string.card_description_error_with_info)
                errorAction.setImageResource(R.drawable.ic_error_info)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            LoadState.ERROR_NO_DATA_SELECTED -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_choose_data)
                errorDescription.text =
                    context.resources.getString(R.string.card_description_no_data)
                errorAction.setImageResource(R.drawable.ic_error_open)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            LoadState.ERROR_NO_PERMISSIONS -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_edit_settings)
                errorDescription.text =
                    context.resources.getString(R.string.card_description_no_permissions)
                errorAction.setImageResource(R.drawable.ic_error_open)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            LoadState.ERROR_WITH_OUT_INFO -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_info)
                // When the last progress carries an error, its message from createErrorInfo
                // becomes the description; otherwise a generic text is used.
                backupProgress?.error?.let {
                    val appError = createErrorInfo(context, it)
                    errorDescription.text = appError.message
                } ?:
                run {
                    errorDescription.text =
                        context.resources.getString(R.string.card_description_error_without_info)
                }
                errorAction.setImageResource(R.drawable.ic_error_info)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            LoadState.PAUSED -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_resume)
                // The next start time is looked up on the io scheduler, and the description is
                // filled in when the result reaches the main thread. An empty Maybe shows the
                // no-job text. The label, icon and frame are set right away, before the lookup
                // finishes.
                val nextStartTimeSingle = nextStartTime
                nextStartTimeSingle.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe { nextStartTime ->
                        val descriptionTextString =
                            if (nextStartTime.value != null) nextStartTime.value else context.getString(
                                R.string.card_description_paused_no_job
                            )
                        errorDescription.text = context.resources.getString(
                            R.string.card_description_paused,
                            descriptionTextString
                        )
                    }
                errorAction.setImageResource(R.drawable.ic_error_open)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            // Buttons are disabled without a progress frame and all labels are blanked for the
            // skeleton look. Because enableButtons skips UNDEFINED, they stay disabled until the
            // state changes.
            LoadState.UNDEFINED -> {
                disableButtons(false)
                actionButton.text = ""
                errorButton.text = ""
                errorAction.setImageDrawable(null)
                applyBottomFrameState(BottomFrameState.NORMAL)
            }

            // Migration always offers stop. Other running work offers the pause label with a
            // drop-down icon when isPaused is set, and stop otherwise.
            LoadState.ON_WORK -> {
                if (backupTaskState == ProcessType.MIGRATION) {
                    actionButton
                        .text = context.resources.getString(R.string.card_action_button_stop)
                } else {
                    if (settingsInteractor.isPaused) {
                        actionButton
                            .text = context.resources.getString(R.string.card_action_button_pause)
                        actionButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            getTintedDrawable(R.drawable.ic_drop_12px, accentTintColor),
                            null
                        )
                    } else {
                        actionButton
                            .text = context.resources.getString(R.string.card_action_button_stop)
                    }
                }
                applyBottomFrameState(BottomFrameState.NORMAL)
            }

            LoadState.DEVICE_QUOTA_EXCEEDED -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_info)
                errorDescription.text =
                    context.getString(R.string.card_description_device_quota_exceeded)
                errorAction.setImageResource(R.drawable.ic_error_info)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            LoadState.STORAGE_QUOTA_EXCEEDED -> {
                errorButton.text =
                    context.resources.getString(R.string.card_action_button_info)
                errorDescription.text =
                    context.getString(R.string.card_description_quota_exceeded)
                errorAction.setImageResource(R.drawable.ic_error_info)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            LoadState.ERROR_SERVER_ERROR -> {
                errorButton.text = context.resources.getString(R.string.card_action_button_info)
                errorDescription.text =
                    context.getString(R.string.card_description_server_error)
                errorAction.setImageResource(R.drawable.ic_error_info)
                applyBottomFrameState(BottomFrameState.ERROR)
            }

            // Only the bottom frame changes; the empty frame carries its own button.
            LoadState.EMPTY -> {
                applyBottomFrameState(BottomFrameState.EMPTY)
            }
        }
    }

    /**
     * Background while the card is healthy: a null destination type gives the empty background,
     * LOCAL gives the computer background and every other type gives the cloud background.
     */
    private val cardActiveDrawable: Int
        get() {
            return when (backupItem?.destinationItem?.type) {
                null -> R.drawable.card_background_empty_active
                DestinationType.LOCAL -> R.drawable.card_background_computer_active
                else -> R.drawable.card_background_cloud_active
            }
        }

    /**
     * Error counterpart of cardActiveDrawable. A card with no destination type reuses the empty
     * active background, so it never shows an error look.
     */
    private val cardErrorDrawable: Int
        get() {
            return when (backupItem?.destinationItem?.type) {
                null -> R.drawable.card_background_empty_active
                DestinationType.LOCAL -> R.drawable.card_background_computer_error
                else -> R.drawable.card_background_cloud_error
            }
        }

    // Next scheduled start of the destination's backup, formatted as date and time
    private val nextStartTime: io.reactivex.Single<Maybe<String>>
        get() {
            // Without a destination id an empty Maybe is returned at once, which makes the PAUSED
            // description show the no-job text.
            val id = backupItem?.destinationItem?.id
            if (id != null) {
                // Any value in the Maybe is a time in milliseconds that Date turns into a date and
                // is formatted with dateFormat; an empty Maybe stays empty.
                return continuousBackupEngine.getDestinationOption(id)
                    .map { nextStart: Maybe<Long> ->
                        nextStart.map { time: Long -> dateFormat.format(Date(time)) }
                    }
            }

            return io.reactivex.Single.just<Maybe<String>>(EmptyMaybe<String>())
        }

    /**
     * EMPTY shows the add-backup icon and UNDEFINED a skeleton circle. Other states use the
     * destination-type icon, or the skeleton when the type is unknown. Normal states tint it with
     * the primary colour, and error and paused states with the dimmer tertiary colour.
     */
    private fun updateDestinationIcon() {
        val destinationIcon = when (backupCardState) {
            LoadState.EMPTY -> R.drawable.ic_addbackup_48
            LoadState.UNDEFINED -> R.drawable.skeleton_circle
            else -> when (backupItem?.destinationItem?.type) {
                DestinationType.CLOUD -> R.drawable.ic_cloud_48
                DestinationType.LOCAL -> R.drawable.ic_pc_48px
                else -> R.drawable.skeleton_circle
            }
        }
        val color = when (backupCardState) {
            LoadState.IDLE,
            LoadState.EMPTY,
            LoadState.ON_WORK,
            LoadState.UNDEFINED -> primaryTextColor

            else -> tertiaryTextColor
        }
        this.destinationIcon.setImageResource(destinationIcon)
        this.destinationIcon.imageTintList = ColorStateList.valueOf(color)
    }

    /**
     * In UNDEFINED the names are blank and skeleton backgrounds stand in for them. Any other state
     * removes those backgrounds and shows the destination's name and path.
     */
    private fun updateNames() {
        when (backupCardState) {
            LoadState.UNDEFINED -> {
                destinationName.text = ""
                destinationName.setBackgroundResource(R.drawable.skeleton_round_rect_primary)
                sourceName.text = ""
                sourceName.setBackgroundResource(R.drawable.skeleton_round_rect_primary)
            }

            else -> {
                destinationName.text = backupItem?.destinationItem?.name ?: ""
                destinationName.background = null
                sourceName.text = backupItem?.destinationItem?.path
                sourceName.background = null
            }
        }
    }

    /**
     * Chooses the subtitle caption and icon for the state, and returns false when it switched the
     * state itself. In ERROR_WITH_OUT_INFO the error is classified through createErrorInfo, and a
     * recognised type becomes a more specific LoadState. backupCardState is then set and
     * refreshViews called again, and the return of false tells the outer refreshViews to skip its
     * remaining steps. The recursion ends because none of the target states lead back here.
     */
    private fun updateSubtitle(): Boolean {
        var newState: LoadState? = null
        var (stateName, icon) = when (backupCardState) {
            LoadState.IDLE -> {
                when {
                    // The checks run in order: the permission flag first, then an archive id equal
                    // to "", then zero pending resources, and otherwise the outdated caption.
                    lastErrorKind == ErrorType.PERM_REQUIRED -> {
                        Pair<String?, Int?>(
                            context.getString(R.string.backup_card_info_check_settings),
                            R.drawable.ic_attention_16
                        )
                    }

                    backupItem?.backupInfo?.archiveId == "" -> {
                        Pair(
                            context.getString(R.string.backup_card_info_no_connection),
                            R.drawable.ic_attention_16
                        )
                    }

                    // Zero pending resources counts as up to date. Any other count, for example 5,
                    // is formatted into the outdated caption.
                    backupItem?.backupInfo?.countResourcesToBackUp == 0L -> {
                        Pair(
                            context.getString(R.string.backup_card_info_up_to_date),
                            R.drawable.ic_ok_16
                        )
                    }

                    else -> {
                        Pair(
                            context.getString(
                                R.string.backup_card_info_outdated,
                                backupItem?.backupInfo?.countResourcesToBackUp
                            ),
                            R.drawable.ic_attention_16
                        )
                    }
                }
            }

            LoadState.DEVICE_QUOTA_EXCEEDED -> {
                Pair(
                    context.getString(R.string.backup_card_info_device_quota),
                    R.drawable.ic_attention_16
                )
            }

            LoadState.STORAGE_QUOTA_EXCEEDED -> {
                Pair(context.getString(R.string.backup_card_info_quota), R.drawable.ic_attention_16)
            }

            LoadState.ERROR_DISCONNECT,
            LoadState.ERROR_NO_SUITABLE_CONNECTION -> {
                Pair(
                    context.getString(R.string.backup_card_info_no_connection),
                    R.drawable.ic_attention_16
                )
            }

            LoadState.ERROR_UNAUTHORIZED,
            LoadState.ERROR_ACCOUNT_BLOCKED -> {
                Pair(
                    context.getString(R.string.backup_card_info_unauthorized),
                    R.drawable.ic_attention_16
                )
            }

            LoadState.ERROR_ARCHIVE_IS_LOCKED_RECOVERABLE -> {
                Pair(
                    context.getString(R.string.backup_card_info_archive_is_locked),
                    R.drawable.ic_attention_16
                )
            }

            LoadState.ERROR_NEED_PASSWORD -> {
                Pair(
                    context.getString(R.string.backup_card_info_no_password),
                    R.drawable.ic_attention_16
                )
            }

            LoadState.ERROR_SERVER_ERROR -> {
                Pair("", R.drawable.ic_attention_16)
            }

            LoadState.ERROR_WITH_INFO -> {
                Pair("***", R.drawable.ic_attention_16)
            }

            LoadState.ERROR_NO_DATA_SELECTED -> {
                Pair(
                    context.getString(R.string.backup_card_info_no_data_selected),
                    R.drawable.ic_attention_16
                )
            }

            LoadState.ERROR_NO_PERMISSIONS -> {
                Pair(
                    context.getString(R.string.backup_card_info_no_permissions),
                    R.drawable.ic_attention_16
                )
            }

            LoadState.ERROR_WITH_OUT_INFO -> {
                // The no-connection caption is used for every classified error; only the state
                // switch differs. With no error at all the caption is empty.
                backupProgress?.error?.let {
                    val appError = createErrorInfo(context, it)
                    val result =
                        Pair(context.getString(R.string.backup_card_info_no_connection), R.drawable.ic_attention_16)
                    when (appError.backupInfoError) {
                        ErrorType.UNAUTHORIZED -> newState = LoadState.ERROR_UNAUTHORIZED
                        ErrorType.ACCOUNT_BLOCKED -> newState = LoadState.ERROR_ACCOUNT_BLOCKED
                        ErrorType.ARCHIVE_IS_LOCKED_RECOVERABLE -> newState = LoadState.ERROR_ARCHIVE_IS_LOCKED_RECOVERABLE
                        ErrorType.NO_CONNECTION -> newState = LoadState.ERROR_DISCONNECT
                        ErrorType.NO_SUITABLE_CONNECTION -> newState = LoadState.ERROR_NO_SUITABLE_CONNECTION
                        ErrorType.DEVICE_QUOTA_EXCEEDED -> newState = LoadState.DEVICE_QUOTA_EXCEEDED
                        ErrorType.STORAGE_QUOTA_EXCEEDED -> newState = LoadState.STORAGE_QUOTA_EXCEEDED
                        ErrorType.SERVER_ERROR -> newState = LoadState.ERROR_SERVER_ERROR
                        else -> {
                        }
                    }

                    result
                } ?: Pair("", R.drawable.ic_attention_16)
            }

            LoadState.PAUSED -> {
                Pair(context.getString(R.string.backup_card_info_paused), R.drawable.ic_pause_16)
            }

            LoadState.UNDEFINED,
            LoadState.EMPTY,
            LoadState.ON_WORK -> Pair(null, null)
        }

        // A state picked from the error type takes precedence over drawing this caption.
        val changedState = newState
        if (changedState != null) {
            backupCardState = changedState
            refreshViews()
            return false
        }

        setStateCaption(stateName, icon)
        return true
    }

    /**
     * Picks the middle frame and the captions under it for the current state, then shows or hides
     * the encrypted badge. In refreshViews it runs after updateProgressView, so the frames chosen
     * here are the ones left on screen.
     */
    private fun updateInfoCaptions() {
        when (backupCardState) {
            LoadState.EMPTY -> {
                showFrame(FrameKind.EMPTY)
                captionDate.text = null
                captionDate.background = null
                captionSize.text = null
                captionSize.background = null
                date.visibility = View.INVISIBLE
                size.visibility = View.INVISIBLE
            }

            // Migration text appears only while its substate is PROGRESS and is cleared otherwise.
            // Other running work shows the HELP frame, which also makes progressFrame visible.
            LoadState.ON_WORK -> {
                if (backupTaskState == ProcessType.MIGRATION) {
                    showFrame(FrameKind.MIGRATION)
                    val rh =
                        if (backupTaskSubstate == ProcessState.PROGRESS) context.getString(
                            R.string.backup_card_backup_migration_message
                        )
                        else null
                    migrationFrameText.text = rh
                } else {
                    showFrame(FrameKind.HELP)
                }
                captionDate
                    .text = context.getString(R.string.backup_card_speed_caption)
                captionDate.background = null
                captionSize.text = ""
                captionSize.background = null
                date.visibility = View.VISIBLE
                size.visibility = View.VISIBLE
                // The ON_WORK branch of updateSpeedOrDate does not read BackupInfo, so null is
                // enough.
                updateSpeedOrDate(null)
            }

            LoadState.UNDEFINED -> {
                showFrame(FrameKind.INFO)
                captionDate.text = ""
                captionDate.setBackgroundResource(R.drawable.skeleton_round_rect_secondary)
                captionSize.visibility = View.VISIBLE
                captionSize.text = ""
                captionSize.setBackgroundResource(R.drawable.skeleton_round_rect_secondary)
                date.visibility = View.INVISIBLE
                size.visibility = View.INVISIBLE
            }

            LoadState.ERROR_WITH_INFO -> {
                showFrame(FrameKind.INFO)
                captionDate
                    .text = context.getString(R.string.backup_card_last_upload_caption)
                captionDate.background = null
                captionSize.text =
                    context.getString(R.string.backup_card_size_caption)
                captionSize.background = null
                // With null, updateSpeedOrDate takes its unknown branch and shows the unknown-date
                // placeholder in the tertiary colour.
                updateSpeedOrDate(null)
            }

            else -> {
                showFrame(FrameKind.STATE)
                captionDate
                    .text = context.getString(R.string.backup_card_last_upload_caption)
                captionDate.background = null
                captionSize.text = context.getString(R.string.backup_card_size_caption)
                captionSize.background = null
                date.visibility = View.VISIBLE
                size.visibility = View.VISIBLE
                updateSpeedOrDate(backupItem?.backupInfo)
            }
        }

        // The tinted badge drawable is set only when the badge turns visible, not on every
        // refresh. GONE lets the other info views close up the space.
        if (backupItem?.backupInfo?.encrypted == true) {
            if (infoEncrypted.visibility != View.VISIBLE) {
                infoEncrypted.run {
                    visibility = View.VISIBLE

                    val drawable = getTintedDrawable(R.drawable.ic_encryption_card_12px, iconTintColor)
                    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                }
            }
        } else {
            infoEncrypted.visibility = View.GONE
        }
    }

    /**
     * Fills the progress text and bar for the current state. Only ON_WORK makes them clickable for
     * cycling the display mode. Connection and authorisation errors show offline text, and idle or
     * other errors fall back to resetProgress, which shows account usage.
     */
    private fun updateProgressView() {
        when (backupCardState) {
            LoadState.UNDEFINED -> {
                progressInfo.visibility = View.INVISIBLE
                setProgressBarEnabled(false)
                updateProgressBar(null, null)
            }
            LoadState.EMPTY -> {
            }
            LoadState.IDLE -> {
                resetProgress()
            }
            LoadState.ON_WORK -> {
                progressInfo.visibility = View.VISIBLE
                setProgressBarEnabled(true)

                // A local copy lets the nullable field be smart-cast and keeps the value fixed
                // while this branch runs.
                val backupProgress = this.backupProgress
                if (backupProgress != null) {
                    val start = backupProgress.startTime
                    val end = backupProgress.endTime
                    when (backupTaskState) {
                        ProcessType.ANALYZE -> {
                            updateProgressBar(null, null)

                            // While analysing, the bar is indeterminate. The text names the
                            // current resource kind with items done and total; other kinds or
                            // missing statistics give the no-progress text.
                            val resource = backupProgress.currentResource
                            val resNameRes = when (resource) {
                                ResourceKind.Calendars -> R.string.backup_card_progress_resource_type_calendars
                                ResourceKind.Contacts -> R.string.backup_card_progress_resource_type_contacts
                                ResourceKind.Photos -> R.string.backup_card_progress_resource_type_photos
                                ResourceKind.Videos -> R.string.backup_card_progress_resource_type_videos
                                ResourceKind.Messages -> R.string.backup_card_progress_resource_type_messages
                                else -> null
                            }

                            val currentResource = backupProgress.currentResource
                            val progressStatistic =
                                if (currentResource != null) backupProgress.getStatistic(currentResource) else null
                            val text =
                                if ((resNameRes != null) && (progressStatistic != null)) {
                                    val itemsDone = progressStatistic.itemsDone
                                    // The plural quantity is clamped into Int range so that a Long
                                    // count beyond Int.MAX_VALUE still selects a plural form.
                                    context.resources.getQuantityString(
                                        R.plurals.backup_card_progress_analyze_progress,
                                        itemsDone.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                                        context.getString(resNameRes),
                                        itemsDone,
                                        progressStatistic.itemsTotal
                                    )
                                } else {
                                    context.getString(R.string.backup_card_progress_analyze_no_progress)
                                }

                            progressInfo
                                .setText(text)
                        }
                        ProcessType.BACKUP -> {
                            when (progressType) {
                                ItemSizeMode.ITEMS -> {
                                    // Taking the larger of end and start keeps the bar at or below
                                    // full when end lags behind. For example, start 120 with end
                                    // 100 gives a maximum of 120 and a full bar.
                                    val max: Long = max(end, start)
                                    updateProgressBar(start, max)

                                    progressInfo.setText(
                                        context.getString(
                                            R.string.backup_card_progress_backup_type_items,
                                            start, max
                                        )
                                    )
                                }
                                ItemSizeMode.ITEMS_WITH_CURRENT_ITEM_SIZE -> {
                                    val max: Long = max(end, start)
                                    updateProgressBar(start, max)

                                    backupProgress.firstNamed?.let {
                                        val doneSize = it.itemSizeDone
                                        val totalSize = it.itemSizeTotal
                                        // The current item's byte progress is shown only for items
                                        // larger than CARD_PROGRESS_MIN_SIZE. A 5 MB file shows
                                        // only the item counts.
                                        if (totalSize > CARD_PROGRESS_MIN_SIZE) {
                                            progressInfo.setText(
                                                context.getString(
                                                    R.string.backup_card_progress_backup_type_items_size,
                                                    start,
                                                    max,
                                                    FileSizeFormatter.formatSize(context, doneSize),
                                                    FileSizeFormatter.formatSize(context, totalSize)
                                                )
                                            )
                                        } else {
                                            progressInfo.setText(
                                                context.getString(
                                                    R.string.backup_card_progress_backup_type_items,
                                                    start,
                                                    max
                                                )
                                            )
                                        }
                                    } ?: run {
                                        // With no named item and a maximum of 0, the no-progress
                                        // text replaces a meaningless 0 of 0.
                                        progressInfo.setText(
                                            if (max == 0L) context.getString(R.string.backup_card_progress_backup_no_progress)
                                            else context.getString(
                                                R.string.backup_card_progress_backup_type_items,
                                                start,
                                                max
                                            )
                                        )
                                    }
                                }
                                ItemSizeMode.SIZE -> {
                                    // sumTotals gives done and total sizes summed over the
                                    // progress, in that order.
                                    val (itemsSize, itemsTotal) = backupProgress.sumTotals()

                                    updateProgressBar(itemsSize, itemsTotal)

                                    progressInfo.setText(
                                        context.getString(
                                            R.string.backup_card_progress_backup_type_size,
                                            FileSizeFormatter.formatSize(context, itemsSize),
                                            FileSizeFormatter.formatSize(context, itemsTotal)
                                        )
                                    )
                                }
                                else -> {
                                }
                            }
                        }
                        // Hashing has no known total, so the bar is indeterminate and only the
                        // startTime value is formatted into the text.
                        ProcessType.HASHES -> {
                            updateProgressBar(null, null)
                            val hashes = backupProgress.startTime
                            progressInfo.setText(
                                context.getString(
                                    R.string.backup_card_progress_hashes_progress,
                                    hashes
                                )
                            )
                        }
                        else -> {
                            updateProgressBar(null, null)
                            progressInfo.text = ""
                        }
                    }
                    // Each ON_WORK progress redraw logs the process type with its start-end pair.
                    Logger2.logInfo(
                                    "$accountId, on work $backupTaskState progress = {" + backupProgress.startTime + "-" + backupProgress.endTime + "}"
                    )
                } else {
                    // Before the first progress report the bar is indeterminate and the text says
                    // what kind of work is waiting. Migration text depends on whether its substate
                    // is PROGRESS.
                    updateProgressBar(null, null)
                    val progressStateText: String = when (backupTaskState) {
                        ProcessType.HASHES -> {
                            context.getString(R.string.backup_card_progress_hashes_no_progress)
                        }
                        ProcessType.ANALYZE -> {
                            context.getString(R.string.backup_card_progress_analyze_no_progress)
                        }
                        ProcessType.BACKUP -> {
                            context.getString(R.string.backup_card_progress_backup_no_progress)
                        }
                        ProcessType.MIGRATION -> {
                            if (backupTaskSubstate == ProcessState.PROGRESS)
                                context.getString(R.string.backup_card_progress_migration)
                            else
                                context.getString(R.string.backup_card_progress_migration_no_progress)
                        }
                        else -> {
                            ""
                        }
                    }
                    progressInfo.text = progressStateText
                }
            }

            // Connection and authorisation errors show offline text with a disabled bar in
            // indeterminate mode.
            LoadState.ERROR_DISCONNECT,
            LoadState.ERROR_NO_SUITABLE_CONNECTION,
            LoadState.ERROR_UNAUTHORIZED,
            LoadState.ERROR_ACCOUNT_BLOCKED -> {
                progressInfo.visibility = View.VISIBLE
                progressInfo
                    .text = context.getString(R.string.backup_card_info_offline)
                setProgressBarEnabled(false)
                updateProgressBar(null, null)
            }
            else -> {
                resetProgress()
            }
        }
    }

    /**
     * Forces a full recompute and redraw, then schedules itself again after refreshIntervalMillis,
     * so relative dates and similar values stay current while the card is visible. The flag stays
     * set so startRefreshing does not post a second chain.
     */
    private fun refreshDelayed() {
        updateCardState(false, true)
        refreshScheduled = true
        refreshHandler.postDelayed(refreshRunnable, refreshIntervalMillis)
    }

    /**
     * Partial redraw used by updateCardState when a running card gets new progress without a state
     * change, so the background, names and buttons are not rebuilt.
     */
    private fun refreshProgressAndInfo() {
        updateProgressView()
        updateInfoCaptions()
    }

    /**
     * The background does not depend on the subtitle, so it always updates. When updateSubtitle
     * switches the state it has already run a nested full refresh, and the rest is skipped here so
     * stale steps do not overwrite it.
     */
    private fun refreshViews() {
        updateBackground()
        if (updateSubtitle()) {
            updateDestinationIcon()
            updateNames()
            updateProgressView()
            updateActionButton()
            updateInfoCaptions()
        }
    }

    /**
     * Full redraw entry used after a new destination is bound.
     */
    private fun refreshAll() {
        refreshViews()
    }

    /**
     * While work runs, the date slot shows the transfer speed, or hides both pairs during hashing
     * and analysis. A negative or missing rate shows the unknown-speed text. Otherwise the slots
     * show the last backup's relative commit time and archive size. Missing info, or a backupId of
     * -1, shows placeholders in the tertiary colour.
     */
    private fun updateSpeedOrDate(backupInfo: BackupInfo?) {
        if (backupCardState == LoadState.ON_WORK) {
            if (backupTaskState == ProcessType.HASHES || backupTaskState == ProcessType.ANALYZE) {
                captionDate.visibility = View.INVISIBLE
                date.visibility = View.INVISIBLE
                captionSize.visibility = View.INVISIBLE
                size.visibility = View.INVISIBLE
            } else {
                captionDate.visibility = View.VISIBLE
                date.visibility = View.VISIBLE
                captionSize.visibility = View.INVISIBLE
                size.visibility = View.INVISIBLE
                size.text = null

                val speed =
                    backupItem?.destinationItem?.encryptionKey?.currentProcess?.rate ?: -1L
                val speedString =
                    if (speed < 0L) context.getString(R.string.backup_card_info_speed_unknown)
                    else context.getString(
                        R.string.backup_card_info_speed,
                        FileSizeFormatter.formatSize(context, speed)
                    )
                date.text = speedString
            }
            date.setTextColor(secondaryTextColor)
            size.setTextColor(secondaryTextColor)
        } else {
            if ((backupInfo != null) && (backupInfo.backupId != -1L)) {
                val relativeTimeString = DateFormatter.formatRelativeDate(backupInfo.commitTime)
                // When formatRelativeDate returns null, the caption is hidden and the
                // incomplete-upload text takes the date slot.
                if (relativeTimeString != null) {
                    captionDate.visibility = View.VISIBLE
                    date.text = relativeTimeString
                } else {
                    captionDate.visibility = View.INVISIBLE
                    date
                        .setText(context.getString(R.string.backup_card_last_upload_incomplete))
                }

                val archiveSize = backupInfo.archiveSize
                // A zero archive size hides both the size caption and its value instead of showing
                // 0 bytes.
                if (archiveSize == 0L) {
                    captionSize.visibility = View.INVISIBLE
                    size.visibility = View.INVISIBLE
                } else {
                    captionSize.visibility = View.VISIBLE
                    size.visibility = View.VISIBLE
                    size.text = FileSizeFormatter.formatSize(context, archiveSize)
                }
                date.setTextColor(secondaryTextColor)
                size.setTextColor(secondaryTextColor)
            } else {
                captionDate.visibility = View.VISIBLE
                date.text =
                    context.getString(R.string.backup_card_date_unknown_caption)
                captionSize.visibility = View.VISIBLE
                size.visibility = View.VISIBLE
                size.text =
                    context.getString(R.string.backup_card_date_unknown_caption)
                date.setTextColor(tertiaryTextColor)
                size.setTextColor(tertiaryTextColor)
            }
        }
    }

    /**
     * Maps value over max onto the bar's current pixel width, so the bar's range matches its
     * pixels. For example, a width of 600 px with value 250 and max 1000 gives 150, setting max
     * 600 and progress 150. It returns that width, or -1 when either argument is null, in which
     * case the bar turns indeterminate. Before layout the width is 0, so both max and progress
     * become 0.
     */
    private fun updateProgressBar(value: Long?, max: Long?): Int {
        progressBar.visibility = View.VISIBLE

        if ((value != null) && (max != null)) {
            progressBar.isIndeterminate = false
            val width = progressBar.width.toFloat()
            val fraction = (value.toFloat() / max) * width
            val intFraction = Math.round(fraction)
            progressBar.max = width.toInt()
            progressBar.progress = intFraction

            return width.toInt()
        }

        progressBar.isIndeterminate = true
        return -1
    }

    /**
     * Clickability and enabled state of the bar and its text always change together, so tapping
     * either one cycles the display mode only when both are on.
     */
    private fun setProgressBarEnabled(enabled: Boolean) {
        progressBar.isClickable = enabled
        progressBar.isEnabled = enabled
        progressInfo.isClickable = enabled
        progressInfo.isEnabled = enabled
    }

    /**
     * Ignores RESTORE processes once the card has left UNDEFINED, so a restore run does not
     * overwrite the card. It stores the new type, substate and progress only when one differs, or
     * when forceUpdate is set. New progress goes through the sampled subject to throttle redraws;
     * anything else recomputes at once.
     */
    fun onEngineChanged(o: ObserverRegistry, o1: Any?, forceUpdate: Boolean) {
        // Only a BackupDashboard may be passed here. Any other registry throws ClassCastException.
        // setDestinationItem passes the destination's encryptionKey, so that must also be a
        // BackupDashboard.
        val engine = o as BackupDashboard
        if ((engine.currentProcess.processType == ProcessType.RESTORE)
            &&
            (backupCardState != LoadState.UNDEFINED)
        ) {
            return
        }

        val stateChanged = backupTaskState != engine.currentProcess.processType
        val substateChanged = backupTaskSubstate != engine.currentProcess.processState
        // Progress is compared with equals, so an equal new progress object does not count as a
        // change.
        val progressChanged = backupProgress != engine.currentProcess.lastProgress
        val needRefresh = forceUpdate || stateChanged || substateChanged || progressChanged

        if (needRefresh) {
            backupTaskState = engine.currentProcess.processType
            backupTaskSubstate = engine.currentProcess.processState
            backupProgress = engine.currentProcess.lastProgress?.copy()

            if (progressChanged) {
                stateSubject.onNext(engine)
            } else {
                // progressChanged is always false on this path, so no progress-only redraw is
                // requested here.
                updateCardState(progressChanged, forceUpdate)
            }
        }
    }

    /**
     * Calls are serialised because they come from the sampled subscriber, from onEngineChanged,
     * from the refresh handler and from the delayed retry. The state is worked out in three
     * passes: from the process type and substate, then an error substate narrowed by the exception
     * class, then for IDLE any BackupInfo error. A forced update or a changed state posts a full
     * redraw; an unchanged ON_WORK with updateProgress redraws only progress and captions.
     */
    @Synchronized
    internal fun updateCardState(updateProgress: Boolean, forceUpdate: Boolean) {
        var newState: LoadState = LoadState.ERROR_WITH_INFO
        // Local copies keep the fields fixed for the rest of this calculation.
        val backupTaskState = backupTaskState
        val backupTaskSubstate = backupTaskSubstate
        val lastProgress = backupProgress

        when (backupTaskState) {
            null -> newState = LoadState.ERROR_WITH_INFO
            ProcessType.UNDEFINED -> newState = LoadState.UNDEFINED

            ProcessType.BACKUP,
            ProcessType.HASHES,
            ProcessType.ANALYZE -> {
                when (backupTaskSubstate) {
                    ProcessState.UNDEFINED -> {
                        newState = LoadState.UNDEFINED
                    }
                    // Still shown as running work, but lastErrorKind is remembered so that the
                    // idle subtitle later asks the user to check settings.
                    ProcessState.PERMISSIONS_REQUIRED -> {
                        newState = LoadState.ON_WORK
                        lastErrorKind = ErrorType.PERM_REQUIRED
                    }
                    ProcessState.ERROR -> {
                        newState = LoadState.ERROR_WITH_OUT_INFO
                    }
                    ProcessState.IDLE,
                    ProcessState.START,
                    ProcessState.PROGRESS,
                    ProcessState.FINISH -> {
                        newState = LoadState.ON_WORK
                    }
                    else -> {
                        newState = LoadState.UNDEFINED
                    }
                }
            }
            ProcessType.IDLE -> {

                newState = LoadState.IDLE

                val backupInfo = backupItem?.backupInfo
                val pause = backupInfo?.pauseType
                val archiveId = backupInfo?.archiveId
                val backupWaiting =
                    backupInfo?.isWaitingManualOperation ?: false

                // Pause comes first. When there is no archive id, the card is EMPTY unless a
                // manual operation is pending, in which case it stays IDLE.
                when {
                    (pause == TimeInterval.SHORT) || (pause == TimeInterval.LONG) -> {
                        newState = LoadState.PAUSED
                    }

                    (archiveId == null) || (archiveId.isEmpty()) -> {
                        if (backupWaiting) {
                            newState = LoadState.IDLE
                        } else {
                            newState = LoadState.EMPTY
                        }
                    }
                    else -> {
                        newState = LoadState.IDLE
                    }
                }
            }
            ProcessType.RESTORE -> {
                newState = LoadState.IDLE
            }
            ProcessType.MIGRATION -> {
                newState = LoadState.ON_WORK
            }
            else -> {
                newState = LoadState.ERROR_WITH_INFO
            }
        }

        // An error substate overrides the first pass for any non-idle process. Known exception
        // classes select a specific error; anything else stays ERROR_WITH_OUT_INFO, which
        // updateSubtitle may refine further through createErrorInfo.
        if ((backupTaskState != ProcessType.IDLE) && (backupTaskSubstate == ProcessState.ERROR)) {
            newState = LoadState.ERROR_WITH_OUT_INFO
            if (lastProgress != null) {
                lastProgress.error?.let {
                    when (it) {
                        is EmptyChoiceException -> newState = LoadState.ERROR_NO_DATA_SELECTED
                        is PermissionsException -> newState = LoadState.ERROR_NO_PERMISSIONS
                        is InvalidZalvaLixException -> newState = LoadState.ERROR_NEED_PASSWORD
                        is PasswordRequestSkippedException -> newState = LoadState.ERROR_NEED_PASSWORD
                        is BackupException -> it.cause?.message
                        else -> null
                    }
                }
            }
        }

        // For IDLE, an error in BackupInfo overrides PAUSED, EMPTY and IDLE. For example, a paused
        // card whose info reports NO_CONNECTION becomes ERROR_DISCONNECT.
        if (backupTaskState === ProcessType.IDLE) {
            val backupInfo = backupItem?.backupInfo
            when (backupInfo?.error) {
                ErrorType.UNAUTHORIZED -> newState = LoadState.ERROR_UNAUTHORIZED
                ErrorType.ACCOUNT_BLOCKED -> newState = LoadState.ERROR_ACCOUNT_BLOCKED
                ErrorType.ARCHIVE_IS_LOCKED_RECOVERABLE -> newState = LoadState.ERROR_ARCHIVE_IS_LOCKED_RECOVERABLE
                ErrorType.NO_CONNECTION -> newState = LoadState.ERROR_DISCONNECT
                ErrorType.NO_SUITABLE_CONNECTION -> newState = LoadState.ERROR_NO_SUITABLE_CONNECTION
                ErrorType.NO_PASSWORD -> newState = LoadState.ERROR_NEED_PASSWORD
                ErrorType.DEVICE_QUOTA_EXCEEDED -> newState = LoadState.DEVICE_QUOTA_EXCEEDED
                ErrorType.STORAGE_QUOTA_EXCEEDED -> newState = LoadState.STORAGE_QUOTA_EXCEEDED
                ErrorType.SERVER_ERROR -> newState = LoadState.ERROR_SERVER_ERROR
                else -> {
                }
            }
        }

        val stateChanged = backupCardState != newState
        // For example, a card that stays in ON_WORK with updateProgress true gets only
        // refreshProgressAndInfo, run directly on the calling thread.
        val forceUpdateProgress = (newState === LoadState.ON_WORK) && updateProgress
        if (forceUpdate || stateChanged || forceUpdateProgress) {
            backupCardState = newState
            if (forceUpdate || stateChanged) {
                // The full redraw is posted to the view's thread; the new state is already stored
                // before it runs.
                post { refreshViews() }
            } else if (forceUpdateProgress) {
                refreshProgressAndInfo()
            }
        }
    }

    /**
     * Recomputes and force-redraws one second later, but only if the card is PAUSED when this is
     * called.
     */
    fun retryIfPaused() {
        if (backupCardState == LoadState.PAUSED) {
            postDelayed({ updateCardState(true, true) }, 1000)
        }
    }

    /**
     * Treats the process as idle and forces a recompute, so the card shows IDLE, PAUSED, EMPTY or
     * a BackupInfo error from whatever backupItem holds. With no backup info the archive id is
     * null and nothing is waiting, which gives EMPTY.
     */
    fun resetState() {
        backupTaskState = ProcessType.IDLE
        backupTaskSubstate = ProcessState.IDLE
        updateCardState(false, true)
    }

    /**
     * Dashboard callback; redraws only when something in the snapshot changed.
     */
    override fun update(observable: ObserverRegistry, data: Any?) {
        onEngineChanged(observable, data, false)
    }

    /**
     * setDestinationItem removes any observer carrying this tag before adding the card again under
     * the same tag.
     */
    override fun getObserverTag(): String = "BackupCardView"

    /**
     * Only logs the removal.
     */
    override fun dispose() {
        Logger2.logDebug("$accountId, onDelete from observable")
    }

    /**
     * The same tag goes on all four clickable views, so one shared listener can tell the card
     * apart whichever view was tapped.
     */
    fun setButtonTag(key: Int, tag: Any?) {
        actionButton.setTag(key, tag)
        errorButton.setTag(key, tag)
        bottomFrameErrorClickable.setTag(key, tag)
        emptyButton.setTag(key, tag)
    }

    fun getActionableFlag(): Boolean {
        return actionable
    }

    /**
     * Rebinds only when no item is held yet, or the destination item or createdAt differs; the
     * same item again does nothing. With a destination, the names are set at once, the card
     * re-registers on that destination's dashboard and pulls its current state before a full
     * redraw. Without one, resetState drives the card to EMPTY.
     */
    fun setDestinationItem(backupItem: DestinationItem) {
        if ((this.backupItem == null) || (this.backupItem?.destinationItem != backupItem.destinationItem)
                || (this.backupItem!!.createdAt != backupItem.createdAt)) {
            this.backupItem = backupItem
            val di = backupItem.destinationItem
            if (di != null) {
                destinationName.text = di.name
                sourceName.text = di.path
                val engine = di.encryptionKey
                engine.removeObserverByTag(getObserverTag())
                engine.tryAddTaggedObserver(getObserverTag(), this)
                update(engine, engine.processes)
                refreshAll()
            } else {
                resetState()
            }
        }
    }

    fun setOnButtonClickListener(listener: View.OnClickListener?) {
        // A null listener makes the card non-actionable; the bottom frames and settings icon
        // follow at the next applyBottomFrameState.
        actionable = listener != null
        actionButton.setOnClickListener(listener)
        errorButton.setOnClickListener(listener)
        bottomFrameErrorClickable.setOnClickListener(listener)
        emptyButton.setOnClickListener(listener)
    }

    /**
     * Disables the action and error controls and hides the settings icon. With withProgress, the
     * card switches to the progress frame with an indeterminate bar and full alpha, and showFrame
     * then ignores every other frame kind until enableButtons clears the flag.
     */
    fun disableButtons(withProgress: Boolean) {
        Logger2.logDebug("$accountId, disableButton")
        actionButton.isEnabled = false
        errorButton.isEnabled = false
        bottomFrameErrorClickable.isEnabled = false
        inDisabledState = true
        inDisabledStateWithProgress = withProgress
        hideSettingsIcon()
        if (inDisabledStateWithProgress) {
            showFrame(FrameKind.PROGRESS)
            progressInfo.alpha = 1.0f
            progressBar.alpha = 1.0f
            progressInfo
                .setText(context.getString(R.string.backup_card_progress_backup_no_progress))
            updateProgressBar(null, null)
        }
    }

    /**
     * Flattens the card for hosts that draw their own surface.
     */
    fun removeCardElevation() {
        cardView.cardElevation = 0f
    }

    fun removeCardMargins() {
        // The cast requires the card to sit in FrameLayout layout params, as the inflated layout
        // is expected to provide.
        val cardParams: FrameLayout.LayoutParams = cardView.layoutParams as FrameLayout.LayoutParams
        cardParams.setMargins(0, 0, 0, 0)
    }

    fun removeCardRadius() {
        cardView.radius = 0f
    }

    /**
     * Does nothing in UNDEFINED, so both disabled flags and the progress-only frame lock stay in
     * place until a real state arrives.
     */
    fun enableButtons() {
        Logger2.logDebug("$accountId, enableButton")
        if (backupCardState != LoadState.UNDEFINED) {
            actionButton.isEnabled = true
            errorButton.isEnabled = true
            bottomFrameErrorClickable.isEnabled = true
            inDisabledState = false
            inDisabledStateWithProgress = false
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // No refresh stays queued on the handler after the view leaves the window.
        stopRefreshing()
    }

    /**
     * This also fires when an ancestor's visibility changes. The chain runs only while the
     * reported visibility is VISIBLE, and any other value stops it.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            startRefreshing()
        } else {
            stopRefreshing()
        }
    }

    /**
     * Created in the constructor and fed by onEngineChanged; its sampled subscription drives
     * progress redraws.
     */
    private val stateSubject: io.reactivex.subjects.BehaviorSubject<BackupDashboard>
    /**
     * Held so that each resetProgress can dispose the previous account info watch before starting
     * a new one.
     */
    private var accountInfoDisposable: io.reactivex.disposables.Disposable? = null
    private var backupItem: DestinationItem? = null
    /**
     * Snapshot of the last dashboard notification. These three fields are written by
     * onEngineChanged and resetState and read by updateCardState and the view updaters.
     */
    private var backupTaskState: ProcessType? = null
    private var backupTaskSubstate: ProcessState? = null
    private var backupProgress: BackupProgress? = null
    private var lastErrorKind: ErrorType? = null

    internal val dateFormat: DateFormat
    /**
     * True while a refresh runnable is queued or about to repost itself.
     */
    private var refreshScheduled = false
    var inDisabledState = false
        internal set
    /**
     * While true, showFrame accepts only PROGRESS.
     */
    var inDisabledStateWithProgress = false
        internal set
    internal var actionable: Boolean
    /**
     * Current card state, starting as UNDEFINED to show skeletons. Assigning it from outside does
     * not redraw the card by itself.
     */
    var backupCardState = LoadState.UNDEFINED
    private val primaryTextColor: Int
    private val secondaryTextColor: Int
    private val tertiaryTextColor: Int
    private val accentColor: Int
    private val iconTintColor: Int
    private val accentTintColor: Int
    private val indeterminateProgressHeight: Int
    private val progressHeight: Int
    /**
     * Display mode for BACKUP progress, changed by tapping the progress area.
     */
    private var progressType = ItemSizeMode.ITEMS_WITH_CURRENT_ITEM_SIZE
    private var cardDrawableRes: Int
    /**
     * One minute between background recomputes.
     */
    private val refreshIntervalMillis = TimeUnit.MINUTES.toMillis(1)
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view.
     */
    private val refreshHandler = Handler()
    private val refreshRunnable = Runnable { refreshDelayed() }
    private lateinit var rootFrame: ViewGroup
    private lateinit var headerFrame: ViewGroup
    private lateinit var destinationIcon: ImageView
    private lateinit var destinationName: TextView
    private lateinit var sourceName: TextView
    private lateinit var settingsIcon: ImageView
    private lateinit var cardView: CardView
    private lateinit var progressFrame: View
    private lateinit var progressBar: ProgressBar
    private lateinit var progressInfo: TextView
    private lateinit var stateFrame: View
    private lateinit var backupStateCaption: TextView
    private lateinit var backupStateInfo: TextView
    private lateinit var transitionFrame: ViewGroup
    private lateinit var helpFrame: ViewGroup
    private lateinit var emptyFrame: ViewGroup
    private lateinit var infoFrames: View
    private lateinit var infoEncrypted: TextView
    private lateinit var migrationFrame: ViewGroup
    private lateinit var migrationFrameText: TextView
    private lateinit var captionDate: TextView
    private lateinit var captionSize: TextView
    private lateinit var date: TextView
    private lateinit var size: TextView
    private lateinit var bottomFrameNormal: ConstraintLayout
    private lateinit var actionButton: TextView
    private lateinit var bottomFrameError: View
    private lateinit var bottomFrameErrorClickable: View
    private lateinit var errorDescription: TextView
    private lateinit var errorButton: TextView
    private lateinit var errorAction: ImageView
    private lateinit var bottomFrameEmpty: ViewGroup
    private lateinit var emptyButton: TextView
    private lateinit var backgroundImage: ImageView

    /**
     * Which bottom frame applyBottomFrameState shows, and whether the header and info views are
     * dimmed.
     */
    enum class BottomFrameState {
        NORMAL,
        ERROR,
        EMPTY
    }

    /**
     * Frame groups that showFrame can display; each kind maps to a fixed set of visible views.
     */
    enum class FrameKind {
        INFO,
        HELP,
        EMPTY,
        MIGRATION,
        PROGRESS,
        STATE
    }

    companion object {
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes; only items larger than this show a per-item size
         * next to the counts.
         */
        private val CARD_PROGRESS_MIN_SIZE = 10 * 1024 * 1024 // 10 MB
    }
}
