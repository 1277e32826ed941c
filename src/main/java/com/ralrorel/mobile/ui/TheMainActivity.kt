package com.ralrorel.mobile.ui

import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver

class TheMainActivity {

    /**
     * Infers soft keyboard visibility from how much of the root view the visible display frame
     * leaves uncovered.
     */
    class KeyboardLayoutListener internal constructor(view: View, listener: KeyboardListener) : ViewTreeObserver.OnGlobalLayoutListener {
        private var keyboardVisible = false
        private val view: View
        private val listener: KeyboardListener
        private val minHeightDp = 100
        /**
         * Height difference in dp at or above which the keyboard counts as shown: 100 + 48 = 148.
         */
        private val keyboardThresholdDp: Int = minHeightDp + 48

        // The visible display frame represents the area of the screen occupied by an activity.
        private val visibleFrame = Rect()

        override fun onGlobalLayout() {
            val dpToPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                keyboardThresholdDp.toFloat(), view.resources.displayMetrics
            ).toInt()
            view.getWindowVisibleDisplayFrame(visibleFrame)
            // For example, a 2000 px root view with a 1200 px visible frame gives a difference of
            // 800 px.
            val heightDiff = view.rootView.height - (visibleFrame.bottom - visibleFrame.top)
            val nowVisible = heightDiff >= dpToPx
            // The listener fires only on a change, so repeated layout passes don't repeat the
            // callback.
            if (nowVisible != keyboardVisible) {
                keyboardVisible = nowVisible
                listener.onKeyboardVisibilityChanged(keyboardVisible)
            }
        }

        init {
            this.view = view
            this.listener = listener
        }
    }

    internal object NoOpKeyboardCallback : (Boolean) -> Unit {
        override fun invoke(keyboardVisible: Boolean) {}
    }
}
