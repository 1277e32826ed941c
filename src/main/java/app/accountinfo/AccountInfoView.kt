/*
 * Callbacks the presenter uses to push an account name and ask for a redraw.
 */
package app.accountinfo

interface AccountInfoView {
    fun showAccountName(name: String)
    fun refreshView()
}
