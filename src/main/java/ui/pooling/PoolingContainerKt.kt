package ui.pooling

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.u0_2

private val holderTagId = Group.listenerHolderTag

private val poolingTagId = Group.poolingContainerTag

public fun View.setPoolingContainer(value: Boolean) {
    setTag(poolingTagId, value)
}

/**
 * Reuses the holder stored in the view's tag; otherwise creates one and stores it, so later calls
 * share it.
 */
private fun View.getOrCreateListenerHolder(): ListenerHolder {
    val tag = getTag(holderTagId) as ListenerHolder?
    if (tag != null) {
        return tag
    } else {
        val listenerHolder = ListenerHolder()
        setTag(holderTagId, listenerHolder)
        return listenerHolder
    }
}

/**
 * Notifies all listeners that their views are being released.
 */
public fun View.releaseDescendants() {
    // allViews visits this view too, not only its descendants.
    allViews.forEach { it.getOrCreateListenerHolder().dispatchRelease() }
}

public fun ViewGroup.releaseChildren() {
    u0_2.a(this).forEach { it.getOrCreateListenerHolder().dispatchRelease() }
}
