/*
 * Styles the account quota widgets from a Quota: the progress bar, text and SegmentedDrawable
 * tint, a two-colour label, and an info line. The public functions only forward to private ones.
 * An exhausted quota gets the theme's attention colour. Any other quota has its tint cleared to
 * null and its text set to the secondary text colour, so the same view can be styled again as the
 * quota changes.
 */
package com.ralrorel.mobile.ui2.widget

import android.content.Context
import android.content.res.ColorStateList
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui2.widget.AccountView.Quota
import com.ralrorel.mobile.ui2.widget.AccountView.QuotaUnit
import app.util.ViewUtils

internal object AccountQuotaStyle {

    val isEnabled: Boolean = true

    fun applyProgressTint(bar: ProgressBar, quota: Quota) = updateProgressTint(bar, quota)

    fun applyTextTint(view: TextView, quota: Quota) = updateTextTint(view, quota)

    fun applyDrawableTint(drawable: SegmentedDrawable, context: Context, quota: Quota) =
        updateDrawableTint(drawable, context, quota)

    fun setLabelText(view: TextView, label: String, value: String, unitResId: Int) =
        updateLabelSpans(view, label, value, unitResId)

    fun applyQuotaInfo(view: TextView, quota: Quota) = updateQuotaInfo(view, quota)

    /**
     * Setting null on both the tint list and the progress drawable means a bar that was tinted
     * while exhausted goes back to its default look.
     */
    private fun updateProgressTint(bar: ProgressBar, quota: Quota) = when {
        quota.isExhausted -> {
            val list = ColorStateList.valueOf(ViewUtils.getThemeColor(bar.context, R.attr.themedAttentionColor))
            bar.progressTintList = list
            bar.progressDrawable.setTintList(list)
        }
        else -> {
            bar.progressTintList = null
            bar.progressDrawable.setTintList(null)
        }
    }

    private fun updateTextTint(view: TextView, quota: Quota) = when {
        quota.isExhausted -> view.setTextColor(ViewUtils.getThemeColor(view.context, R.attr.themedAttentionColor))
        else -> view.setTextColor(ViewUtils.getThemeColor(view.context, android.R.attr.textColorSecondary))
    }

    private fun updateDrawableTint(drawable: SegmentedDrawable, context: Context, quota: Quota) = when {
        quota.isExhausted -> drawable.setTintList(ColorStateList.valueOf(ViewUtils.getThemeColor(context, R.attr.themedAttentionColor)))
        else -> drawable.setTintList(null)
    }

    /**
     * The label keeps the primary text colour, and the value plus unit get the secondary colour.
     * For example, with label "Used " (5 chars), value "3" and unit "GB", characters 0 to 5 are
     * primary and 5 to 8 are secondary.
     */
    private fun updateLabelSpans(view: TextView, label: String, value: String, unitResId: Int) {
        val valueEntire = value + view.context.getString(unitResId)

        val colorLabel = ViewUtils.getThemeColor(view.context, android.R.attr.textColorPrimary)
        val colorValue = ViewUtils.getThemeColor(view.context, android.R.attr.textColorSecondary)

        val span = SpannableString(label + valueEntire)
        span.setSpan(ForegroundColorSpan(colorLabel), 0, label.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        span.setSpan(ForegroundColorSpan(colorValue), label.length, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        view.text = span
    }

    /**
     * Exhausted is checked before nearly full, so a quota that is both shows the full message. The
     * info view is shown only for these two states and hidden otherwise. ITEMS messages pass the
     * total as an Int, both as a format argument and to choose the plural form.
     */
    private fun updateQuotaInfo(view: TextView, quota: Quota) = when (quota.unitType) {
        QuotaUnit.ITEMS -> when {
            quota.isExhausted -> {
                view.text = view.context.getString(R.string.account_quota_devices_info_full, quota.total.toInt(), view.context.resources.getQuantityString(R.plurals.account_quota_devices_info_full, quota.total.toInt()))
                view.visibility = View.VISIBLE
            }
            quota.isNearlyFull -> {
                view.text = view.context.getString(R.string.account_quota_devices_info_almost_full, quota.total.toInt(), view.context.resources.getQuantityString(R.plurals.account_quota_devices_info_full, quota.total.toInt()))
                view.visibility = View.VISIBLE
            }
            else -> {
                view.visibility = View.GONE
            }
        }
        QuotaUnit.BYTES -> when {
            quota.isExhausted -> {
                view.text = view.context.getString(R.string.account_quota_storage_info_full, view.context.getString(R.string.account_quota_storage_caption))
                view.visibility = View.VISIBLE
            }
            quota.isNearlyFull -> {
                view.text = view.context.getString(R.string.account_quota_storage_info_almost_full, view.context.getString(R.string.account_quota_storage_caption))
                view.visibility = View.VISIBLE
            }
            else -> {
                view.visibility = View.GONE
            }
        }
        else -> Unit
    }
}
