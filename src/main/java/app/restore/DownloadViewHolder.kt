/*
 * Extends the clickable holder with a selection frame and a download progress frame and indicator,
 * each looked up once in init. Each of these views is null when the item layout lacks it.
 */
package app.restore

import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import com.ralrorel.cyberb2c.R

open class DownloadViewHolder(
    itemView: View, onClick: OnClickListener?,
    onLongClick: OnLongClickListener?
) :
    app.restore.ClickableViewHolder(itemView, onClick, onLongClick) {
    val selectedFrame: View?

    val downloadingProgressFrame: View?

    val downloadingProgress: View?

    init {
        selectedFrame = itemView.findViewById<View>(R.id.selected_frame)
        downloadingProgressFrame = itemView.findViewById<View>(R.id.downloading_progress_frame)
        downloadingProgress = itemView.findViewById<View>(R.id.downloading_progress)
    }
}
