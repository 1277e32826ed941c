package app.restore

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.ralrorel.cyberb2c.R

/**
 * Base class that represents an adapter that has shared logic for item click handling.
 */
abstract class ItemListAdapter<E : Any, H : RecyclerView.ViewHolder>(
    context: Context,
    protected val adapterCallback: ((ItemClickType, E) -> Unit)?
) : ThemedRecyclerAdapter<H>(context) {
    /** Uses for item updates.
     * @return list differ
     */
    val differ: SortedList<E>

    protected val inflater: LayoutInflater = LayoutInflater.from(context)
    protected val layoutInflater: LayoutInflater get() = inflater
    /**
     * One listener instance is shared by every holder. The item is resolved from the clicked
     * view's tag_position tag, not from the holder.
     */
    protected val clickListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View) {
            this@ItemListAdapter.onItemClick(view)
        }
    }
    private val longClickListener: OnLongClickListener = object : OnLongClickListener {
        override fun onLongClick(view: View): Boolean {
            return this@ItemListAdapter.onItemLongClick(view)
        }
    }

    private fun onItemClick(view: View) {
        val type = view.getTag(R.id.tag_click_type)
        // An untagged view counts as a plain CLICK.
        val clickType = if (type != null) type as ItemClickType else ItemClickType.CLICK
        val position = view
            .getTag(R.id.tag_position) as Int
        dispatchClick(clickType, getItem(position))
    }

    private fun onItemLongClick(view: View): Boolean {
        val position = view
            .getTag(R.id.tag_position) as Int
        dispatchClick(ItemClickType.LONG_CLICK, getItem(position))
        // A long click is always reported as consumed, even when no callback is set.
        return true
    }

    /** Adds item to adapter.
     * @param item item
     */
    open fun addItem(item: E) {
        differ.add(item)
    }

    /** Sets items to adapter.
     * @param list    items
     */
    open fun setItems(list: List<E>) {
        differ.replaceAll(list)
    }

    open fun removeItem(item: E) {
        differ.remove(item)
    }

    open fun updateItem(item: E) {
        val index = differ.indexOf(item)
        if (index != SortedList.INVALID_POSITION) differ.updateItemAt(index, item)
    }

    fun clearItems() {
        differ.clear()
    }

    fun getItem(position: Int): E {
        return differ.get(position)
    }

    /** Dispatches item click.
     * @param clickType     clickType
     * @param item          item
     * @return true if item was clicked, false otherwise.
     */
    protected fun dispatchClick(clickType: ItemClickType, item: E): Boolean {
        // With no callback, the click is dropped and false is returned.
        val callback = adapterCallback
        if (callback != null) {
            callback(clickType, item)
            return true
        }
        return false
    }

    override fun onBindViewHolder(holder: H, corrected_pos_for_footer: Int) {
        // The position is also stored on itemView, so code reading tag_position from the item sees
        // the bound position.
        holder.itemView.setTag(R.id.tag_position, corrected_pos_for_footer)
        bindItem(holder, getItem(corrected_pos_for_footer), corrected_pos_for_footer)
    }

    protected abstract fun bindItem(holder: H, item: E, pos: Int)

    /** Creates new differ.
     * @param adapter   adapter
     * @return new instance of differ. SHOULD NOT BE NULL.
     */
    protected abstract fun createDiffer(adapter: ItemListAdapter<E, H>): SortedList<E>

    /**
     * @return on item click listener.
     * @see .onItemClick
     */
    protected val onClickListener: OnClickListener
        get() = clickListener

    /**
     * @return on item long click listener.
     * @see .onItemLongClick
     */
    protected val onLongClickListener: OnLongClickListener
        get() = longClickListener

    /**
     * This runs before subclass properties are initialized, so createDiffer implementations must
     * not rely on subclass state.
     */
    init {
        differ = createDiffer(this)
    }
}
