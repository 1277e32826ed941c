/*
 * Creates a view under parent, given an existing view that may be null.
 */
package app.restore

import android.view.View
import android.view.ViewGroup

interface ViewFactory {
    fun createView(parent: ViewGroup, existingView: View?): View
}
