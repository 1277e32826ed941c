/*
 * Shows a list or grid of media items in a RecyclerView, mixing header rows with media rows, and
 * feeds the fast-scroll bar with section labels and row heights. Any item whose isReady is true
 * gets the header view type. Header rows show a caption built from the item's filterType and
 * selectedId, plus a select-all checkbox that reports to adapterCallback. Media rows show a Glide
 * thumbnail, a video badge and optional title and size lines. The fast-scroll heights come from
 * dimension resources or from the grid's width split by its span count.
 */
package app.media

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.glide.GlideHolder
import app.media.common.SortField
import app.media.common.SortOption
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui2.widget.FileSizeFormatter
import com.bumptech.glide.request.RequestOptions
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import app.database.cursor.normalizeTimestamp
import app.backup.model2.DateFormatter
import app.backup.model3.MediaKind
import app.restore.DownloadViewHolder
import app.restore.ItemClickType
import app.restore.ItemListAdapter
import app.restore.SelectableItemAdapter
import app.selection.SelectableItem
import app.selection.SelectedItemsHolder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MediaListAdapter(
    context: Context,
    selectedItemsHolder: SelectedItemsHolder,
    private val sort: SortOption,
    private val listViewType: LayoutMode,
    adapterCallback: ((ItemClickType, MediaListItem) -> Unit)?,
    private val glideHolder: GlideHolder
) : SelectableItemAdapter<MediaListItem>(context, selectedItemsHolder, adapterCallback = adapterCallback), FastScrollRecyclerView.SectionedAdapter, FastScrollRecyclerView.MeasurableAdapter<RecyclerView.ViewHolder> {

    /**
     * Used only for DATE section labels, giving the short month name and the year in the device
     * locale. It and the calendar below are made once and reused on every label call.
     */
    private val dateFormat = SimpleDateFormat("MMM yyyy", Locale.getDefault())
    private val calendar = Calendar.getInstance()

    private val headerHeight: Int by lazy {
        context.resources.getDimensionPixelSize(R.dimen.media_item_header_height)
    }

    /**
     * Used as the grid cell height, which treats grid cells as square: a 1080 px RecyclerView with
     * 3 spans gives 360. It is 0 when there is no RecyclerView, no grid layout manager or no width
     * yet. Being lazy, the first value read is kept for the adapter's lifetime. It is only read in
     * GRID mode, so the cast never sees a linear layout manager.
     */
    private val gridItemWidth: Int by lazy {
        val width = recyclerView?.width ?: 0
        val layoutManager = recyclerView?.layoutManager as GridLayoutManager?
        if (layoutManager != null) {
            val spanCount = layoutManager.spanCount
            if (width > 0) width / spanCount else 0
        } else {
            0
        }
    }

    private val linearItemHeight: Int by lazy {
        context.resources.getDimensionPixelSize(R.dimen.media_item_linear_simple_height)
    }

    /**
     * SortedListAdapterCallback passes SortedList's insert, remove, move and change events to this
     * adapter as notify calls.
     */
    override fun createDiffer(adapter: ItemListAdapter<MediaListItem, RecyclerView.ViewHolder>): SortedList<MediaListItem> {
        return SortedList(
            MediaListItem::class.java,
            object : SortedListAdapterCallback<MediaListItem>(this@MediaListAdapter) {
                override fun compare(o1: MediaListItem, o2: MediaListItem): Int {
                    return 0
                }

                // This matches areItemsTheSame, so any pair judged the same item is also judged
                // unchanged, and SortedList never sends a content-change event for it.
                override fun areContentsTheSame(oldItem: MediaListItem, newItem: MediaListItem): Boolean {
                    return (oldItem.isReady == newItem.isReady) && (oldItem.id == newItem.id)
                }

                override fun areItemsTheSame(item1: MediaListItem, item2: MediaListItem): Boolean {
                    return (item1.isReady == item2.isReady) && (item1.id == item2.id)
                }

            }
        )
    }

    /**
     * Header rows only resync their checkbox here; any holder that is not a MediaItemHolder stops
     * before bindProgressState.
     */
    override fun bindItemView(item: SelectableItem, selected: Boolean, holder: RecyclerView.ViewHolder) {
        if (holder is MediaItemHeaderHolder && item is MediaListItem) {
            // Putting in a no-op listener before setting isChecked keeps the set from firing
            // adapterCallback as if the user had tapped the box.
            holder.sectionSelectAll.setOnCheckedChangeListener { button, isChecked -> }
            holder.sectionSelectAll.isChecked = item.isSelectionMode
            holder.sectionSelectAll.setOnCheckedChangeListener { button, isChecked ->
                adapterCallback?.invoke(ItemClickType.CHECK_CLICK, item)
            }
        }

        if (holder !is MediaItemHolder) {
            return
        }
        bindProgressState(item, selected, holder)
    }

    /**
     * Header views get no click or long-click listeners; only media views receive the adapter's
     * handlers.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Create a new view, which defines the UI of the list item
        return if (viewType != TYPE_HEADER_DATE) {
            val viewId = when (listViewType) {
                LayoutMode.GRID -> R.layout.media_item_square_simple
                LayoutMode.LINEAR -> R.layout.media_item_linear_simple
            }
            val view = inflater.inflate(viewId, parent, false)
            val holder = MediaItemHolder(view, onClickListener, onLongClickListener)
            holder
        } else {
            val view = inflater.inflate(R.layout.media_item_square_header, parent, false)
            val holder = MediaItemHeaderHolder(view)
            holder
        }

    }

    /**
     * The item's isReady flag alone decides header versus media type, so a header item must have
     * it set to true.
     */
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).isReady)      // Случай если заголовок
            TYPE_HEADER_DATE
        else                                   // Случай если обычный элемент
            super.getItemViewType(position)
    }

    override fun bindItem(h: RecyclerView.ViewHolder, item: MediaListItem, position: Int) {
        if (h is MediaItemHeaderHolder) {
            h.caption.text = when (item.filterType?.field) {
                SortField.SIZE -> {
                    // Long.MAX_VALUE marks the open-ended top bucket, which is labelled as over
                    // the last threshold. Any other selectedId is read as a byte limit and
                    // labelled as under that size. Both branches throw if selectedId is null.
                    if (item.selectedId == Long.MAX_VALUE)
                        context.getString(R.string.media_sort_by_size_over_size_header_title, FileSizeFormatter.formatSize(context, SortComparators.getSizeThresholds().last()))
                    else
                        context.getString(R.string.media_sort_by_size_under_size_header_title, FileSizeFormatter.formatSize(context, item.selectedId!!))
                }
                SortField.DATE -> {
                    // 86400000 ms is one day
                    DateFormatter.getRelativeTime(item.selectedId!!, 86400000L)
                }
                else -> ""
            }
            // Same listener swap as in bindItemView, so rebinding a header does not report a check
            // click.
            h.sectionSelectAll.setOnCheckedChangeListener { button, isChecked -> }
            h.sectionSelectAll.isChecked = item.isSelectionMode
            h.sectionSelectAll.setOnCheckedChangeListener { button, isChecked ->
                adapterCallback?.invoke(ItemClickType.CHECK_CLICK, item)
            }
            // Returning here keeps header items away from the media binding and from
            // super.onBindItem.
            return
        }
        // Every non-header holder comes from onCreateViewHolder as a MediaItemHolder, so this cast
        // holds.
        val mediaHolder = h as MediaItemHolder
        // Clearing the image first stops a recycled view from showing the previous item's picture
        // while Glide loads, or when uri is null.
        mediaHolder.image.setImageBitmap(null)

        if (item.uri != null) {
            glideHolder
                .glide
                .load(item.uri.toString())
                .thumbnail(0.1f)
                .apply(
                    RequestOptions()
                        .centerCrop()
                        .error(R.drawable.ic_attention_outline_24px)
                )
                .into(mediaHolder.image)
        }
        // While selection is active, every media thumbnail is dimmed, not only the selected ones.
        if (isSelectionActive) {
            mediaHolder.image.alpha = 0.6f
        } else {
            mediaHolder.image.alpha = 1f
        }

        if (item.kind == MediaKind.VIDEOS) mediaHolder.imVideo.visibility = View.VISIBLE
        else mediaHolder.imVideo.visibility = View.GONE

        // These lines are nullable because a layout may leave them out; in that case they are
        // skipped.
        mediaHolder.firstLine?.text = item.title
        mediaHolder.secondLine?.text = FileSizeFormatter.formatSize(context, item.size)

        super.onBindItem(h, item, position)
    }

    /**
     * The fast-scroll bar adds up these heights to measure the list. Headers use their dimension
     * resource. Grid cells use the computed width, and linear rows use their own dimension.
     */
    override fun getViewTypeHeight(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder?,
        viewType: Int
    ): Int {
        val cellHeight = if (viewType == TYPE_HEADER_DATE) headerHeight else when (listViewType) {
            LayoutMode.GRID -> gridItemWidth
            LayoutMode.LINEAR -> linearItemHeight
        }
        // Только гриды имеют спанцайз
        return if (viewHolder != null && recyclerView.layoutManager is GridLayoutManager) {
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            val position = viewHolder.adapterPosition
            // The value is the item's column index, not a span size. Only the item in column 0
            // reports the cell height, so each grid row is counted once. With 3 columns, positions
            // 0, 1 and 2 give 360, 0 and 0.
            val spanSize = layoutManager.spanSizeLookup.getSpanIndex(position, layoutManager.spanCount)
            if (spanSize == 0) {
                cellHeight
            } else {
                0
            }
        } else {
            cellHeight
        }
    }

    override fun getSectionName(position: Int) = formatHeaderText(position)

    /**
     * The when is exhaustive over SortField, so a new field will not compile until it gets a
     * branch here. NAME sorting shows no popup text. SIZE shows the item's sortKey as a file size.
     */
    private fun formatHeaderText(position: Int): String {
        val item = getItem(position)
        return when (sort.field) {
            SortField.SIZE -> FileSizeFormatter.formatSize(context, item.sortKey)
            SortField.NAME -> ""
            SortField.DATE ->
                dateFormat.format(normalizeTimestamp(calendar, item.date).time)
        }
    }

    /**
     * The checkbox lets the user select or clear the whole section through adapterCallback.
     */
    class MediaItemHeaderHolder(itemView: View) : DownloadViewHolder(itemView, null, null) {
        val caption: TextView = itemView.findViewById(R.id.caption)
        val sectionSelectAll: CheckBox = itemView.findViewById<CheckBox>(R.id.section_select_all)
    }

    class MediaItemHolder(itemView: View, onClick: View.OnClickListener, onLongClick: View.OnLongClickListener) : DownloadViewHolder(itemView, onClick, onLongClick) {
        /**
         * image and imVideo must exist in both media layouts. Since they are non-null fields, a
         * missing view fails when the holder is built.
         */
        val image: ImageView = itemView.findViewById(R.id.image)
        val imVideo: ImageView = itemView.findViewById(R.id.im_video)
        val firstLine: TextView? = itemView.findViewById(R.id.first_line)
        val secondLine: TextView? = itemView.findViewById(R.id.second_line)

    }

    companion object {
        /**
         * The same constant chooses the header layout, the header binding path and the header
         * height, so these three must stay in step.
         */
        private const val TYPE_HEADER_DATE = 2

    }

}
