/*
 * Shows backup destinations as cards, backed by the SortedList built in createDiffer. Items are
 * ordered by backup creation time, newest first, and then by the destination comparator. Identity
 * within the list rests on the destination id. updateItems merges a new list in one batched
 * update, editing kept items and their cards in place. bindItem links each card to its item, which
 * is how the selection, clear and refresh calls reach visible cards.
 */
package app.backups.composite

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.backup.model2.DateFormatter
import app.pagination.DetailsModel
import app.restore.ClickableViewHolder
import app.restore.ItemClickType
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui2.widget.BackupCardView

class BackupDestinationAdapter(context: Context, adapterCallback: (ItemClickType, DestinationItem) -> Unit) :
    TransitionItemAdapter<DetailsModel, DestinationItem, RecyclerView.ViewHolder>(context, adapterCallback) {

    /**
     * Negating compareTo puts the larger time first: times 200 and 100 give -1, so the 200 item
     * leads. compareTo yields only -1, 0 or 1, so the negation cannot overflow. A missing
     * creationTime is parsed as an empty string.
     */
    private fun compareBackupTimes(a: DestinationItem, b: DestinationItem): Int {
        val timeA = DateFormatter.parseIsoTime(a.backupInfo?.creationTime ?: "", Long.MAX_VALUE)
        val timeB = DateFormatter.parseIsoTime(b.backupInfo?.creationTime ?: "", Long.MAX_VALUE)
        return -timeA.compareTo(timeB)
    }

    // Newest date first, then type, name and id; items without a destination sort first.
    private fun compareByDestination(a: DestinationItem, b: DestinationItem): Int {
        val hostA = a.destinationItem ?: return if (b.destinationItem == null) 0 else -1
        val hostB = b.destinationItem ?: return 1

        val timeA = DateFormatter.parseIsoTime(hostA.metadata["date"] as String? ?: "", Long.MAX_VALUE)
        val timeB = DateFormatter.parseIsoTime(hostB.metadata["date"] as String? ?: "", Long.MAX_VALUE)
        val compare = -timeA.compareTo(timeB)
        if (compare != 0) return compare
        val compare2 = hostA.type.compareTo(hostB.type)
        if (compare2 != 0) return compare2
        // A null name on the left counts as equal and falls through to the id. A null name on the
        // right is compared as an empty string.
        val compare3 = hostA.name?.compareTo(hostB.name ?: "")
            ?: 0
        if (compare3 != 0) return compare3
        return hostA.id.compareTo(hostB.id)
    }

    private fun findItemById(destinationId: String?): DestinationItem? {
        // Linear scan that returns the first match. A null id matches the first item without a
        // destination.
        for (i in 0 until itemCount) {
            val item = getItem(i)
            val id = item.destinationItem?.id
            if (id == destinationId) {
                return item
            }
        }
        return null
    }

    override fun createDiffer(adapter: ItemListAdapter<DestinationItem, RecyclerView.ViewHolder>): SortedList<DestinationItem> {
        return SortedList(DestinationItem::class.java, object : SortedListAdapterCallback<DestinationItem>(this) {
            override fun compare(o1: DestinationItem, o2: DestinationItem): Int {
                val compare1 = compareBackupTimes(o1, o2)
                if (compare1 != 0) {
                    return compare1
                }
                return compareByDestination(o1, o2)
            }

            // Contents differ whenever createdAt differs, so a replacement with a new timestamp
            // gets rebound even with the same destination.
            override fun areContentsTheSame(oldItem: DestinationItem, newItem: DestinationItem): Boolean {
                return oldItem.destinationItem?.id == newItem.destinationItem?.id &&
                        oldItem.createdAt == newItem.createdAt
            }

            // Two items without a destination count as the same item, since both ids are null.
            override fun areItemsTheSame(item1: DestinationItem, item2: DestinationItem): Boolean {
                val id1 = item1.destinationItem?.id
                val id2 = item2.destinationItem?.id
                return item1 == item2 || id1 == id2
            }
        })
    }

    override fun addItem(item: DestinationItem) {
        // indexOf searches with compare and areItemsTheSame, so an entry with the same sort
        // position and destination id is replaced in place rather than added twice.
        val i = differ.indexOf(item)
        if (i >= 0) {
            differ.updateItemAt(i, item)
        } else {
            super.addItem(item)
        }
    }

    fun setItemSelected(destinationId: String?, selected: Boolean) {
        val item = findItemById(destinationId)
        item?.setSelected(selected)
    }

    fun clearItemState(destinationId: String?) {
        val item = findItemById(destinationId)
        item?.clearState()
    }

    fun refreshAllItems() {
        for (i in 0 until itemCount) {
            val item = getItem(i)
            item.refresh()
        }
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, item: DestinationItem, i: Int) {
        // The cast holds because onCreateViewHolder only creates DestinationViewHolder. Storing
        // the card on the item lets the item's calls reach the bound view.
        val castHolder = holder as DestinationViewHolder
        castHolder.cardView.apply {
            setDestinationItem(item)
            setButtonTag(R.id.tag_click_type, ItemClickType.CHECK_CLICK)
        }
        item.cardView = castHolder.cardView
    }

    // Reuses existing items matched by destination id, removes the unmatched ones and adds the rest.
    fun updateItems(nextItems: MutableList<DestinationItem>) {
        differ.beginBatchedUpdates()
        if (differ.size() == 0) {
            setItems(nextItems)
        } else {
            // i advances only when an item is kept, because removeItemAt shifts the next item into
            // slot i. Matched entries are taken out of nextItems, which leaves the caller's list
            // holding only new items. For example, with current [A, B] and next [B2, C], A is
            // removed, B takes B2's data, and C is left to add.
            var i = 0
            while (i < differ.size()) {
                val item = differ.get(i) as DestinationItem
                val equalsIndex = nextItems.indexOfFirst { destItem ->
                    destItem.destinationItem?.id == item.destinationItem?.id
                }
                if (equalsIndex >= 0) {
                    val newItem = nextItems.removeAt(equalsIndex)
                    getItem(i).apply {
                        destinationItem = newItem.destinationItem
                        backupInfo = newItem.backupInfo
                        createdAt = newItem.createdAt
                    }.let { item ->
                        val destination = item.destinationItem
                        val cardView = item.cardView
                        // A kept card is refreshed with the destination's encryption key and
                        // forced to update; without a destination or card, any card state is
                        // reset.
                        if (destination != null && cardView != null) {
                            cardView.onEngineChanged(destination.encryptionKey, null, forceUpdate = true)
                        } else {
                            item.cardView?.resetState()
                        }
                    }
                    i++
                } else {
                    differ.removeItemAt(i)
                }
            }
            // Sort keys of the kept items may have changed, so their positions are recomputed.
            differ.replaceAll((0 until differ.size()).map { getItem(it) })

            if (nextItems.isNotEmpty()) {
                setItems(nextItems)
            }
        }
        differ.endBatchedUpdates()
    }

    override fun removeItem(item: DestinationItem) {
        val i = differ.indexOf(item)
        if (i >= 0) {
            differ.removeItemAt(i)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.backup_list_item, parent, false)
        return DestinationViewHolder(view, onClickListener, onLongClickListener)
    }

    class DestinationViewHolder(
        itemView: View,
        onClick: View.OnClickListener,
        onLongClick: View.OnLongClickListener
    ) : ClickableViewHolder(itemView, onClick, onLongClick) {

        /**
         * Registering the holder as both listeners routes card and button clicks through
         * ClickableViewHolder.
         */
        val cardView: BackupCardView = itemView.findViewById(R.id.backup_card_view)

        init {
            cardView.setOnClickListener(this)
            cardView.setOnButtonClickListener(this)
        }
    }
}
