/*
 * Shows destinations in a RecyclerView, keeping them in a SortedList ordered by their date string
 * and binding each to a row with a title, a linked-date line and a type icon. The constructor
 * callback is handed to the base adapter, and the listeners given to each row come from it as
 * well. This class only builds the sorted store, inflates rows and fills them from a
 * DestinationItem.
 */
package zenvodor

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.di.DestinationType
import app.pagination.DetailsModel
import app.restore.ClickableViewHolder
import app.restore.ItemClickType
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import com.ralrorel.cyberb2c.R

internal class LinkedDestinationsAdapter(
    context: Context,
    adapterCallback: (ItemClickType, DestinationItem) -> Unit
) :
    TransitionItemAdapter<DetailsModel, DestinationItem, RecyclerView.ViewHolder>(
        context,
        adapterCallback
    ) {

    /**
     * Both identity and contents are judged by id alone, so a second item with the same id but a
     * new name or date counts as unchanged.
     */
    override fun createDiffer(adapter: ItemListAdapter<DestinationItem, RecyclerView.ViewHolder>) =
        SortedList<DestinationItem>(DestinationItem::class.java,
            object : SortedListAdapterCallback<DestinationItem>(this) {
                override fun areContentsTheSame(oldItem: DestinationItem, newItem: DestinationItem) =
                    oldItem.id == newItem.id

                override fun areItemsTheSame(
                    item1: DestinationItem,
                    item2: DestinationItem
                ) = item1.id == item2.id

                // Items are ordered by their formatted date
                override fun compare(o1: DestinationItem, o2: DestinationItem) =
                    o1.date.compareTo(o2.date)

            })

    /**
     * The cast holds because onCreateViewHolder creates only DestinationViewHolder. The second
     * line always shows the date inside the linked-text string.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, item: DestinationItem, position: Int) {
        val h = holder as DestinationViewHolder
        h.secondLine.text =
            context.getString(R.string.linked_destinations_linked_text, item.date)

        // Only CLOUD and LOCAL set the title and icon; other types leave both as they were.
        when(item.type) {
            DestinationType.CLOUD -> {
                // A null name falls back to the type label, so an unnamed cloud destination shows
                // the generic cloud name.
                h.firstLine.text = item.name ?: context.getString(R.string.destination_type_cloud_name)
                h.serverIcon.setImageResource(R.drawable.ic_cloud_24px)
            }
            DestinationType.LOCAL -> {
                h.firstLine.text = item.name ?: context.getString(R.string.destination_type_local_pc_name)
                h.serverIcon.setImageResource(R.drawable.ic_pc_24px)
            }
            else -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view =  inflater.inflate(R.layout.destination_item, parent, false)
        return DestinationViewHolder(view, onClickListener, onLongClickListener)
    }

    /**
     * Looks up the three row views once at creation, so binding does not search the layout each
     * time.
     */
    class DestinationViewHolder(
        itemView: View,
        onClick: View.OnClickListener,
        onLongClick: View.OnLongClickListener
    ) : ClickableViewHolder(itemView, onClick, onLongClick) {
        val firstLine: TextView = itemView.findViewById(R.id.first_line)
        val secondLine: TextView = itemView.findViewById(R.id.second_line)
        val serverIcon: ImageView = itemView.findViewById(R.id.server_icon)
    }
}
