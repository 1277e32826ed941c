package app.ui.list

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a line of the theme's divider color under every item but the last. The line starts at the
 * left of the row's [listItemHeaderFrame] view and ends at the right of its
 * [listItemDescriptionFrame] view; where an id is -1 (or the row lacks that view) the edge is
 * [leftOffsetRes] / [rightOffsetRes] from the list's side (0: none), or [space] for a missing view.
 */
class DividerItemDecoration @JvmOverloads constructor(
    context: Context,
    space: Int,
    dividerColorAttr: Int,
    heightRes: Int,
    private val listItemHeaderFrame: Int,
    private val listItemDescriptionFrame: Int,
    leftOffsetRes: Int = 0,
    rightOffsetRes: Int = 0
) : RecyclerView.ItemDecoration() {

    private val spacePx = context.resources.getDimensionPixelSize(space)
    private val height = context.resources.getDimensionPixelSize(heightRes)
    private val leftOffset = if (leftOffsetRes != 0) context.resources.getDimensionPixelSize(leftOffsetRes) else 0
    private val rightOffset = if (rightOffsetRes != 0) context.resources.getDimensionPixelSize(rightOffsetRes) else 0
    private val paint = Paint().apply {
        val value = TypedValue()
        color = if (context.theme.resolveAttribute(dividerColorAttr, value, true)) value.data else 0x1F000000
        style = Paint.Style.FILL
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!isLast(view, parent, state)) {
            outRect.bottom = height
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLast(child, parent, state)) continue
            val left = edge(child, listItemHeaderFrame, true) ?: (parent.paddingLeft + leftOffset).toFloat()
            val right = edge(child, listItemDescriptionFrame, false)
                ?: (parent.width - parent.paddingRight - rightOffset).toFloat()
            val top = child.bottom + child.translationY
            canvas.drawRect(left, top, right, top + height, paint)
        }
    }

    private fun isLast(view: View, parent: RecyclerView, state: RecyclerView.State): Boolean {
        val position = parent.getChildAdapterPosition(view)
        return position == RecyclerView.NO_POSITION || position >= state.itemCount - 1
    }

    /** The x of a frame's left (or right) edge inside the list, or null when the id is -1. */
    private fun edge(child: View, frameId: Int, left: Boolean): Float? {
        if (frameId == -1) return null
        val frame = child.findViewById<View>(frameId)
            ?: return if (left) (child.left + spacePx).toFloat() else (child.right - spacePx).toFloat()
        var x = if (left) frame.left else frame.right
        var parent: View? = frame.parent as? View
        while (parent != null) {
            if (parent === child) {
                x += child.left
                break
            }
            x += parent.left
            parent = parent.parent as? View
        }
        return x.toFloat()
    }
}
