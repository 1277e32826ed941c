package app.text

import android.content.Context
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView

/**
 * Texts that name web addresses: the addresses come from string resources and become tappable
 * links.
 */
object TextHelper {
    /** Sets [formatRes] filled with the strings of [urlRes], in order. */
    fun setFormattedText(context: Context, textView: TextView, formatRes: Int, vararg urlRes: Int) {
        textView.text = context.getString(formatRes, *urlRes.map { context.getString(it) }.toTypedArray())
    }

    /** Turns the web addresses in the text into links that open when tapped. */
    fun linkify(textView: TextView) {
        Linkify.addLinks(textView, Linkify.WEB_URLS)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
