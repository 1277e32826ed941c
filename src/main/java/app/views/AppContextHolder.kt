/*
 * Keeps an application Context in a private property; its companion object has no members.
 */
package app.views

import android.content.Context

class AppContextHolder(private val appContext: Context) {
    // ========================================================================
    // Companion
    // ========================================================================
    companion object {
    }
}
