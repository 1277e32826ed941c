/*
 * Feeds a popup list built from groups of ModeItem entries, where a null entry stands for a
 * divider between groups. addGroup appends items and maps each one to its SelectionGroup. getView
 * binds the text and bolds the group's selected item, and a click selects through the group, then
 * calls notifyDataSetChanged so rows rebind. measureMaxWidth lays out every row to size the popup.
 */
package settings.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrorel.cyberb2c.R
import kotlin.math.max

/**
 * An adapter for popup menu with following features:
 *  - Group of items that work as Radio Button
 *  - Divider between items group
 *  - First and last items of a group have extra space above and below
 * */
class PopupMenuAdapter(private val context: Context) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Keyed by ModeItem identity, since ModeItem has no equals; the same instance added to a later
     * group is remapped to that group.
     */
    private val groupByItem = HashMap<ModeItem<*>, SelectionGroup<*>>()
    private val entries: MutableList<ModeItem<*>?> = ArrayList()
    /**
     * Resolves the theme's listDivider attribute to a drawable once, and every divider row uses
     * this value.
     */
    private val divider: Drawable? = TypedValue().let {
        context.theme.resolveAttribute(android.R.attr.listDivider, it, true)
        context.getDrawable(it.resourceId)
    }

    private fun onItemClick(group: SelectionGroup<*>, item: ModeItem<*>, adapter: PopupMenuAdapter, view: View?) {
        group.select(item)
        adapter.notifyDataSetChanged()
    }

    fun <T> addGroup(currentMode: T, itemGroup: List<ModeItem<T>>, listener: (T) -> Unit) {
        val group = SelectionGroup(currentMode, itemGroup.toList(), listener)
        itemGroup.forEach { groupByItem[it] = group }
        // A null separator goes only between groups, so groups of 2 and 3 items give 6 entries
        // with null at index 2.
        if (entries.isNotEmpty()) entries.add(null)
        entries.addAll(itemGroup)
    }

    override fun getItem(position: Int): ModeItem<*>? = entries[position]

    override fun getViewTypeCount(): Int = 2

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Type 1 marks a divider row and 0 an item row, matching the two types from getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int = if (getItem(position) == null) 1 else 0

    fun measureMaxWidth(): Int {
        val parent = FrameLayout(context)
        // Unspecified specs let each row take its natural width.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        var maxWidth = 0
        var oldViewType = 0
        var convertView: View? = null
        val count = count
        for (i in 0 until count) {
            val viewType = getItemViewType(i)
            // A convert view is reused only between consecutive rows of the same type, so a
            // divider View is never handed to item binding; entries [a, b, null, c] reuse a view
            // only at b.
            if (viewType != oldViewType) {
                convertView = null
                oldViewType = viewType
            }
            convertView = getView(i, convertView, parent)
            convertView!!.measure(widthSpec, heightSpec)
            maxWidth = max(maxWidth, convertView.measuredWidth)
        }

        return maxWidth + context.resources.getDimensionPixelSize(R.dimen.text_popup_padding)
    }

    override fun getCount(): Int = entries.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        var view = convertView
        if (item == null) {
            if (view == null) {
                view = View(context)
                view.background = divider
                view.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, view.context.resources.getDimensionPixelSize(R.dimen.divider_height)
                )
            }
        } else {
            if (view == null) {
                view = inflater.inflate(R.layout.popup_iem, parent, false)
            }
            val textView = view!!.findViewById<TextView>(android.R.id.text1)
            // getValue cannot miss here, since addGroup maps every non-null entry.
            val group: SelectionGroup<*> = groupByItem.getValue(item)

            textView.text = textView.context.getText(item.getTextResId())
            textView.setTypeface(null, if (group.getSelected() === item) Typeface.BOLD else Typeface.NORMAL)
            // The listener is set again on each bind, so a recycled view selects the item it
            // currently shows.
            textView.setOnClickListener { onItemClick(group, item, this, it) }
            // The top space stays visible only for the first row or a row right after a divider;
            // the bottom space likewise only for the last row or a row right before one.
            val needTopSpace = position != 0 && getItemViewType(position - 1) != 1
            view.findViewById<View>(R.id.popup_item_top_space).visibility = if (needTopSpace) GONE else VISIBLE
            val needBottomSpace = position != count - 1 && getItemViewType(position + 1) != 1
            view.findViewById<View>(R.id.popup_item_bottom_space).visibility = if (needBottomSpace) GONE else VISIBLE
        }
        return view!!
    }
}
