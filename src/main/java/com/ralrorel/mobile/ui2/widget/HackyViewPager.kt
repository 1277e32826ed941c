/*
 * A ViewPager that catches any exception thrown while it decides whether to intercept a touch, so
 * the event goes on to the children instead of crashing the app.
 */
package com.ralrorel.mobile.ui2.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

class HackyViewPager(context: Context, attrs: AttributeSet) : androidx.viewpager.widget.ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (ex: Exception) {
            //  any failure while intercepting is treated as "not intercepted"
            false
        }
    }

}
