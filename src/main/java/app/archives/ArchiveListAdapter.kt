/*
 * Shows archive sources and backup plans in a RecyclerView, grouped by ArchiveSection, with a
 * header row leading each section. The rows live in a SortedList whose callback orders them by
 * section, then header first, then highlighted, then name, then newest. Helper methods change a
 * row in place and hand it back through updateItemAt, which rebinds it. Header and item rows share
 * one layout: bindItem switches which parts are visible, and header rows report view type 2 so
 * they recycle apart. The lookup helpers scan positions linearly and return (null, -1) when
 * nothing matches.
 */
package app.archives

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.backup.model2.DateFormatter
import app.backup.model3.BackupPlan2
import app.backup.model3.BackupPlan2.BackupType
import app.model.DeviceClass
import app.pagination.DetailsModel
import app.restore.ItemClickType as ClickType
import app.restore.ClickableViewHolder
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui2.widget.FileSizeFormatter
import java.text.Collator

class ArchiveListAdapter(context: Context, adapterCallback: (ClickType?, CompositeListItem) -> Unit) :
    TransitionItemAdapter<DetailsModel, CompositeListItem, RecyclerView.ViewHolder>(context, adapterCallback) {

    /**
     * Builds the SortedList that holds the rows; its callback both sorts them and forwards
     * inserts, moves and changes to this adapter.
     */
    override fun createDiffer(adapter: ItemListAdapter<CompositeListItem, RecyclerView.ViewHolder>): SortedList<CompositeListItem> {
        return SortedList(CompositeListItem::class.java, object : SortedListAdapterCallback<CompositeListItem>(this) {
            // PRIMARY strength ignores case and accent differences, so "archive" and "Archive" tie
            // on name and fall through to lastModified.
            private val collator = Collator.getInstance().apply { strength = Collator.PRIMARY }
            // Two rows with equal archiveId and archiveCount count as unchanged, so a new instance
            // that differs only in other fields does not rebind its row.
            override fun areContentsTheSame(oldItem: CompositeListItem, newItem: CompositeListItem): Boolean =
                    oldItem.archiveId == newItem.archiveId
                    && oldItem.archiveCount == newItem.archiveCount

            // Identity or an equal archiveId makes two rows the same entry; indexOf and
            // updateItemAt rely on this to find the existing row.
            override fun areItemsTheSame(item1: CompositeListItem, item2: CompositeListItem): Boolean {
                return item1 === item2 || item1.archiveId == item2.archiveId
            }

            // Example: within MOBILE, a header sorts before any item because true.compareTo(false)
            // is 1, negated to -1. Between two items, a highlighted one comes first in the same
            // way, then names decide, then the larger lastModified.
            override fun compare(o1: CompositeListItem, o2: CompositeListItem): Int {
                var result = o1.type.ordinal.compareTo(o2.type.ordinal)
                if (result == 0) result = -(o1.hasHeaderType()).compareTo(o2.hasHeaderType())
                if (result == 0) result = -o1.highlighted.compareTo(o2.highlighted)
                if (result == 0) result = collator.compare(o1.name, o2.name)
                if (result == 0) result = -o1.lastModified.compareTo(o2.lastModified)
                // The final tie-break uses CompositeListItem's own ordering.
                if (result == 0) result = o1.compareTo(o2)
                return result
            }
        })
    }

    /**
     * When the SortedList already holds a matching row (found by binary search on compare, then
     * areItemsTheSame), that row is updated in place; only unmatched items reach super.addItem.
     */
    override fun addItem(item: CompositeListItem) {
        val pos = differ.indexOf(item)
        if (pos >= 0) differ.updateItemAt(pos, item) else super.addItem(item)
    }

    /**
     * Header rows get view type 2 so RecyclerView recycles them apart from item rows, even though
     * onCreateViewHolder inflates the same layout for both.
     */
    override fun getItemViewType(position: Int): Int {
        return if (differ.get(position).hasHeaderType()) 2 else super.getItemViewType(position)
    }

    /**
     * Counts by scanning every position: with isHeader true it counts the section's header rows,
     * with false its item rows.
     */
    fun countItemsOfType(type: ArchiveSection, isHeader: Boolean): Int {
        return (0 until differ.size()).map(this::getItem).count { it.type == type && it.hasHeaderType() == isHeader }
    }

    fun findItemById(id: String): Pair<CompositeListItem?, Int> {
        for (i in 0 until differ.size()) {
            val item = getItem(i)
            if (item.archiveId == id) {
                return Pair(item, i)
            }
        }
        return Pair(null, -1)
    }

    /**
     * Rows sort by section and then header first, so a section's header, when present, is the
     * first row of that section.
     */
    fun findItemOfType(type: ArchiveSection, isHeader: Boolean): Pair<CompositeListItem?, Int> {
        for (i in 0 until differ.size()) {
            val item = getItem(i)
            if (item.type == type && item.hasHeaderType() == isHeader) {
                return Pair(item, i)
            }
        }
        return Pair(null, -1)
    }

    /**
     * For each section whose header has no item rows, marks the header INVISIBLE. The header stays
     * in the list and bindItem collapses its text. Passing the same instance to updateItemAt makes
     * SortedList dispatch a change, which rebinds the row.
     */
    fun hideEmptyHeaders(vararg types: ArchiveSection) {
        for (type in types) {
            val (header, headerPos) = findItemOfType(type, true)
            if (header != null && findItemOfType(type, false).first == null) {
                header.headerType = CompositeListItem.Header.INVISIBLE
                differ.updateItemAt(headerPos, header)
            }
        }
    }

    /**
     * Works like hideEmptyHeaders, but hides the header whether or not the section has items.
     */
    fun hideHeaders(vararg types: ArchiveSection) {
        for (type in types) {
            val (header, headerPos) = findItemOfType(type, true)
            if (header != null) {
                header.headerType = CompositeListItem.Header.INVISIBLE
                differ.updateItemAt(headerPos, header)
            }
        }
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, item: CompositeListItem, position: Int) {
        // Every holder comes from onCreateViewHolder, so this cast holds.
        val h = holder as ItemViewHolder
        if (item.hasHeaderType()) {
            // The list caption shows only on a header at position 0, so it appears only when the
            // first row is a header.
            h.listHeader.visibility = if (position == 0) View.VISIBLE else View.GONE
            h.itemHeader.text = context.resources.getString(item.type.headerText)
            h.itemHeader.visibility = if (item.headerType === CompositeListItem.Header.INVISIBLE) View.GONE else View.VISIBLE
            h.rootView!!.visibility = View.GONE
            h.headerSpacer.visibility = View.VISIBLE
        } else {
            h.listHeader.visibility = View.GONE
            h.firstLineText.text = item.name
            val archiveCount = item.archiveCount
            h.sideText.visibility = if (item.highlighted) View.VISIBLE else View.GONE
            h.icon.setImageResource(
                when (item.deviceType) {
                    DeviceClass.TABLET -> if (item.highlighted) R.drawable.ic_source_tablet_current_48px else R.drawable.ic_source_tablet_48px
                    // A desktop row needs at least one archive, and the first must be a
                    // BackupPlan2, or first() or the cast throws; that plan's type picks the
                    // folder icon.
                    DeviceClass.DESKTOP -> when ((item.archives.first() as BackupPlan2).planType) {
                        BackupType.SYNC -> R.drawable.ic_folder_sync_48px
                        BackupType.ARCHIVE -> R.drawable.ic_folder_archive_48px
                        BackupType.DISK_BACKUP -> R.drawable.ic_folder_disk_48px
                        BackupType.ENTIRE_PC -> R.drawable.ic_folder_pc_48px
                        BackupType.BACKUP -> R.drawable.ic_folder_backup_48px
                        BackupType.FILE -> R.drawable.ic_folder_docs_48px
                        BackupType.FILES_AND_FOLDERS -> R.drawable.ic_folder_docs_48px
                        BackupType.IMAGE -> R.drawable.ic_folder_image_48px
                        BackupType.EXCHANGE -> R.drawable.ic_folder_other_48px
                        BackupType.SQL -> R.drawable.ic_folder_other_48px
                        BackupType.SYS_STATE -> R.drawable.ic_folder_other_48px
                        BackupType.APPLICATION -> R.drawable.ic_folder_other_48px
                    }
                    else -> if(item.highlighted) R.drawable.ic_source_mobile_current_48px else R.drawable.ic_source_mobile_48px
                }
            )
            // Desktop rows show the first plan's size and relative time. A null size shows the
            // unknown-size text and a null status shows the incomplete text.
            h.secondLineText.text = if (item.deviceType === DeviceClass.DESKTOP) {
                val archive = item.archives.first() as BackupPlan2
                context.getString(
                    R.string.fragment_destinations_item_second_line,
                    archive.size?.let { FileSizeFormatter.formatSize(context, it) } ?: context.getString(R.string.fragment_destinations_item_size_unknown),
                    archive.status?.let { DateFormatter.getRelativeTime(DateFormatter.parseIsoTime(it), 1000) } ?: context.getString(R.string.fragment_destinations_item_incomplete)
                )
            } else {
                // Order matters: an unselected MOBILE row with zero archives shows the no-backup
                // text even when lastModified is 0. Only otherwise does a lastModified of 0 mean
                // incomplete.
                if (item.type == ArchiveSection.MOBILE && !item.selected && archiveCount == 0) context.resources.getString(R.string.fragment_files_item_no_backup)
                else if (item.lastModified == 0L) context.resources.getString(R.string.fragment_files_item_incomplete_backup)
                else DateFormatter.getRelativeTime(item.lastModified, 1000)
            }
            h.itemHeader.visibility = View.GONE
            h.headerSpacer.visibility = View.GONE
            h.rootView!!.visibility = View.VISIBLE
            // Rows are recycled, so the view and its transition name are reset on every bind to
            // tie each archiveId to the view now showing it.
            item.view = h.firstLineText
            ViewCompat.setTransitionName(item.view!!, item.archiveId)
        }
    }

    /**
     * Clears selected on the first highlighted row and rebinds it. Selected is not a sort key, so
     * the row keeps its position, but a MOBILE row with zero archives then shows the no-backup
     * text.
     */
    fun clearCurrentItem() {
        for (i in 0 until differ.size()) {
            val item = getItem(i)
            if (item.highlighted) {
                item.selected = false
                differ.updateItemAt(i, item)
                break
            }
        }
    }

    /**
     * For each section that has item rows but no header row, adds the row built by itemCreator; a
     * section with neither gets nothing.
     */
    fun addMissingItems(
        types: Array<ArchiveSection>,
        itemCreator: (ArchiveSection) -> CompositeListItem
    ) {
        for (type in types) {
            val (item) = findItemOfType(type, true)
            if (item == null && findItemOfType(type, false).first != null) {
                addItem(itemCreator(type))
            }
        }
    }

    // Re-binds the header row of each given section.
    fun removeItemsOfType(vararg types: ArchiveSection) {
        // No row leaves the list here, and sections without a header row are skipped.
        for (type in types) {
            val (item, headerPos) = findItemOfType(type, true)
            if (item != null) {
                differ.updateItemAt(headerPos, item)
            }
        }
    }

    /**
     * Instead of removing the item, rebinds it at its current position while the SortedList still
     * holds it; an item that is not found is ignored.
     */
    override fun onItemRemoved(item: CompositeListItem) {
        val pos = differ.indexOf(item)
        if (pos != -1) differ.updateItemAt(pos, item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // One layout serves both view types, and bindItem toggles its parts.
        val v = inflater.inflate(R.layout.item_two_lines_with_icon, parent, false)
        return ItemViewHolder(v, onClickListener, onLongClickListener)
    }

    /**
     * Looks up the row's views once so that binding does not repeat findViewById.
     */
    class ItemViewHolder(
        itemView: View,
        onClick: View.OnClickListener,
        onLongClick: View.OnLongClickListener
    ) : ClickableViewHolder(itemView, onClick, onLongClick) {
        val listHeader: TextView = itemView.findViewById(R.id.item_list_header)
        val itemHeader: TextView = itemView.findViewById(R.id.item_header)
        val headerSpacer: View = itemView.findViewById(R.id.item_header_spacer)
        val firstLineText: TextView = itemView.findViewById(R.id.item_first_line_text)
        val secondLineText: TextView = itemView.findViewById(R.id.item_second_line_text)
        val icon: ImageView = itemView.findViewById(R.id.item_icon)
        val sideText: TextView = itemView.findViewById(R.id.item_side_text)

        /**
         * The caption and side text never vary per row, so they are set once here. The icon is
         * enlarged to the largest icon size with half margins, and reassigning layoutParams makes
         * the view apply them.
         */
        init {
            listHeader.setText(R.string.fragment_files_caption)
            sideText.setText(R.string.fragment_files_item_current)
            (icon.layoutParams as ViewGroup.MarginLayoutParams).apply {
                val res = itemView.resources
                width = res.getDimensionPixelSize(R.dimen.list_item_icon_size_largest)
                height = res.getDimensionPixelSize(R.dimen.list_item_icon_size_largest)
                marginStart = res.getDimensionPixelOffset(R.dimen.items_margin_half)
                marginEnd = res.getDimensionPixelOffset(R.dimen.items_margin_half)
                icon.layoutParams = this
            }
        }
    }
}
