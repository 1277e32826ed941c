package backups

import androidx.fragment.app.Fragment
import app.backups.composite.CompositeBackupsListFragment
import com.ralrorel.mobile.ui.RootScreen

/** The Backups tab's root: the destinations' backup cards. */
class BackupsRootFragment : RootScreen() {
    override fun createScreen(): Fragment = CompositeBackupsListFragment()

    companion object {
        fun newInstance() = BackupsRootFragment()
    }
}
