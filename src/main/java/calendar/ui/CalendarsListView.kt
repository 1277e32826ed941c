/*
 * Callbacks the calendar presenter drives: loading start and end, item batches, and a title
 * refresh.
 */
package calendar.ui

import com.ralrorel.mobile.ui.ErrorHandler
import app.selection.SelectionView

interface CalendarsListView : ErrorHandler, SelectionView {
    fun onStartGet()

    fun showItems(items: List<CalendarItem>)

    fun onGetFinished()

    fun scrollToTop()

}
