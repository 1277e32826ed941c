package app.restore

import android.app.SharedElementCallback
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.pagination.DetailsModel
import com.ralrorel.cyberb2c.R

/**
 * Base class that represents an adapter that may have footer and has support for shared element transitions.
 */
abstract class TransitionItemAdapter<N : DetailsModel?, E : Any, H : RecyclerView.ViewHolder>
/**
 * Creates new instance of adapter.
 * @param context           context
 * Used for initialization
 * @param adapterCallback   adapter click callback
 * Used for handling click events
 */
    (context: Context, adapterCallback: ((ItemClickType, E) -> Unit)?) :
    app.restore.ItemListAdapter<E, H>(
        context,
        adapterCallback
    ) {
    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView.
     */
    protected var recyclerView: RecyclerView? = null
        private set
    /** Returns the footer info.
     * @return footer info
     */
    /** Sets the footer info.
     * @param footer footer info
     */
    var footer: N? = null

    /**
     * Determines if position represents received data.
     * @param adapterPos adapter position
     * @return  `true` if position represents received data, `false` otherwise.
     */
    private fun isDataPosition(adapterPos: Int): Boolean {
        return isDataType(getItemViewType(adapterPos))
    }

    /**
     * Determines specified type is data type
     * @param viewType  type to check
     * @return `true` if type is received data type, otherwise - `false`.
     */
    private fun isDataType(viewType: Int): Boolean {
        // Every view type other than TYPE_FOOTER counts as data.
        return viewType != TYPE_FOOTER
    }

    override fun getItemCount(): Int {
        // One extra row is added only while a footer is set and hasMore() is true. For example, 10
        // items with more to load gives a count of 11.
        return differ.size() + (if (footer != null && footer!!.hasMore()) 1 else 0)
    }

    override fun getItemViewType(position: Int): Int {
        // The footer is always the position right after the last item, e.g. position 10 for 10
        // items. Without a footer row, getItemCount stops before this position.
        return if (position == differ.size()) TYPE_FOOTER else TYPE_DATA
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: H, adapterPos: Int) {
        // The footer row is not bound because position differ.size() has no item to read.
        if (isDataPosition(adapterPos)) {
            super.onBindViewHolder(holder, adapterPos)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Called when item is added to the adapter.
     * @param item item
     */
    open fun onItemAdded(item: E) {}

    /**
     * Called when item is removed from the adapter.
     * @param item item
     */
    open fun onItemRemoved(item: E) {}

    /**
     * Determines if adapter has no data.
     * @return `true` is adapter state is empty, `false` - otherwise.
     */
    val isEmpty: Boolean
        get() = differ.size() == 0

    /** Reloads items.
     */
    open fun reload() {
        notifyDataSetChanged()
    }

    /**
     * Creates activity callback.
     * @param context activity context
     * Used for obtaining id of shared element
     * @return          activity callback
     */
    fun createTransitionCallback(context: Context): SharedElementCallback {
        // These must match the transition names set on the views, or the mapping below finds
        // nothing.
        val element = context.getString(R.string.transition_item)
        val background = context.getString(R.string.transition_background)
        return TransitionCallback(element, background)
    }

    /* Maps the item's shared element to the background transition name as well */
    private class TransitionCallback(private val transitionItem: String, private val transitionBackground: String) : SharedElementCallback() {
        override fun onMapSharedElements(names: List<String>, sharedElements: MutableMap<String, View>) {
            // Only when some requested names have no view is the background name mapped onto the
            // item's view, so both transitions animate the same view.
            if (sharedElements.size != names.size) {
                // Use the item view for the background element too
                val item = sharedElements[transitionItem]
                if (item != null) {
                    // If the item view is absent, nothing is added.
                    sharedElements[transitionBackground] = item
                }
            }
        }
    }

    companion object {
        /* Data item view type. */
        private const val TYPE_DATA = 0

        /* Footer view type. */
        private const val TYPE_FOOTER = 1
    }
}
