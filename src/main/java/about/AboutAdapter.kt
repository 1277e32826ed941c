/*
 * Shows the About rows in a RecyclerView, each row inflated from about_item. A SortedList keeps
 * the rows ordered and de-duplicated by their type's id, which is the enum ordinal. The inherited
 * inflater, context and click listeners come from TransitionItemAdapter. onCreateViewHolder hands
 * those listeners to each ItemViewHolder, and bindItem fills the holder's end image, title and
 * optional subtitle.
 */
package about

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.ralrorel.cyberb2c.R
import app.pagination.DetailsModel
import app.restore.ClickableViewHolder
import app.restore.ItemClickType
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter

class AboutAdapter(context: Context, adapterCallback: ((ItemClickType, AboutItem) -> Unit)?) : TransitionItemAdapter<DetailsModel, AboutItem, RecyclerView.ViewHolder>(context, adapterCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.about_item, parent, false)
        val listener = onClickListener
        val longClickListener = onLongClickListener
        return ItemViewHolder(view, listener, longClickListener)
    }

    override fun createDiffer(adapter: ItemListAdapter<AboutItem, RecyclerView.ViewHolder>): SortedList<AboutItem> {
        // SortedListAdapterCallback forwards each insert, remove and change in the SortedList to
        // this adapter as notify calls, so callers change rows through the list rather than
        // notifying by hand.
        return SortedList<AboutItem>(AboutItem::class.java, object : SortedListAdapterCallback<AboutItem>(this@AboutAdapter) {
            override fun compare(o1: AboutItem, o2: AboutItem): Int {
                // Rows sort by ordinal: HELP 0, LICENSE_AGREEMENT 2, LEGAL_INFORMATION 3,
                // FOLLOW_US 4. The order in which rows are added does not affect where they
                // appear.
                return o1.type.id.compareTo(o2.type.id)
            }

            // Two rows of the same type count as one row, so adding a second HELP row replaces the
            // first instead of adding another.
            override fun areItemsTheSame(item1: AboutItem, item2: AboutItem): Boolean {
                return item1.type.id == item2.type.id
            }

            // Contents count as unchanged whenever the types match, so replacing a row with one of
            // the same type fires no change notification and does not rebind it.
            override fun areContentsTheSame(oldItem: AboutItem, newItem: AboutItem): Boolean {
                return oldItem.type.id == newItem.type.id
            }
        })
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, item: AboutItem, position: Int) {
        // onCreateViewHolder only ever creates ItemViewHolder, so this cast holds for every row.
        holder as ItemViewHolder
        holder.endImage.visibility = if (item.isEndImageVisible) View.VISIBLE else View.GONE
        holder.firstLine.text = context.getString(item.titleRes)
        // A subtitle resource of 0 means the row has no subtitle; the second line is hidden
        // instead of calling getString with 0.
        if (item.subtitleRes == 0) {
            holder.secondLine.visibility = View.GONE
        } else {
            holder.secondLine.visibility = View.VISIBLE
            holder.secondLine.text = context.getString(item.subtitleRes)
        }
    }

    /**
     * Looks up the three row views once per inflated row so that bindItem can reuse them.
     */
    class ItemViewHolder(itemView: View, clickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener) : ClickableViewHolder(itemView, clickListener, onLongClickListener) {
        val endImage: ImageView =itemView.findViewById(R.id.end_image)
        val firstLine: TextView =itemView.findViewById(R.id.first_line)
        val secondLine: TextView =itemView.findViewById(R.id.second_line)
    }
}
