/*
 * The contract the presenter uses to show loading, items and the finished state.
 */
package app.followus

import com.ralrorel.mobile.ui.ErrorHandler

interface FollowUsView : ErrorHandler {

    fun showEmptyState()
    fun showItems(items: List<FollowUsItem>)
    fun showErrorState()
}
