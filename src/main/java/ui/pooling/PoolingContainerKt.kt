/*
 * Keeps pooling state on views through view tags. A flag tag marks a view as a pooling container,
 * and a second tag holds a listener holder per view. The release functions walk views and dispatch
 * release to each view's holder.
 */
package ui.pooling

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.children
import androidx.customview.poolingcontainer.R

private val holderTagId = R.id.pooling_container_listener_holder_tag

private val poolingTagId = R.id.is_pooling_container_tag

public fun View.setPoolingContainer(value: Boolean) {
    setTag(poolingTagId, value)
}

/**
 * When a view has no holder yet, a new one is created and stored in the tag, so every visited view
 * ends up carrying a holder.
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
    // The allViews sequence includes this view itself as well as every descendant at any depth.
    allViews.forEach { it.getOrCreateListenerHolder().dispatchRelease() }
}

public fun ViewGroup.releaseChildren() {
    // Unlike releaseDescendants, only direct children are visited, and this view and deeper
    // descendants are skipped.
    children.forEach { it.getOrCreateListenerHolder().dispatchRelease() }
}
