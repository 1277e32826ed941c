/*
 * Shows backup slices as two-line rows in a RecyclerView, keeping them sorted in a SortedList.
 * Sorting puts the all-backups entry first and the rest by id. Each bind reads the current edit
 * mode from the EditModeProvider, so the provider must trigger a full rebind when that mode flips.
 * Row taps reach the adapter callback through the base class listeners. The side icon sends an
 * ACTION_CLICK for the bound item.
 */
package app.slices

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.backup.model2.DateFormatter
import app.pagination.DetailsModel
import app.restore.ItemClickType as ClickType
import app.restore.ClickableViewHolder
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui2.widget.FileSizeFormatter

private typealias SlicesListener = (ClickType, SlicesListItem) -> Unit

internal class SlicesAdapter(
        context: Context, private val slicesListEditor: EditModeProvider, adapterCallback: SlicesListener) :
    TransitionItemAdapter<DetailsModel, SlicesListItem, RecyclerView.ViewHolder>(context, adapterCallback) {
    override fun createDiffer(adapter: ItemListAdapter<SlicesListItem, RecyclerView.ViewHolder>): SortedList<SlicesListItem>  {
        return SortedList(SlicesListItem::class.java, object : SortedListAdapterCallback<SlicesListItem>(this) {
            // The "all backups" entry comes first, the other slices follow in descending id order.
            override fun compare(o1: SlicesListItem, o2: SlicesListItem): Int {
                return when {
                    o1.allBackups && o2.allBackups -> 0
                    o1.allBackups -> -1
                    o2.allBackups -> 1
                    else -> -(o1.id!!.compareTo(o2.id!!))
                }
            }

            // Content equality uses the same rule as identity: equal ids, or both items being the
            // all-backups entry.
            override fun areContentsTheSame(oldItem: SlicesListItem, newItem: SlicesListItem): Boolean {
                return oldItem.id == newItem.id || oldItem.allBackups && newItem.allBackups
            }

            override fun areItemsTheSame(item1: SlicesListItem, item2: SlicesListItem): Boolean {
                return item1.id == item2.id || item1.allBackups && item2.allBackups
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(inflater.inflate(R.layout.item_two_lines_with_icon, parent, false), onClickListener, onLongClickListener)
    }

    /**
     * Binds a row from the item alone plus the current edit mode, so calling notifyDataSetChanged
     * is enough to refresh every row after the mode changes.
     */
    override fun bindItem(h: RecyclerView.ViewHolder, item: SlicesListItem, i: Int) {
        val a = h as ItemViewHolder
        // A null size leaves the second line empty.
        val s = item.size?.let { FileSizeFormatter.formatSize(context, it) }
        // A slice without a date is shown with the "incomplete" caption instead of a formatted
        // date.
        val s1 = if (item.date == null) context.getString(R.string.fragment_destinations_item_incomplete) else DateFormatter.formatIsoToHuman(item.date)
        val i2 = if (item.allBackups) R.drawable.ic_folder_archive_48px else R.drawable.ic_folder_backup_48px
        // For the all-backups entry the fixed caption replaces the date text.
        a.firstLineText.text = if (item.allBackups) context.getString(R.string.fragment_slices_all_backups_item_caption) else s1
        a.secondLineText.text = s
        a.icon.setImageResource(i2)
        a.sideIcon.visibility = if (slicesListEditor.isEditMode()) View.VISIBLE else View.GONE
        // Outside edit mode, only position 0 gets the latest-backup caption. Because of the sort
        // order, that is the all-backups entry when one is present, otherwise the slice with the
        // highest id.
        a.sideText.visibility = if (!slicesListEditor.isEditMode() && i == 0) View.VISIBLE else View.GONE
    }

    internal inner class ItemViewHolder(itemView: View, onClick: View.OnClickListener, onLongClick: View.OnLongClickListener) :
            ClickableViewHolder(itemView, onClick, onLongClick) {
        val firstLineText: TextView = itemView.findViewById(R.id.item_first_line_text)
        val secondLineText: TextView = itemView.findViewById(R.id.item_second_line_text)
        val icon: ImageView = itemView.findViewById(R.id.item_icon)
        val sideText: TextView = itemView.findViewById(R.id.item_side_text)
        val sideIcon: ImageView = itemView.findViewById(R.id.item_side_icon)

        /**
         * Side text and icon are set up once per holder. Only their visibility changes in
         * bindItem.
         */
        init {
            sideText.text = context.getString(R.string.fragment_slices_latest_backup_item_caption)
            sideText.visibility = View.GONE
            sideIcon.setImageResource(R.drawable.ic_delete_24dp)
            // Resolves the item from the holder's current adapter position at click time, not at
            // bind time.
            sideIcon.setOnClickListener { dispatchClick(ClickType.ACTION_CLICK, getItem(adapterPosition)) }
        }
    }
}
