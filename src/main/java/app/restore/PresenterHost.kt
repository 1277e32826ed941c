/*
 * A contract for hosts that find, remove and attach screens by tag.
 */
package app.restore

interface PresenterHost {
    fun findScreen(tag: String): ScreenView<*>?
    fun removeScreen(tag: String)
    fun attachScreen(screen: ScreenView<*>)
}
