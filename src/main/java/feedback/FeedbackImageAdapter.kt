/*
 * Shows feedback image attachments as thumbnails in a RecyclerView backed by a SortedList ordered
 * by item id. Each bind tags the image and delete frames with the row position and a click type,
 * which the shared onClickListener receives. Items with a uri load their image through Glide and
 * expose the delete frame. Items without one show no image and keep only the image-frame click.
 */
package feedback

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.pagination.DetailsModel
import app.restore.ItemClickType
import app.restore.ClickableViewHolder
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import com.ralrorel.cyberb2c.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class FeedbackImageAdapter(context: Context, adapterCallback: (ItemClickType, FeedbackItem) -> Unit) :
    TransitionItemAdapter<DetailsModel, FeedbackItem, RecyclerView.ViewHolder>(context, adapterCallback) {
    /**
     * Items sort by ascending id, so an item with id Integer.MAX_VALUE always lands last. Identity
     * is the uri alone, so two null-uri items count as the same entry.
     */
    override fun createDiffer(adapter: ItemListAdapter<FeedbackItem, RecyclerView.ViewHolder>): SortedList<FeedbackItem> {
        return SortedList<FeedbackItem>(
            FeedbackItem::class.java,
            object : SortedListAdapterCallback<FeedbackItem>(this@FeedbackImageAdapter) {
                // A null uri never counts as unchanged, so such rows are rebound whenever
                // SortedList compares them.
                public override fun areContentsTheSame(oldItem: FeedbackItem, newItem: FeedbackItem): Boolean {
                    return oldItem.uri == newItem.uri && oldItem.uri != null
                }

                override fun areItemsTheSame(item1: FeedbackItem, item2: FeedbackItem): Boolean {
                    return item1.uri == item2.uri
                }

                public override fun compare(o1: FeedbackItem, o2: FeedbackItem): Int {
                    return o1.id.compareTo(o2.id)
                }
            })
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, item: FeedbackItem, position: Int) {
        val viewHolder: ViewHolder = holder as ViewHolder
        // Clears a recycled row's previous thumbnail before the new load, or before the row is
        // left empty.
        viewHolder.image.setImageDrawable(null)
        viewHolder.imageFrame.setTag(R.id.tag_position, position)
        viewHolder.imageFrame.setTag(R.id.tag_click_type, ItemClickType.CLICK)
        viewHolder.imageFrame.setOnClickListener(this.onClickListener)
        viewHolder.deleteFrame.setTag(R.id.tag_position, position)
        viewHolder.deleteFrame.setTag(R.id.tag_click_type, ItemClickType.CHECK_CLICK)
        viewHolder.deleteFrame.setOnClickListener(this.onClickListener)
        // Items with a uri lose the image-frame click and show the delete frame. Null-uri items
        // keep the image-frame click, and their delete frame is hidden with its listener removed.
        if (item.uri != null) {
            Glide.with(this.context).load(item.uri).apply(RequestOptions().centerCrop()).into(viewHolder.image)
            viewHolder.imageFrame.setOnClickListener(null as View.OnClickListener?)
            viewHolder.deleteFrame.visibility = View.VISIBLE
            return
        }
        viewHolder.deleteFrame.visibility = View.GONE
        viewHolder.deleteFrame.setOnClickListener(null)
    }

    public override fun onItemAdded(item: FeedbackItem) {
        // Positions are stored in view tags at bind time, so every row from the removed index on
        // is marked changed and rebinds with its current position.
        val index: Int = this.differ.indexOf(item)
        this.differ.remove(item)
        this.notifyItemRangeChanged(index, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            inflater.inflate(R.layout.feedback_image_item, parent, false),
            this.onClickListener,
            this.onLongClickListener
        )
    }

    class ViewHolder(
        itemView: View,
        onClick: View.OnClickListener,
        onLongClick: View.OnLongClickListener
    ) : ClickableViewHolder(itemView, onClick, onLongClick) {
        val imageFrame: View
        val image: ImageView
        val deleteFrame: View

        init {
            this.imageFrame = itemView.findViewById(R.id.image_frame)
            this.image = itemView.findViewById(R.id.image)
            this.deleteFrame = itemView.findViewById(R.id.delete_frame)
        }
    }
}
