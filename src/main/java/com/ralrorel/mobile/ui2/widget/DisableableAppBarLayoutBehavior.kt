/*
 * An AppBarLayout behavior whose dragging and nested scrolling can be switched off through
 * isDragEnabled. Both constructors install a drag callback that reads the flag at every drag
 * check, and onStartNestedScroll refuses scrolls while the flag is false. The flag starts false,
 * so the bar stays put until a caller enables it.
 */
package com.ralrorel.mobile.ui2.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class DisableableAppBarLayoutBehavior : AppBarLayout.Behavior {

    constructor() : super() {
        setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return isDragEnabled
            }
        })
    }

    /**
     * CoordinatorLayout uses this constructor when the behavior is named in layout XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return isDragEnabled
            }
        })
    }

    //  custom flag, disables dragging when false
    var isDragEnabled = false

    override fun onStartNestedScroll(parent: CoordinatorLayout, child: AppBarLayout, directTargetChild: View,
                                     target: View, nestedScrollAxes: Int, type: Int): Boolean {
        // The flag is checked first, so the parent behavior is never consulted while dragging is
        // disabled.
        return isDragEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type)
    }

}
