/*
 * Draws a wrapped drawable as a row of equal segments split by gaps, with the first filledCount
 * segments at full level and the rest at 0. When segments would be no wider than the divider, it
 * draws one bar at the filled fraction instead. Alpha, colour filter and opacity pass to the
 * wrapped drawable.
 */
package app.ui.list

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

class SegmentedLevelDrawable(
    private val drawable: Drawable,
    private val dividerWidth: Int
) : Drawable() {
    private var segmentCount = 0
    private var filledCount = 0

    init {
        if (drawable.level == 0) {
            drawable.level = 1
        }
    }

    fun setSegmentCount(segmentCount: Int) {
        this.segmentCount = segmentCount
        invalidateSelf()
    }

    /**
     * The value is clamped against the current segment count, so set the count first.
     */
    fun setFilledCount(filledCount: Int) {
        this.filledCount = Math.min(filledCount, segmentCount)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        if (segmentCount > 0) {
            // Example: width 103, 4 segments and divider 4 give (103 - 12) / 4 = 22, so segments
            // start at 0, 26, 52 and 78.
            var segWidth = (bounds.width() - (segmentCount - 1) * dividerWidth) / segmentCount
            if (segWidth > dividerWidth) {
                var leftPos = bounds.left
                for (i in 0 until segmentCount) {
                    // The last segment stretches to the right edge to absorb the division
                    // remainder, 103 - 78 = 25 in the example.
                    if (i == segmentCount - 1) {
                        segWidth = bounds.right - leftPos
                    }
                    drawable.level = if (i < filledCount) 10000 else 0
                    drawable.setBounds(leftPos, bounds.top, leftPos + segWidth, bounds.bottom)
                    drawable.draw(canvas)
                    leftPos += segWidth + dividerWidth
                }
            } else {
                // Segments too narrow: draw one continuous bar at the filled fraction
                drawable.level = (filledCount.toFloat() / segmentCount * 10000).roundToInt()
                drawable.bounds = bounds
                drawable.draw(canvas)
            }
        } else {
            drawable.level = 0
            drawable.bounds = bounds
            drawable.draw(canvas)
        }
    }

    override fun getOpacity(): Int {
        return drawable.opacity
    }

    override fun setAlpha(i: Int) {
        drawable.alpha = i
    }

    override fun setColorFilter(colorfilter: ColorFilter?) {
        drawable.colorFilter = colorfilter
    }

    companion object
}
