/*
 * Contract through which the presenter delivers the destination list and ends loading.
 */
package zenvodor

import com.ralrorel.mobile.ui.ErrorHandler

interface LinkedDestinationsView : ErrorHandler {
    fun showItems(destinationsListItems: List<DestinationItem>)
    fun hideLoading()
}
