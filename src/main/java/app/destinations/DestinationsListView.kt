/*
 * Callbacks the presenter makes on the main thread: loading start and end, one item per
 * destination, remove and open progress, details, and errors.
 */
package app.destinations

import com.ralrorel.mobile.ui.ErrorHandler

interface DestinationsListView : ErrorHandler {
  fun onStartGet()
  fun onFinishGet()
  fun showDestinations(item: DestinationsListItem)
  fun showRemoveProgress()
  fun hideProgress()
  fun showRemoveSuccess()
  fun showRemoveFailed()
  fun showOpenProgress()
  fun hideOpenProgress()
  fun showDestinationDetails(destinationsListItem: DestinationsListItem)
}
