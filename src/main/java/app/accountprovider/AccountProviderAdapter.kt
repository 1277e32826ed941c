/*
 * Shows ProviderItem rows in a RecyclerView whose backing SortedList is ordered and keyed by the
 * item's ProviderType id. createDiffer supplies that list with a callback that compares, matches
 * and diffs rows by type and their shown fields, so inserts and updates animate per row. bindItem
 * fills the ViewHolder created in onCreateViewHolder, and that holder receives the click listeners
 * the base adapter routes to the constructor callback.
 */
package app.accountprovider

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.pagination.DetailsModel
import app.restore.ClickableViewHolder
import app.restore.ItemClickType
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import com.ralrorel.cyberb2c.R

class AccountProviderAdapter(
    context: Context,
    adapterCallback: (ItemClickType, ProviderItem) -> Unit
) : TransitionItemAdapter<DetailsModel, ProviderItem, RecyclerView.ViewHolder>(context,adapterCallback) {

    override fun createDiffer(adapter: ItemListAdapter<ProviderItem,
            RecyclerView.ViewHolder>): SortedList<ProviderItem> =
            SortedList(ProviderItem::class.java, object : SortedListAdapterCallback<ProviderItem>(this@AccountProviderAdapter) {

                // Sorting by the enum ordinal fixes row order regardless of insertion order: PHONE
                // (0), INTERNET (1), SUPPORT (2), LEGAL_INFORMATION (3).
                override fun compare(item1: ProviderItem, item2: ProviderItem): Int =
                        item1.type.id.compareTo(item2.type.id)

                // Contents count as equal only when the type and every displayed field match.
                override fun areContentsTheSame(oldItem: ProviderItem, newItem: ProviderItem): Boolean =
                        oldItem.type.id == newItem.type.id &&
                                oldItem.description == newItem.description &&
                                oldItem.isDescriptionVisible == newItem.isDescriptionVisible &&
                                oldItem.isVisible == newItem.isVisible &&
                                oldItem.iconRes == newItem.iconRes &&
                                oldItem.titleRes == newItem.titleRes

                // Identity is the type alone, so adding a second item of a type already in the
                // list replaces that row instead of adding a duplicate.
                override fun areItemsTheSame(item1: ProviderItem, item2: ProviderItem): Boolean = item1.type.id == item2.type.id
            })

    override fun bindItem(holder: RecyclerView.ViewHolder, item: ProviderItem, position: Int) {
        val viewHolder = holder as ViewHolder
        // The item's isVisible flag drives only the divider, not the row itself; the terms row
        // sets it true, the others keep the false default.
        viewHolder.divider.visibility = if (item.isVisible) View.VISIBLE else View.GONE
        // An iconRes of 0, the default, means no icon; the drawable is cleared explicitly because
        // a recycled holder may still show another row's icon.
        if (item.iconRes > 0)
            viewHolder.startIcon.setImageResource(item.iconRes)
        else
            viewHolder.startIcon.setImageDrawable(null)

        viewHolder.firstLine.text = context.getString(item.titleRes)
        // The second line appears only with non-empty text and the flag set; GONE also frees its
        // space. The terms row hides its URL this way although clicks still use it.
        if (!item.description.isNullOrEmpty() && item.isDescriptionVisible) {
            viewHolder.secondLine.visibility = View.VISIBLE
            viewHolder.secondLine.text = item.description
        } else {
            viewHolder.secondLine.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val view: View = inflater.inflate(R.layout.account_provider_item, parent, false)
        // Passing the base adapter's listeners is what lets row clicks reach the callback given to
        // the constructor.
        return ViewHolder(view, onClickListener, onLongClickListener)
    }

    /**
     * The four views are looked up once per holder and reused on every bind.
     */
    class ViewHolder(itemView: View, onClick: View.OnClickListener, onLongClick: View.OnLongClickListener)
        : ClickableViewHolder(itemView, onClick, onLongClick) {

        val divider: View = itemView.findViewById(R.id.divider)
        val startIcon: ImageView = itemView.findViewById(R.id.start_icon)
        val firstLine: TextView = itemView.findViewById(R.id.first_line)
        val secondLine: TextView = itemView.findViewById(R.id.second_line)
    }
}
