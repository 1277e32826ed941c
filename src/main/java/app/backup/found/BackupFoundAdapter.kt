/*
 * Shows a RecyclerView list of backup-found entries held in a SortedList ordered by resolveType,
 * which is also the only key used to tell entries apart. The base adapter calls createDiffer to
 * build that list and calls bindItem for each visible row. Each row fills two text lines and an
 * icon from resource ids, and onCreateViewHolder connects the click and long-click listeners
 * supplied by the base class.
 */
package app.backup.found

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.pagination.DetailsModel
import app.restore.ItemClickType
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import com.ralrorel.cyberb2c.R

class BackupFoundAdapter(
    context: Context,
    callback: (ItemClickType, BackupFoundListItem) -> Unit
) : TransitionItemAdapter<DetailsModel, BackupFoundListItem, RecyclerView.ViewHolder>(context, callback) {

    /**
     * Equal resolveType means the same entry with the same contents, so a changed title, info or
     * icon under an unchanged resolveType raises no change notification and the row is not
     * rebound.
     */
    override fun createDiffer(adapter: ItemListAdapter<BackupFoundListItem, RecyclerView.ViewHolder>): SortedList<BackupFoundListItem> =
        SortedList(BackupFoundListItem::class.java, object :
            SortedListAdapterCallback<BackupFoundListItem>(this) {
            override fun areContentsTheSame(oldItem: BackupFoundListItem, newItem: BackupFoundListItem): Boolean =
                oldItem.resolveType == newItem.resolveType

            override fun areItemsTheSame(item1: BackupFoundListItem, item2: BackupFoundListItem): Boolean =
                item1.resolveType == item2.resolveType

            // Entries are sorted ascending by resolveType, which is the same value that decides
            // identity above.
            override fun compare(o1: BackupFoundListItem, o2: BackupFoundListItem) =
                o1.resolveType.compareTo(o2.resolveType)
        })


    /**
     * The cast holds only because onCreateViewHolder builds this one holder type for every
     * viewType.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, item: BackupFoundListItem, position: Int) {
        (holder as BackupFoundViewHolder).apply {
            firstLine.text = context.getString(item.titleRes)
            // -1 means the item has no info text, and the second line is cleared.
            if (item.infoRes != -1) {
                secondLine.text = context.getString(item.infoRes)
            } else {
                secondLine.text = null
            }
            itemIcon.setImageResource(item.iconRes)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored, and attachToRoot is false because RecyclerView attaches the row
        // itself.
        return BackupFoundViewHolder(
            inflater.inflate(
                R.layout.backup_found_item,
                parent,
                false
            ), onClickListener, onLongClickListener
        )
    }

    class BackupFoundViewHolder(
        itemView: View,
        onClickListener: View.OnClickListener,
        onLongClickListener: View.OnLongClickListener
    ) :
        app.restore.ClickableViewHolder(
            itemView,
            onClickListener,
            onLongClickListener
        ) {
        /**
         * The views are looked up once when the holder is created, not on every bind.
         */
        val firstLine: TextView = itemView.findViewById(R.id.first_line)
        val secondLine: TextView = itemView.findViewById(R.id.second_line)
        val itemIcon: ImageView = itemView.findViewById(R.id.item_icon)

    }
}
