/*
 * Shows message threads in a RecyclerView, newest first; each row has a name, a title line and a
 * round contact thumbnail. Items live in a SortedList whose callback sets identity by key and
 * order by timestamp. bindItem resets each recycled row to a placeholder icon before it starts a
 * Glide load through the shared GlideHolder. ThumbnailLoadListener then dims the loaded photo
 * while selection mode is active.
 */
package app.messages

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.restore.DownloadViewHolder
import app.restore.ItemClickType
import app.restore.ItemListAdapter
import app.restore.SelectableItemAdapter
import com.ralrorel.cyberb2c.R
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import app.glide.GlideHolder
import app.selection.SelectableItem
import app.selection.SelectedItemsHolder

class ThreadsAdapter(context: Context,
                     selectedItemsHolder: SelectedItemsHolder,
                     adapterCallback: ((ItemClickType, ThreadItem) -> Unit)?,
                     private val glideHolder: GlideHolder) : SelectableItemAdapter<ThreadItem>(context, selectedItemsHolder, adapterCallback) {

    class ThreadViewHolder(itemView: View, onClickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener)
        : DownloadViewHolder(itemView, onClickListener, onLongClickListener) {

        val imageView: ImageView = itemView.findViewById(R.id.image)
        val firstLine: TextView = itemView.findViewById(R.id.first_line)
        val secondLine: TextView = itemView.findViewById(R.id.second_line)
    }

    /**
     * Ordering and change detection for the SortedList that backs this adapter.
     */
    override fun createDiffer(adapter: ItemListAdapter<ThreadItem, RecyclerView.ViewHolder>): SortedList<ThreadItem> {
        return SortedList(ThreadItem::class.java, object: SortedListAdapterCallback<ThreadItem>(this@ThreadsAdapter) {

            override fun areItemsTheSame(item1: ThreadItem, item2: ThreadItem): Boolean {
                return item1.key == item2.key
            }

            override fun areContentsTheSame(oldItem: ThreadItem, newItem: ThreadItem): Boolean {
                // Only key, time text and participants count, so a change in other fields alone,
                // such as title, does not trigger a rebind.
                return oldItem.key == newItem.key &&
                        oldItem.formattedTime == newItem.formattedTime &&
                        oldItem.participants == newItem.participants
            }

            override fun compare(o1: ThreadItem, o2: ThreadItem): Int {
                // Negated so that later timestamps sort first: for o1 at 200 and o2 at 100,
                // compareTo gives 1 and the negation gives -1, so the 200 item comes first.
                return -1 * o1.timestamp.compareTo(o2.timestamp)
            }
        })
    }

    override fun bindItemView(item: SelectableItem, isSelectable: Boolean, h: RecyclerView.ViewHolder) {
        // Assumes a ThreadViewHolder, the type onCreateViewHolder returns; any other holder type
        // makes this cast throw.
        val viewHolder = h as ThreadViewHolder
        bindProgressState(item, isSelectable, viewHolder)
    }

    override fun bindItem(h: RecyclerView.ViewHolder, item: ThreadItem, position: Int) {
        val holder = h as ThreadViewHolder
        holder.firstLine.text = item.contactsSource.recipientsDisplayName
        holder.secondLine.text = item.title

        // Outside selection mode rows use the default theme; during selection the unselected theme
        // tints the placeholder.
        val stateTheme = if (isSelectionActive) unselectedStateTheme else defaultStateTheme

        val drawable = VectorDrawableCompat.create(context.resources, R.drawable.ic_contact_48px, stateTheme.theme)
        // Cancels any earlier request for this recycled view so an old thread's photo cannot land
        // in this row, then resets the alpha the listener may have lowered.
        glideHolder.glide.clear(holder.imageView)
        holder.imageView.imageAlpha = 0xFF
        holder.imageView.setImageDrawable(drawable)

        // Only threads with a thumbnail start a load; the placeholder is also used as the error
        // image if loading fails.
        item.contactsSource.photoThumbnailUri?.let { uri ->
            glideHolder.glide
                .load(uri.toString())
                .apply(RequestOptions().circleCrop().error(drawable))
                .listener(ThumbnailLoadListener(holder, this))
                .into(holder.imageView)
        }

        super.onBindItem(h, item, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.thread_item, parent, false)
        val clickListener = onClickListener
        val longClickListener = onLongClickListener
        return ThreadViewHolder(view, clickListener, longClickListener)
    }

    /**
     * Both callbacks return false, so Glide still puts the loaded image or the error drawable into
     * the view; the listener only adjusts alpha.
     */
    private class ThumbnailLoadListener(private val holder: ThreadViewHolder,
                                        private val adapter: ThreadsAdapter) : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable>, isFirstResource: Boolean): Boolean {
            holder.imageView.imageAlpha = 0xFF
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: com.bumptech.glide.request.target.Target<Drawable>?, dataSource: com.bumptech.glide.load.DataSource, isFirstResource: Boolean): Boolean {
            if (adapter.isSelectionActive) {
                // 0x99 is 153 of 255, about 60% opacity, which dims photos while selection mode is
                // on.
                holder.imageView.imageAlpha = 0x99
            } else {
                holder.imageView.imageAlpha = 0xFF
            }

            return false
        }
    }
}
