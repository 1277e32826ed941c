/*
 * Calls the presenter makes on the About screen; populate uses all six of them, in a fixed order.
 */
package about

import com.ralrorel.mobile.ui.ErrorHandler

interface AboutView : ErrorHandler {
    fun showItems(items: List<AboutItem>)
    fun refreshItems()
    fun setVersion(version: String)
    fun setReleased(released: String)
    fun setBuild(build: String)
    fun updateAboutLayout()
}
