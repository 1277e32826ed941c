/*
 * Draws a level-based drawable as count equal segments with gaps between them. Segments below
 * progress are drawn at full level and the rest at level 0. If the segments would be no wider than
 * the divider, it draws one bar whose level is proportional to progress. Alpha, colour filter and
 * tint all pass through to the wrapped drawable.
 */
package com.ralrorel.mobile.ui2.widget

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import kotlin.math.min

internal class SegmentedDrawable(private val wrapped: Drawable, private val dividerWidth: Int) : Drawable() {
    /**
     * This is the highest Drawable level.
     */
    private val maxLevel: Int = 10000

    private var count: Long = 0
    private var progress: Long = 0

    init {
        if (wrapped.level == 0) wrapped.level = 1
    }

    fun setCount(value: Long) {
        count = value
        invalidateSelf()
    }

    fun setProgress(value: Long) {
        // Progress is clamped to the current count. Lowering the count later does not clamp it
        // again, so call setCount first.
        progress = min(value, count)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        when {
            count > 0 -> {
                // Integer division on Long. For example, width 100, divider 5 and count 3 give
                // (100 - 10) / 3 = 30, so the segments span 0-30, 35-65 and 70-100.
                val partWidth = ((bounds.width() - dividerWidth * (count - 1)) / count).toInt()
                if (partWidth > dividerWidth) {
                    var start = bounds.left
                    repeat(count.toInt()) { index ->
                        wrapped.level = when (index < progress) {
                            true -> maxLevel
                            else -> 0
                        }

                        // The last segment stretches to the right edge and absorbs the remainder
                        // left by the division.
                        val end = when (index == count.toInt() - 1) {
                            true -> bounds.right
                            else -> start + partWidth
                        }
                        wrapped.setBounds(start, bounds.top, end, bounds.bottom)
                        wrapped.draw(canvas)
                        start += partWidth + dividerWidth
                    }
                } else {
                    // For example, progress 3 with count 40 gives level round(0.075 * 10000) =
                    // 750.
                    wrapped.level = Math.round(progress.toFloat() / count * maxLevel)
                    wrapped.bounds = bounds
                    wrapped.draw(canvas)
                }
            }
            else -> {
                // A count of zero or less draws the whole bar empty.
                wrapped.level = 0
                wrapped.bounds = bounds
                wrapped.draw(canvas)
            }
        }
    }

    override fun getOpacity() = wrapped.opacity

    override fun setAlpha(alpha: Int) = wrapped.setAlpha(alpha)

    override fun setColorFilter(colorFilter: ColorFilter?) = wrapped.setColorFilter(colorFilter)

    override fun setTintList(tint: ColorStateList?) = wrapped.setTintList(tint)
}
