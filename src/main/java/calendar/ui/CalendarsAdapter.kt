/*
 * Renders calendar rows for restore selection, with header rows that show a calendar name. The
 * presenter supplies two CalendarItems per calendar where a header is needed, one flagged
 * isSelected. bindItem picks which views are visible by that flag, and the SortedList from
 * createDiffer keeps each header directly above the rows sharing its name. Every view holder gets
 * the base adapter's click and long-click listeners.
 */
package calendar.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.restore.ItemClickType as ClickType
import app.restore.DownloadViewHolder
import app.restore.ItemListAdapter
import app.restore.SelectableItemAdapter
import com.ralrorel.cyberb2c.R
import app.selection.SelectableItem
import app.selection.SelectedItemsHolder

class CalendarsAdapter(
    context: Context, selectedItemsHolder: SelectedItemsHolder,
    adapterCallback: ((ClickType, CalendarItem) -> Unit)?
) : SelectableItemAdapter<CalendarItem>(context, selectedItemsHolder, adapterCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Headers and calendar rows share one layout; bindItem hides the part that does not apply.
        val view = inflater.inflate(R.layout.calendar_item, parent, false)
        return CalendarViewHolder(view, onClickListener, onLongClickListener)
    }

    override fun bindItemView(item: SelectableItem, checked: Boolean, holder: RecyclerView.ViewHolder) {
        val calendarHolder = holder as CalendarViewHolder
        bindProgressState(item, checked, calendarHolder)
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, item: CalendarItem, position: Int) {
        val calendarHolder = holder as CalendarViewHolder
        // A header shows only the caption with the calendar name; a normal row hides the caption
        // and shows its description in the name view.
        if (item.isSelected) {
            calendarHolder.caption.visibility = View.VISIBLE
            calendarHolder.caption.text = item.name
            calendarHolder.rootView!!.visibility = View.GONE
        } else {
            calendarHolder.caption.visibility = View.GONE
            calendarHolder.rootView!!.visibility = View.VISIBLE
            calendarHolder.name.text = item.description
        }
        // While selection mode is active the icon uses the unselected theme, otherwise the default
        // theme.
        val themeWrapper = if (isSelectionActive) unselectedStateTheme else defaultStateTheme
        val contextThemeWrapper =
            VectorDrawableCompat.create(context.resources, R.drawable.ic_file_calendar_48px, themeWrapper.theme)

        calendarHolder.image.setImageDrawable(contextThemeWrapper)
        super.onBindItem(holder, item, position)
    }

    override fun createDiffer(adapter: ItemListAdapter<CalendarItem, RecyclerView.ViewHolder>): SortedList<CalendarItem> {
        return SortedList(CalendarItem::class.java, object : SortedListAdapterCallback<CalendarItem>(this) {
            // isChecked counts as content, so checking a row makes the SortedList rebind it.
            override fun areContentsTheSame(
                oldItem: CalendarItem,
                newItem: CalendarItem
            ): Boolean = oldItem.key == newItem.key && oldItem.isSelected == newItem.isSelected && oldItem.isChecked == newItem.isChecked

            // isSelected is part of identity because a header and its row share the calendar's
            // key.
            override fun areItemsTheSame(item1: CalendarItem, item2: CalendarItem): Boolean {
                return item1.key == item2.key && item1.isSelected == item2.isSelected
            }

            // Sorts by name. On a tie a header compares as an empty description, so under name
            // Work the header comes before rows described Home and Office, which then sort by
            // description.
            override fun compare(left: CalendarItem, right: CalendarItem): Int {
                val nameCompare = left.name.compareTo(right.name)
                return if (nameCompare == 0) {
                    (if (left.isSelected) "" else left.description).compareTo(if (right.isSelected) "" else right.description)
                } else nameCompare

            }
        })
    }

    override fun getItemViewType(position: Int): Int {
        val item = differ.get(position)
        // Header rows get view type 3; other rows keep the base adapter's type.
        return if (item.isSelected) {
            3
        } else super.getItemViewType(position)
    }

    class CalendarViewHolder(itemView: View, onClick: View.OnClickListener, onLongClick: View.OnLongClickListener) :
            DownloadViewHolder(itemView, onClick, onLongClick) {
        val caption: TextView = itemView.findViewById(R.id.caption)
        val image: ImageView = itemView.findViewById(R.id.image)
        val name: TextView = itemView.findViewById(R.id.name)
    }

}
