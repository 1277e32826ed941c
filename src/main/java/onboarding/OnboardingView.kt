/*
 * Lets the presenter switch the continue button on and off and report errors.
 */
package onboarding

import com.ralrorel.mobile.ui.ErrorHandler

interface OnboardingView : ErrorHandler {

    fun enableContinueButton()

    fun disableContinueButton()
}
