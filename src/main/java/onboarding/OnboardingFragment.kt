/*
 * Shows the onboarding screen and hands its logic to OnboardingPresenter, which it builds from the
 * LoginScreen value passed through newInstance. Once the view is inflated, it fills in the caption
 * and wires the continue button, then calls presenter.onViewReady. The presenter then switches the
 * button on or off through the OnboardingView methods. The list, indicator, title and display-mode
 * members return fixed values, so the screen reports no items, a hidden layout and no indicator.
 */
package onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.AbsPresenterFragment
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.ExpandableList.ExpandMode
import com.ralrorel.mobile.ui.IndicatorHolder
import com.ralrorel.mobile.ui.IndicatorHolder.IndicatorStyle
import app.backups.flow.StartupNavigator
import app.login.LoginScreen
import app.restore.HasDisplayMode
import app.restore.ListLayoutMode
import com.ralrorel.mobile.ui.BackHandler
import app.restore.Titled

class OnboardingFragment : AbsPresenterFragment<OnboardingPresenter, OnboardingView>(),
        OnboardingView, ExpandableList, HasDisplayMode, Titled, BackHandler, IndicatorHolder {

    /**
     * Reads the "from_where" argument that newInstance stores, so the fragment must be created
     * through newInstance; without it, requireArguments throws on first access.
     */
    private val fromWhere: LoginScreen by lazy { requireArguments().getSerializable("from_where") as LoginScreen }
    /**
     * Assigned in onViewCreated and then toggled by the presenter through enableContinueButton and
     * disableContinueButton.
     */
    private lateinit var btContinue: Button
    /**
     * Only written by setAllExpanded and only read by isExpanded; nothing else depends on it.
     */
    private var expanded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_onboarding_new, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Puts the app name into the caption's format string.
        view.findViewById<TextView>(R.id.caption).text = requireContext().getString(R.string.fragment_onboarding_caption, requireContext().getString(R.string.app_name))
        btContinue = view.findViewById<Button>(R.id.bt_continue)
                .also { it.setOnClickListener(::onContinueClicked)  }
        // Runs after btContinue is assigned, because the presenter may call disableContinueButton
        // right away; calling it earlier would read an uninitialized lateinit field.
        presenter.onViewReady()
    }

    override fun initPresenter() {
        // Passes the StartupNavigator scenario to the presenter, which calls onLoginStateChanged
        // on it once the continue check succeeds.
        presenter = OnboardingPresenter
                .newInstance(fromWhere)
                .also { presenter ->
                    presenter.setScenario(navigation.getScenario(StartupNavigator::class.java, requireContext(), fragmentNavigation))
                }
    }

    override fun enableContinueButton() {
        btContinue.isEnabled = true
    }

    override fun disableContinueButton() {
        btContinue.isEnabled = false
    }

    private fun onContinueClicked(view: View) {
        // Logs the analytics event before the presenter disables the button and starts its check.
        App.analytics().logEvent("welcome_screen_continue")
        presenter.onContinueButtonClicked()
    }

    override val indicatorStyle: IndicatorStyle
        get() = IndicatorStyle.NONE

    override val selectedPosition: Int
        get() = 0

    override val title: String
        get() = ""

    override val displayMode: ListLayoutMode
        get() = ListLayoutMode.HIDDEN

    override fun setAllExpanded(expand: Boolean) {
        expanded = expand
    }

    override val expandMode: ExpandMode
        get() = ExpandMode.COLLAPSE

    override val isExpanded: Boolean
        get() = expanded

    override val isCollapsible: Boolean
        get() = true

    override val itemCount: Int
        get() = 0

    override fun onBackPressed(): Boolean {
        // Closes the whole host activity instead of going back to an earlier screen.
        requireActivity().finish()
        return true
    }

    override val isSelectable2: Boolean
        get() = false

    companion object {

        fun newInstance(fromWhere: LoginScreen): OnboardingFragment {
            val fragment = OnboardingFragment()
            val args = Bundle()
            args.putSerializable("from_where", fromWhere)
            fragment.arguments = args
            return fragment
        }
    }

}
