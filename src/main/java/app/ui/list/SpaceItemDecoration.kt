/*
 * Gives every RecyclerView item the same bottom offset, a dimension resolved to pixels once at
 * construction; this sets only the bottom of the offset rect.
 */
package app.ui.list

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpaceItemDecoration(
    context: Context,
    spaceHeightResId: Int
) : RecyclerView.ItemDecoration() {
    private val bottomSpacing: Int = context.resources.getDimensionPixelSize(spaceHeightResId)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.bottom = bottomSpacing
    }
}
