package ui.pooling

import androidx.customview.poolingcontainer.PoolingContainerListener

/**
 * Holds [PoolingContainerListener]s associated with a view.
 */
internal class ListenerHolder {
    private val listeners = ArrayList<PoolingContainerListener>()

    /**
     * Dispatches in reverse list order; an empty list dispatches nothing.
     */
    fun dispatchRelease() {
        // Last listener first.
        for (i in listeners.indices.reversed()) {
            listeners[i].onRelease()
        }
    }
}
