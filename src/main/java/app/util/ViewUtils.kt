/*
 * Small view helpers for a list's scroll position, the display size, a theme color and drawable
 * tinting.
 */
package app.util

import android.content.Context
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.WindowManager
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object ViewUtils
{
  fun getScrollPosition(v: RecyclerView?): Pair<Int, Int>
  {
    // GridLayoutManager extends LinearLayoutManager, so both give the first visible item and
    // vertical offset; a null view or any other manager gives (-1, 0).
    return when (v?.layoutManager)
    {
      is GridLayoutManager  -> Pair((v.layoutManager as GridLayoutManager).findFirstVisibleItemPosition(), v.computeVerticalScrollOffset())
      is LinearLayoutManager -> Pair((v.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition(), v.computeVerticalScrollOffset())
      else -> Pair(-1, 0)
    }
  }

  fun getScreenSize(context: Context): Point
  {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val size = Point()
    // getSize fills the passed Point with the default display's width and height in pixels.
    display.getSize(size)

    return size
  }

  fun getThemeColor(context: Context, colorAttrRes: Int, defColor: Int = 0): Int
  {
    val array = context.theme.obtainStyledAttributes(intArrayOf(colorAttrRes))
    // Index 0 is the only requested attribute; defColor is returned when the theme does not define
    // it.
    return array.getColor(0, defColor)
  }

  fun tintDrawable(drawable: Drawable, color: Int): Drawable
  {
    // Mutating first keeps the filter and tint from changing other drawables that share its state.
    drawable.mutate()
    drawable.clearColorFilter()
    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    drawable.invalidateSelf()
    var wrappedDrawable = DrawableCompat.wrap(drawable)
    wrappedDrawable = wrappedDrawable.mutate()
    DrawableCompat.setTint(wrappedDrawable, color)

    return wrappedDrawable
  }
}
