package files

import androidx.fragment.app.Fragment
import app.archives.CompositeArchivesListFragment
import com.ralrorel.mobile.ui.RootScreen

/** The Files tab's root: the backed-up archives per destination and computer. */
class FilesRootFragment : RootScreen() {
    override fun createScreen(): Fragment = CompositeArchivesListFragment.newInstance()

    companion object {
        fun newInstance() = FilesRootFragment()
    }
}
