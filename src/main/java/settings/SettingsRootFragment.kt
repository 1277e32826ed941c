package settings

import androidx.fragment.app.Fragment
import app.accounts.SettingsFragment
import com.ralrorel.mobile.ui.RootScreen

/** The Settings tab's root: the backup settings and accounts list. */
class SettingsRootFragment : RootScreen() {
    override fun createScreen(): Fragment = SettingsFragment()

    companion object {
        fun newInstance() = SettingsRootFragment()
    }
}
