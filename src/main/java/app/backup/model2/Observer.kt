package app.backup.model2

/**
 * The tag is the registry key; a second observer with the same tag replaces or is refused.
 */
interface Observer {
    /**
     * Called when a change has occurred.
     */
    fun update(registry: ObserverRegistry, data: Any?)

    /**
     * Returns unique observer tag.
     */
    fun getObserverTag():String

    /**
     * Called when observer is disposed.
     */
    fun dispose();
}
