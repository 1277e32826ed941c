/*
 * Grows a view from nothing to full size and opacity when it appears, and shrinks and fades it to
 * nothing when it disappears. The framework calls onAppear or onDisappear and runs the returned
 * animator, which moves alpha, scaleX and scaleY together. The context and attribute constructor
 * lets the transition be inflated from XML.
 */
package com.ralrorel.mobile.ui2.transitions

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.transition.TransitionValues
import android.transition.Visibility
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class Pop(context: Context, attrs: AttributeSet) : Visibility(context, attrs) {

    override fun onAppear(sceneRoot: ViewGroup, view: View, startValues: TransitionValues, endValues: TransitionValues): Animator {
        // Start values are written onto the view because the animator names only end values and
        // takes its start from the view's current properties.
        view.alpha = 0f
        view.scaleX = 0f
        view.scaleY = 0f

        return ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f)
        )
    }

    override fun onDisappear(sceneRoot: ViewGroup, view: View, startValues: TransitionValues, endValues: TransitionValues): Animator {
        // Nothing is reset here, so the view shrinks from whatever alpha and scale it has at that
        // moment.
        return ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f)
        )
    }
}
