/*
 * Shows backup destinations in a RecyclerView, grouped by link state, with one fake item per group
 * acting as that group's header. Items live in a SortedList that orders them by link state, then
 * destination type, then the hash of the id. getItemViewType and onCreateViewHolder choose a
 * layout per item, and bindItem fills in either the header title or the destination row. When
 * items leave the list, callers can prune headers with removeOrphanHeader and
 * removeHeaderIfParentEmpty, which scan the sorted list in order.
 */
package com.ralrorel.mobile.ui2.backups.choose

import android.content.Context
import android.content.res.ColorStateList
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import app.util.ViewUtils
import com.ralrorel.cyberb2c.R

class DestinationAdapter(
    context: Context,
    adapterCallback: (ItemClickType, ChooseDestinationItem) -> Unit
) : TransitionItemAdapter<DetailsModel?, ChooseDestinationItem, RecyclerView.ViewHolder>(
    context,
    adapterCallback
) {

    /**
     * Built on first use, so the theme color is looked up only once and the same ColorStateList is
     * shared by every disabled row.
     */
    private val disabledTintList by lazy {
        ColorStateList.valueOf(ViewUtils.getThemeColor(context, R.attr.iconDisabledTintColor))
    }

    override fun createDiffer(adapter: ItemListAdapter<ChooseDestinationItem, RecyclerView.ViewHolder>): SortedList<ChooseDestinationItem> {
        return SortedList(
            ChooseDestinationItem::class.java,
            object : SortedListAdapterCallback<ChooseDestinationItem>(this@DestinationAdapter) {

                override fun areContentsTheSame(oldItem: ChooseDestinationItem, newItem: ChooseDestinationItem): Boolean {
                    // Checks the same three keys as areItemsTheSame, so a change to any other
                    // field, such as info or deviceName, is not reported as a content change.
                    return oldItem.id == newItem.id
                            && oldItem.type == newItem.type
                            && oldItem.linkState == newItem.linkState
                }

                // Identity is the triple id, type and linkState, so the same id under a different
                // link state counts as a separate item.
                override fun areItemsTheSame(item1: ChooseDestinationItem, item2: ChooseDestinationItem): Boolean {
                    return item1.id == item2.id
                            && item1.type == item2.type
                            && item1.linkState == item2.linkState
                }

                override fun compare(o1: ChooseDestinationItem, o2: ChooseDestinationItem): Int {
                    // Enum compareTo follows declaration order, so each group's items sit together
                    // in that order.
                    var compareResult = o1.linkState.compareTo(o2.linkState)
                    // If either type is null, only the link state decides, and such an item ties
                    // with every item in its group.
                    if (compareResult == 0 && o1.type != null && o2.type != null) {
                        compareResult = o1.type!!.compareTo(o2.type!!)
                        // Items of the same group and type are ordered by their ids' hash codes; any
                        // remaining tie is resolved by areItemsTheSame
                        if (compareResult == 0) {
                            // This orders by hash value, not by the id's natural order, so two ids
                            // with equal hashes still compare as 0.
                            compareResult = o1.id.hashCode().compareTo(o2.id.hashCode())
                        }
                    }
                    return compareResult
                }
            })
    }

    // 3 is the group header view type, 6 the big item view type
    override fun getItemViewType(position: Int): Int {
        // The size check keeps positions past the sorted list on the base adapter's view types.
        // The header test comes first, so a fake item that is also checked still renders as a
        // header.
        if (position < differ.size() && differ.get(position).isFake) {
            return 3
        }
        if (position < differ.size() && differ.get(position).isChecked) {
            return 6
        }
        return super.getItemViewType(position)
    }

    override fun bindItem(viewHolder: RecyclerView.ViewHolder, item: ChooseDestinationItem, position: Int) {
        // The cast holds because onCreateViewHolder only creates DestinationViewHolder instances.
        val holder = viewHolder as DestinationViewHolder
        if (item.isFake) {
            holder.itemHeader.text = when (item.linkState) {
                ChooseDestinationItem.LinkState.LINKED -> context.getString(R.string.fragment_choose_destination_group_linked_title)
                ChooseDestinationItem.LinkState.NEW -> context.getString(R.string.fragment_choose_destination_group_new_title)
                ChooseDestinationItem.LinkState.CLOUD -> context.getString(R.string.fragment_choose_destination_group_cloud_title)
                ChooseDestinationItem.LinkState.LOCAL -> context.getString(R.string.fragment_choose_destination_group_local_title)
            }
            holder.itemHeader.visibility = View.VISIBLE
            // Hiding the row leaves only the header text visible, and the !! throws if the holder
            // has no root view.
            holder.rootView!!.visibility = View.GONE
        } else {
            holder.itemHeader.visibility = View.GONE
            holder.rootView!!.visibility = View.VISIBLE

            holder.secondLine.text = item.info
            // Literal info text wins. Otherwise infoResId is used, and 0 there means there is no
            // second line.
            if (TextUtils.isEmpty(item.info)) {
                if (item.infoResId == 0) {
                    holder.secondLine.visibility = View.GONE
                } else {
                    holder.secondLine.text = context.getString(item.infoResId)
                    holder.secondLine.visibility = View.VISIBLE
                }
            } else {
                holder.secondLine.visibility = View.VISIBLE
            }

            when (item.type) {
                DestinationType.CLOUD -> {
                    // A null deviceName falls back to the generic name for the type. Any other
                    // type leaves the first line and icon as they were, which on a recycled holder
                    // are the previous item's values.
                    holder.firstLine.text = item.deviceName ?: context.getString(R.string.destination_type_cloud_name)
                    holder.serverIcon.setImageResource(R.drawable.ic_cloud_24px)
                }
                DestinationType.LOCAL -> {
                    holder.firstLine.text = item.deviceName ?: context.getString(R.string.destination_type_local_pc_name)
                    holder.serverIcon.setImageResource(R.drawable.ic_pc_24px)
                }
                else -> {}
            }

            // third_line exists in only some layouts, since findViewById returns null when the
            // view is absent.
            holder.thirdLine?.let { thirdLine ->
                thirdLine.text = if (item.thirdTextRes > 0) Html.fromHtml(context.getString(item.thirdTextRes)) else null
                // Lets links in the HTML text respond to taps.
                thirdLine.movementMethod = LinkMovementMethod.getInstance()
                val text = thirdLine.text
                // An item with thirdTextRes of 0 gets null text, which hides the line.
                thirdLine.visibility = if (text == null || text.isEmpty()) View.GONE else View.VISIBLE
            }

            // The sign-out button appears only for selectable items whose action is not enabled.
            // Its tags carry the position and CHECK_CLICK so the shared onClickListener can tell
            // which row was tapped and what kind of click it was.
            if (item.isSelectable && !item.isActionEnabled) {
                holder.rightButton.visibility = View.VISIBLE
                holder.rightButton.text = context.getString(R.string.fragment_choose_destination_destination_signout_button_caption)
                holder.rightButton.setTag(R.id.tag_position, position)
                holder.rightButton.setTag(R.id.tag_click_type, ItemClickType.CHECK_CLICK)
                holder.rightButton.setOnClickListener(onClickListener)
            } else {
                holder.rightButton.visibility = View.GONE
            }

            // The enabled state is the inverse of isActionEnabled. Resetting the tint to null
            // restores the icon's own colors when a holder is reused for an enabled row.
            holder.rootView?.isEnabled = !item.isActionEnabled
            holder.firstLine.isEnabled = !item.isActionEnabled
            holder.secondLine.isEnabled = !item.isActionEnabled
            holder.serverIcon.imageTintList = if (item.isActionEnabled) disabledTintList else null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Checked items (view type 6) get the big layout, and every other type, headers included,
        // uses the regular layout that also holds the header view.
        return if (viewType == 6) {
            DestinationViewHolder(inflater.inflate(R.layout.destination_item_big, parent, false), onClickListener, onLongClickListener)
        } else {
            DestinationViewHolder(inflater.inflate(R.layout.destination_item, parent, false), onClickListener, onLongClickListener)
        }
    }

    /**
     * A linear scan matching the same keys as areItemsTheSame that returns -1 when nothing
     * matches.
     */
    private fun findPosition(item: ChooseDestinationItem): Int {
        (0 until differ.size()).forEach { position ->
            val scanItem = differ.get(position)
            if (scanItem.id == item.id
                && scanItem.type == item.type
                && scanItem.linkState == item.linkState
            ) {
                return position
            }
        }
        return -1
    }

    /**
     * Returns the first item in the group whose isFake equals isHeader: the header when isHeader
     * is true, otherwise any real item.
     */
    private fun findGroupHeader(
        groupType: ChooseDestinationItem.LinkState,
        isHeader: Boolean
    ): ChooseDestinationItem? {
        (0 until differ.size()).forEach { position ->
            val scanItem = getItem(position)
            if (scanItem.linkState == groupType && scanItem.isFake == isHeader) {
                return scanItem
            }
        }
        return null
    }

    /**
     * For example, after the last LINKED destination is removed, the LINKED header is found but no
     * real item is, so the header is removed.
     */
    fun removeOrphanHeader(groupType: ChooseDestinationItem.LinkState) {
        val header = findGroupHeader(groupType, true)
        val itemCollection = findGroupHeader(groupType, false)
        if (header != null && itemCollection == null) {
            // The header was just found in the same list with the same keys, so findPosition
            // locates it rather than returning -1.
            differ.removeItemAt(findPosition(header))
        }
    }

    /**
     * Removes the groupType header only when parentGroupType has no header in the list.
     */
    fun removeHeaderIfParentEmpty(
        groupType: ChooseDestinationItem.LinkState,
        parentGroupType: ChooseDestinationItem.LinkState
    ) {
        if (findGroupHeader(parentGroupType, true) == null) {
            val removeHeader = findGroupHeader(groupType, true)
            if (removeHeader != null) {
                differ.removeItemAt(findPosition(removeHeader))
            }
        }
    }

    class DestinationViewHolder(
        itemView: View,
        onClickListener: View.OnClickListener,
        onLongClickListener: View.OnLongClickListener
    ) : ClickableViewHolder(itemView, onClickListener, onLongClickListener) {

        val firstLine: TextView = itemView.findViewById(R.id.first_line)
        val secondLine: TextView = itemView.findViewById(R.id.second_line)
        val thirdLine: TextView? = itemView.findViewById(R.id.third_line)
        val serverIcon: ImageView = itemView.findViewById(R.id.server_icon)
        val rightButton: Button = itemView.findViewById(R.id.right_button)
        val itemHeader: TextView = itemView.findViewById(R.id.item_header)

        init {
            // Lets the second line wrap to at most two lines instead of being cut to one.
            secondLine.isSingleLine = false
            secondLine.maxLines = 2
        }
    }
}
