/*
 * A contract for screens that create, prepare and handle an options menu.
 */
package app.restore

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

interface MenuHandler {
    fun onMenuItemSelected(item: MenuItem): Boolean
    fun createMenu(menu: Menu, inflater: MenuInflater): Boolean
    fun prepareMenu(menu: Menu): Boolean
}
