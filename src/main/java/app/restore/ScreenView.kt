package app.restore

/**
 * Screen lifecycle hooks. TaggedBaseView defaults screenName to its class name.
 */
interface ScreenView<V> {
    fun bindViewState(viewState: V)
    fun createView()
    fun startView()
    fun stopView()
    fun destroyView(isHostPrepareToRecreating: Boolean)
    val screenName: String
}
