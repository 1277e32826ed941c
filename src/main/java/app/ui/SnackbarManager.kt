/*
 * Builds themed Material snackbars and shows them one at a time through a shared queue. show(...)
 * styles a snackbar and registers a callback but displays nothing; the caller must then call
 * show() on the returned QueuedSnackbar, which enqueues it and displays it at once only if the
 * queue was empty. When a snackbar is dismissed, its callback removes it from the queue and shows
 * the new head, so the first entry is the one on screen.
 */
package app.ui

import app.util.ViewUtils
import com.ralrorel.cyberb2c.R
import com.google.android.material.snackbar.Snackbar as b_2
import java.util.LinkedList
import android.view.View

object SnackbarManager {
    /**
     * These match Snackbar's own length constants, so they can be passed straight through as the
     * duration.
     */
    val LENGTH_SHORT = -1
    val LENGTH_LONG = 0
    val LENGTH_INDEFINITE = -2

    // Snackbars waiting to be shown; the next one is shown when the current one is dismissed
    private val queue = LinkedList<QueuedSnackbar>()

    enum class MessageType {
        NORMAL_MESSAGE,
        HIGHLIGHT_MESSAGE,
        ERROR,
    }

    class SnackbarMessage(
        val message: String = "",
        val type: MessageType = SnackbarManager.MessageType.NORMAL_MESSAGE,
        val length: Int = SnackbarManager.LENGTH_LONG
    )

    class QueuedSnackbar(val snackbar: b_2) {
        /**
         * Wall-clock milliseconds at which the snackbar appeared, set by onShown; stays 0 until
         * then.
         */
        var timestamp: Long = 0

        fun show() {
            SnackbarManager.enqueueAndShow(this)
        }
    }

    private fun enqueueAndShow(queued: QueuedSnackbar) {
        // A non-empty queue means some snackbar is on screen or waiting, so the new one only waits
        // its turn.
        val current = queue.lastOrNull()

        queue.add(queued)

        if (current == null)
            queued.snackbar.show()
    }

    fun show(anchor: View, text: CharSequence, duration: Int, type: MessageType): QueuedSnackbar {
        val snackbar = b_2.make(anchor, text, duration)

        val backgroundId = when (type) {
            MessageType.NORMAL_MESSAGE -> R.drawable.snackbar_message_normal_background
            MessageType.HIGHLIGHT_MESSAGE -> R.drawable.snackbar_message_highlight_background
            MessageType.ERROR -> R.drawable.snackbar_error_background
        }

        val textColorId = when (type) {
            // Normal and highlight messages share the action text color and differ only in
            // background.
            MessageType.NORMAL_MESSAGE -> R.attr.snackbar_message_foreground
            MessageType.HIGHLIGHT_MESSAGE -> R.attr.snackbar_message_foreground
            MessageType.ERROR -> R.attr.snackbar_error_foreground
        }

        snackbar.view.setBackgroundResource(backgroundId)
        snackbar.setTextColor(ViewUtils.getThemeColor(anchor.context, R.attr.snackbar_message_text_light_color, 0xFFFFFF))
        snackbar.setActionTextColor(ViewUtils.getThemeColor(anchor.context, textColorId, 0xFFFFFF))

        val queued = QueuedSnackbar(snackbar)

        snackbar.addCallback(object : b_2.Callback() {
            override fun onDismissed(transientBar: b_2, event: Int) {
                // Removes this entry, then shows whatever is now first, keeping the queue's head
                // equal to the visible snackbar.
                queue.remove(queued)
                queue.firstOrNull()?.snackbar?.show()
            }

            override fun onShown(transientBar: b_2) {
                queued.timestamp = System.currentTimeMillis()
            }
        })

        return queued
    }
}

/** The snackbar's action shown as an icon (no text) that runs the listener. */
fun b_2.setActionIcon(iconRes: Int, listener: (View) -> Unit): b_2 {
    // A single space keeps the action view visible, because Snackbar hides the action when its
    // text is empty.
    setAction(" ") { listener(it) }
    // If the action view is not found, the action stays as a blank button with no icon.
    view.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_action)
        ?.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
    return this
}
