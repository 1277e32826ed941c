package com.ralrorel.mobile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.restore.ItemSelectionState
import app.restore.MenuHandler
import com.ralrorel.cyberb2c.R

/**
 * The first screen of a tab (Backups, Files, Settings): a frame that holds the tab's main screen
 * as a child. The activity shows the up arrow on every screen but a RootScreen, and hands the options menu to
 * the top fragment, this frame, which hands it on to the tab's screen (the Settings tab's sign-out), and so the
 * floating button's answers (shown, tapped) to the Backups and Files lists.
 */
abstract class RootScreen : BaseFragment(), MenuHandler, ItemSelectionState {

    /** The tab's main screen, made once; the child fragment manager keeps it across recreation. */
    protected abstract fun createScreen(): Fragment

    val screen: Fragment?
        get() = childFragmentManager.findFragmentById(R.id.tab_root_content)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.tab_root_content }

    /** The tab's screen is active while its root is. */
    override fun onActivated(fromStateChange: Boolean) {
        super.onActivated(fromStateChange)
        (screen as? BaseFragment)?.updateActiveState(true)
    }

    override fun onDeactivated(fromStateChange: Boolean) {
        super.onDeactivated(fromStateChange)
        (screen as? BaseFragment)?.updateActiveState(false)
    }

    override fun createMenu(menu: Menu, inflater: MenuInflater) = (screen as? MenuHandler)?.createMenu(menu, inflater) ?: false

    override fun prepareMenu(menu: Menu) = (screen as? MenuHandler)?.prepareMenu(menu) ?: false

    override fun onMenuItemSelected(item: MenuItem) = (screen as? MenuHandler)?.onMenuItemSelected(item) ?: false

    override fun isSelectable() = (screen as? ItemSelectionState)?.isSelectable() ?: false

    override fun isSelected() = (screen as? ItemSelectionState)?.isSelected() ?: false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (screen == null) {
            childFragmentManager.beginTransaction().replace(R.id.tab_root_content, createScreen()).commitNow()
        }
    }
}
