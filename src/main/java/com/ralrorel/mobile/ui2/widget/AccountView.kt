/*
 * Shows the account name and up to two quota frames, storage in bytes and device count in items,
 * and tracks whether sign-out may be offered. Callers pass data through setAccountName and
 * setQuotas, and both rerun updateQuotas, which hides everything and then fills the frame that
 * matches each quota's unit. Quota works out its state, progress scale and warning flags once,
 * from used and total. signOutViewVisible is shared by all paths, and each write to it notifies
 * the listener. This class keeps the sign-out button view itself GONE.
 */
package com.ralrorel.mobile.ui2.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.backup.model2.BackupInfoMessage
import com.ralrorel.mobile.ui2.widget.AccountQuotaStyle.applyDrawableTint
import com.ralrorel.mobile.ui2.widget.AccountQuotaStyle.applyProgressTint
import com.ralrorel.mobile.ui2.widget.AccountQuotaStyle.applyQuotaInfo
import com.ralrorel.mobile.ui2.widget.AccountQuotaStyle.applyTextTint
import com.ralrorel.mobile.ui2.widget.AccountQuotaStyle.setLabelText
import com.ralrorel.cyberb2c.R

/**
 * Shows the account name together with the device and storage quota frames.
 */
class AccountView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val accountNameView: TextView
    private val deviceQuotaFrame: AccountProgressFrame
    private val storageQuotaFrame: AccountProgressFrame
    private val progressView: ProgressBar
    private val signOutButton: View
    private val helpButton: TextView
    private var clickListener: ClickListener? = null
    /**
     * Passed to onDestinationClicked when the sign-out button is clicked; it stays an empty string
     * until a caller sets it.
     */
    var destinationId: String = ""
    /**
     * The last list given to setQuotas; updateQuotas treats null and empty alike.
     */
    private var quotas: List<Quota>? = null

    var signOutButtonVisibilityChangedListener: SignOutVisibilityListener? = null

    /**
     * The setter notifies the listener on every assignment, even when the value is unchanged, so a
     * single updateQuotas pass can fire it several times.
     */
    var signOutViewVisible = false
        set(value) {
            field = value
            signOutButtonVisibilityChangedListener?.onSignOutVisibilityChanged()
        }


    init {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.widget_account_view, this, false)

        addView(view)

        accountNameView = view.findViewById(R.id.account_name)

        deviceQuotaFrame = view.findViewById(R.id.device_quota_progress_frame)
        storageQuotaFrame = view.findViewById(R.id.storage_quota_progress_frame)

        progressView = view.findViewById(R.id.progress_account_info_update)

        signOutButton = view.findViewById(R.id.button_sign_out)
        helpButton = view.findViewById(R.id.button_help)

        helpButton.visibility = View.GONE
        signOutButton.visibility = View.GONE

        // The listener is still null during construction, so this assignment notifies nobody.
        this.signOutViewVisible = false

        signOutButton.setOnClickListener { onDestinationButtonClick(it) }
        helpButton.setOnClickListener { onHelpButtonClick(it) }
    }

    private fun onDestinationButtonClick(view: View) {
        clickListener?.onDestinationClicked(destinationId)
    }

    private fun onHelpButtonClick(view: View) {
        clickListener?.onHelpClicked()
    }

    fun setClickListener(listener: ClickListener?) {
        clickListener = listener
    }

    /**
     * Rebuilds the display from accountName and quotas. Both frames and help are hidden first, so
     * a unit that is missing from the list leaves its frame gone.
     */
    private fun updateQuotas() {
        accountNameView.text = accountName
        deviceQuotaFrame.visibility = View.GONE
        storageQuotaFrame.visibility = View.GONE

        helpButton.visibility = View.GONE

        signOutViewVisible = false

        // With no quotas only the name is shown, and sign-out is flagged as allowed.
        if (quotas == null || quotas!!.isEmpty()) {
            signOutViewVisible = true
            return
        }

        // If two quotas share a unit, the later one overwrites the frame filled by the earlier
        // one.
        quotas?.forEach{ quota ->
            when (quota.unitType) {

                QuotaUnit.BYTES -> {
                    val frame = storageQuotaFrame
                    if (quota.state == Quota.QuotaState.UNSET) {
                        frame.visibility = View.GONE
                    } else {
                        frame.visibility = View.VISIBLE
                        frame.captionView.setText(R.string.account_quota_storage_caption)
                        // Bytes use a 0 to 1000 scale: used 450 and total 1000 give percent 450,
                        // drawn as 45 percent of the bar.
                        frame.progressView.max = quota.max
                        frame.progressView.setProgress(quota.percent)

                        // The plain style writes used and total to separate views. The alternate
                        // style writes one combined string for FULL, or a labelled value into the
                        // unlimited view for UNLIMITED.
                        if (!AccountQuotaStyle.isEnabled) {
                            frame.usedView.text = frame.context.getString(R.string.formatted_used_bytes, FileSizeFormatter.formatSize(frame.context, quota.used))
                            frame.totalView.text = frame.context.getString(R.string.formatted_total_bytes, FileSizeFormatter.formatSize(frame.context, quota.total))
                        } else {
                            when (quota.state) {
                                Quota.QuotaState.FULL -> frame.usedView.text = frame.context.getString(R.string.formatted_using, FileSizeFormatter.formatSize(frame.context, quota.used), FileSizeFormatter.formatSize(frame.context, quota.total))
                                Quota.QuotaState.UNLIMITED -> setLabelText(frame.usedUnlimitedView, FileSizeFormatter.formatSize(frame.context, quota.used), " / ", R.string.account_quota_unlimited)
                                else -> {}
                            }
                        }

                        applyTextTint(frame.usedView, quota)
                        applyTextTint(frame.totalView, quota)
                        applyProgressTint(frame.progressView, quota)
                        applyQuotaInfo(frame.quotaInfoView, quota)

                        // FULL shows the bar and total and switches to usage mode, while UNLIMITED
                        // hides both and switches to unlimited mode. UNSET cannot reach this point
                        // because of the check above.
                        when (quota.state) {
                            Quota.QuotaState.FULL -> {
                                frame.progressView.visibility = View.VISIBLE
                                frame.totalView.visibility = View.VISIBLE
                                frame.showUsage()
                            }
                            Quota.QuotaState.UNLIMITED -> {
                                frame.progressView.visibility = View.GONE
                                frame.totalView.visibility = View.GONE
                                frame.showUnlimited()
                            }
                            else -> {}
                        }
                    }
                    // Set for any BYTES quota, even an UNSET one whose frame stays hidden.
                    this.signOutViewVisible = true
                }

                QuotaUnit.ITEMS -> {
                    val quotaFrame = deviceQuotaFrame
                    if (quota.state == Quota.QuotaState.UNSET) {
                        quotaFrame.visibility = View.GONE
                    } else {
                        quotaFrame.visibility = View.VISIBLE
                        quotaFrame.captionView.setText(R.string.account_quota_devices_caption)

                        // The device bar is rebuilt as a SegmentedDrawable on every update. Its
                        // count is the larger of total and used, so total 5 with used 7 gives
                        // count 7 and progress 7.
                        val dividerWidth = quotaFrame.resources.getDimensionPixelSize(R.dimen.account_info_device_progress_divider_width)
                        val progressDrawable = quotaFrame.context.getDrawable(R.drawable.account_progress)!!
                        val segmentedDrawable = SegmentedDrawable(progressDrawable, dividerWidth)
                        segmentedDrawable.setCount(Math.max(quota.total, quota.used))
                        segmentedDrawable.setProgress(quota.used)
                        quotaFrame.progressView.progressDrawable = segmentedDrawable

                        if (!AccountQuotaStyle.isEnabled) {
                            quotaFrame.usedView.text = quotaFrame.context.getString(R.string.formatted_used_items, quota.used)
                            quotaFrame.totalView.text = quotaFrame.context.getString(R.string.formatted_total_items, quota.total)
                        } else {
                            when (quota.state) {
                                Quota.QuotaState.FULL -> quotaFrame.usedView.text = quotaFrame.context.getString(R.string.formatted_using, quota.used.toString(), quota.total.toString())
                                Quota.QuotaState.UNLIMITED -> setLabelText(quotaFrame.usedUnlimitedView, quota.used.toString(), " / ", R.string.account_quota_unlimited)
                                else -> {}
                            }
                        }

                        applyTextTint(quotaFrame.usedView, quota)
                        applyTextTint(quotaFrame.totalView, quota)
                        applyProgressTint(quotaFrame.progressView, quota)
                        applyDrawableTint(segmentedDrawable, quotaFrame.context, quota)
                        applyQuotaInfo(quotaFrame.quotaInfoView, quota)

                        when (quota.state) {
                            Quota.QuotaState.FULL -> {
                                quotaFrame.progressView.visibility = View.VISIBLE
                                quotaFrame.totalView.visibility = View.VISIBLE
                                quotaFrame.showUsage()
                            }
                            Quota.QuotaState.UNLIMITED -> {
                                quotaFrame.progressView.visibility = View.GONE
                                quotaFrame.totalView.visibility = View.GONE
                                quotaFrame.showUnlimited()
                            }
                            else -> {}
                        }
                    }
                    // As with bytes, any ITEMS quota allows sign-out, whatever its state.
                    this.signOutViewVisible = true
                }
            }
        }
    }

    /**
     * Stores the list and redraws at once; pass null or an empty list to show only the account
     * name.
     */
    fun setQuotas(quotas: List<Quota>?) {
        this.quotas = quotas
        updateQuotas()
    }

    /**
     * Returns both frames to usage mode through showLoadingState and then flags sign-out as
     * allowed.
     */
    fun showError(errorSnackBarParams: BackupInfoMessage) {
        showLoadingState()
        this.signOutViewVisible = true
    }

    /**
     * Hides the update spinner and puts both frames into usage mode; the frames' own visibility is
     * left as it is.
     */
    fun showLoadingState() {
        progressView.visibility = View.GONE

        deviceQuotaFrame.showUsage()
        storageQuotaFrame.showUsage()
    }

    /**
     * If quotas are already known, the frames stay in place and switch to unavailable mode with an
     * indeterminate bar. Otherwise the spinner shows and both frames are hidden. In every case
     * help is hidden and sign-out is flagged off until a later update sets it again.
     */
    fun refreshQuotaState() {
        if (quotas != null) {
            if (quotas!!.isNotEmpty()) {
                deviceQuotaFrame.showUnavailable()
                storageQuotaFrame.showUnavailable()
            } else{
                progressView.visibility = View.VISIBLE
                deviceQuotaFrame.visibility = View.GONE
                storageQuotaFrame.visibility = View.GONE
            }
        } else {
            progressView.visibility = View.VISIBLE
            deviceQuotaFrame.visibility = View.GONE
            storageQuotaFrame.visibility = View.GONE
        }

        helpButton.visibility = View.GONE
        signOutViewVisible = false
    }

    /**
     * Declared after the init block, which is safe only because init never calls updateQuotas, the
     * sole reader of this field.
     */
    private var accountName = ""

    fun setAccountName(name: String?) {
        // A null name keeps the previous name, but the display is still rebuilt.
        if (name != null)
            accountName = name
        updateQuotas()
    }


    interface ClickListener {
        fun onDestinationClicked(destinationId: String)
        fun onHelpClicked()
    }

    interface SignOutVisibilityListener {
        fun onSignOutVisibilityChanged()
    }

    enum class QuotaUnit {
        BYTES, ITEMS
    }

    /**
     * One quota reading. Every derived field is computed once in init from the unit, used and
     * total, and has a private setter.
     */
    class Quota(val unitType: QuotaUnit, val used: Long, val total: Long, private val deviceAcquired: Boolean = false) {
        var state: QuotaState = QuotaState.UNSET
            private set

        var max: Int = 0
            private set
        var percent = 0
            private set

        var isNearlyFull = false
            private set

        var isExhausted = false
            private set

        enum class QuotaState {
            UNSET, FULL, UNLIMITED
        }

        init {
            state = computeState(used, total)
            when (unitType) {
                QuotaUnit.BYTES -> {
                    max = 1000
                    // Bytes count as nearly full at 90 percent: used 900 of 1000 gives 0.9 and
                    // sets the flag. For UNLIMITED the negative total makes the ratio negative, so
                    // the flag stays false.
                    isNearlyFull = used.toFloat() / total >= 0.90f
                    isExhausted = state == QuotaState.FULL && used >= total
                }
                QuotaUnit.ITEMS -> {
                    max = 100
                    // A full item count means nearly full when deviceAcquired is true and
                    // exhausted when it is false, so the two flags are never set together.
                    isNearlyFull = state == QuotaState.FULL && deviceAcquired && used >= total
                    isExhausted = state == QuotaState.FULL && !deviceAcquired && used >= total
                }
            }
            // The result is on the unit's scale: used 3 of 8 items gives round(37.5), which is 38.
            // A negative total makes it negative.
            percent = Math.round(used.toFloat() / total * max)
        }

        /**
         * A negative total means there is no limit. A negative used as well makes the quota UNSET,
         * and otherwise it is UNLIMITED. Any total of zero or more is FULL.
         */
        private fun computeState(used: Long, total: Long): QuotaState {
            return if (total < 0) {
                if (used < 0) QuotaState.UNSET else QuotaState.UNLIMITED
            } else QuotaState.FULL
        }
    }
}
