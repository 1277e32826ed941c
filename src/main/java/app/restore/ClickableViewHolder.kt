/*
 * Routes taps and long presses on an item's root view to listeners supplied by the owner, first
 * tagging the clicked view with the holder's current binding position so a listener that only
 * receives a View can tell which item was hit. The init block looks up the root view and enables
 * clicking right away, and setClickEnabled can later detach the listeners.
 */
package app.restore

import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import androidx.recyclerview.widget.RecyclerView
import com.ralrorel.cyberb2c.R

open class ClickableViewHolder(
    itemView: View, private var clickListener: OnClickListener?,
    private var longClickListener: OnLongClickListener?
) :
    RecyclerView.ViewHolder(itemView), OnClickListener, OnLongClickListener {
    /**
     * Null when the item layout has no view with the root id; clicks are then never wired.
     */
    val rootView: View?

    fun setClickEnabled(enabled: Boolean) {
        if (rootView != null) {
            var clickable = false
            // Each listener is attached only if it was supplied; clickable records whether either
            // one was attached.
            if (clickListener != null && enabled) {
                rootView.setOnClickListener(this)
                clickable = true
            }
            if (longClickListener != null && enabled) {
                rootView.setOnLongClickListener(this)
                clickable = true
            }
            // Without any listener the root view is made non-interactive
            if (!clickable) {
                rootView.setOnClickListener(null)
                rootView.setOnLongClickListener(null)
                rootView.setClickable(false)
                rootView.setLongClickable(false)
                rootView.setFocusable(false)
            }
        }
    }

    override fun onClick(view: View) {
        if (clickListener != null) {
            val position: Int = bindingAdapterPosition
            // The position can be NO_POSITION when the holder is no longer bound to an item, and
            // the click is then dropped instead of reporting a stale index.
            if (position != RecyclerView.NO_POSITION) {
                view.setTag(R.id.tag_position, position)
                clickListener!!.onClick(view)
            }
        }
    }

    override fun onLongClick(view: View): Boolean {
        if (longClickListener != null) {
            val position: Int = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                view.setTag(R.id.tag_position, position)
                return longClickListener!!.onLongClick(view)
            }
        }
        // Returning false tells the framework the long press was not consumed.
        return false
    }

    init {
        rootView = itemView.findViewById<View>(R.id.root)
        setClickEnabled(true)
    }
}
