/*
 * A frame holding a caption, a progress bar and usage texts for one quota, with three display
 * modes. The init block inflates the layout, keeps references to its children and hides the
 * unavailable and unlimited labels. AccountView then fills the internal views and calls showUsage,
 * showUnlimited or showUnavailable to choose which children are visible. Each mode sets every view
 * it touches, so the calls can come in any order.
 */
package com.ralrorel.mobile.ui2.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ralrorel.cyberb2c.R

/**
 * The Frame with caption, progress and usage spaces.
 */

class AccountProgressFrame @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    internal val captionView: TextView
    internal val progressView: ProgressBar

    private val textsFrame: View
    private val unavailableView: TextView
    internal val usedView: TextView
    internal val totalView: TextView
    internal val quotaInfoView: TextView

    internal val usedUnlimitedView: TextView

    init {
        val inflater = LayoutInflater.from(context)
        // Inflated with attachToRoot false and then added by hand, so the layout root becomes this
        // frame's only child.
        val view = inflater.inflate(R.layout.widget_account_progress_frame, this, false)
        addView(view)

        captionView = view.findViewById(R.id.caption)

        progressView = view.findViewById(R.id.progress)
        textsFrame = view.findViewById(R.id.texts_frame)
        unavailableView = view.findViewById(R.id.unavailable)

        usedView = view.findViewById(R.id.used)
        totalView = view.findViewById(R.id.total)
        quotaInfoView = view.findViewById(R.id.quota_info)

        usedUnlimitedView = view.findViewById(R.id.used_unlimited_value)

        // With AccountQuotaStyle enabled the total view starts out gone, though AccountView shows
        // it again for a FULL quota.
        if (AccountQuotaStyle.isEnabled) {
            totalView.visibility = View.GONE
        }

        unavailableView.visibility = GONE
        usedUnlimitedView.visibility = GONE
    }

    fun showUsage() {
        progressView.visibility = View.VISIBLE
        progressView.isIndeterminate = false
        textsFrame.visibility = View.VISIBLE
        unavailableView.visibility = View.GONE
        // INVISIBLE rather than GONE, so the unlimited label keeps its space and the layout does
        // not jump between modes.
        usedUnlimitedView.visibility = View.INVISIBLE
    }

    fun showUnlimited() {
        progressView.visibility = View.INVISIBLE
        textsFrame.visibility = View.GONE
        unavailableView.visibility = View.INVISIBLE
        usedUnlimitedView.visibility = View.VISIBLE
    }

    fun showUnavailable() {
        progressView.visibility = View.VISIBLE
        // An indeterminate bar serves as the busy indicator while the numbers cannot be shown.
        progressView.isIndeterminate = true
        textsFrame.visibility = View.INVISIBLE
        unavailableView.visibility = View.VISIBLE
        usedUnlimitedView.visibility = View.INVISIBLE
    }

}
