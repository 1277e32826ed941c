/*
 * Callbacks the presenter uses for loading state and the finished rows.
 */
package app.accountprovider

import com.ralrorel.mobile.ui.ErrorHandler

interface AccountProviderView : ErrorHandler {

    fun showLoading()

    fun hideLoading()

    fun showAccountProviders(items: MutableList<ProviderItem>)
}
