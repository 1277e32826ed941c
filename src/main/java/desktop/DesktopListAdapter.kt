/*
 * Binds DesktopListItem rows for a RecyclerView backed by a SortedList ordered by kind and then by
 * name. Regular files get a round text avatar drawn from their shortName, and other kinds get a
 * fixed icon. Avatar colours and sizes are read once from the theme in init. Built bitmaps are
 * cached by their text, so later binds reuse them. Selection state comes from the
 * SelectedItemsHolder passed to the base adapter.
 */
package desktop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.backup.model3.FileNode
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui2.widget.FileSizeFormatter
import app.backups.flow.fileTypes
import app.ui.toBitmap
import com.amulyakhare.textdrawable.TextDrawable
import app.restore.ItemClickType as ClickType
import app.restore.DownloadViewHolder
import app.restore.ItemListAdapter
import app.restore.SelectableItemAdapter
import app.selection.SelectableItem
import app.selection.SelectedItemsHolder
import app.backup.model2.DateFormatter
import java.text.Collator

internal class DesktopListAdapter(
    context: Context,
    selectedItemsHolder: SelectedItemsHolder,
    adapterCallback: (ClickType, DesktopListItem) -> Unit
) : SelectableItemAdapter<DesktopListItem>(
    context,
    selectedItemsHolder,
    adapterCallback,
) {
    /**
     * Pixel size used when rendering each avatar drawable to a bitmap.
     */
    private val iconSize =
        context.resources
            .getDimensionPixelSize(R.dimen.list_item_icon_size_x2)

    private val textColor: Int
    private val backgroundColor: Int
    private val textSize: Int

    /**
     * Keyed by shortName, so every file with the same short text shares one bitmap. Nothing
     * removes entries, so the cache lives as long as the adapter.
     */
    private val avatarCache = HashMap<String, Bitmap>()

    init {
        val styledAttributes = context.theme
            .obtainStyledAttributes(
                R.styleable.TextedAvatar
            )
        // The text colour is read from index 1 of the TextedAvatar attributes and the background
        // from index 0; each falls back to transparent when the theme does not set it.
        textColor = styledAttributes
            .getColor(1, Color.TRANSPARENT)
        backgroundColor = styledAttributes
            .getColor(0, Color.TRANSPARENT)
        textSize = context.resources
            .getDimensionPixelSize(R.dimen.file_list_icon_text_size)
        // The TypedArray must be recycled once all values have been read, and it must not be
        // touched afterwards.
        styledAttributes.recycle()
    }

    /**
     * SortedListAdapterCallback forwards SortedList inserts, removals and moves to this adapter as
     * change notifications.
     */
    override fun createDiffer(adapter: ItemListAdapter<DesktopListItem, RecyclerView.ViewHolder>): SortedList<DesktopListItem> =
        SortedList(DesktopListItem::class.java, object : SortedListAdapterCallback<DesktopListItem>(this) {
            // PRIMARY strength ignores case and accent differences, so "Report" and "report"
            // compare as equal.
            private val collator = Collator.getInstance().apply { strength = Collator.PRIMARY }

            override fun areItemsTheSame(item1: DesktopListItem, item2: DesktopListItem) =
                item1.id == item2.id && item1.name == item2.name

            // Uses the same test as areItemsTheSame, so an item whose id and name match counts as
            // unchanged and its row is not rebound.
            override fun areContentsTheSame(oldItem: DesktopListItem, newItem: DesktopListItem) =
                oldItem.id == newItem.id && oldItem.name == newItem.name

            // Enum compareTo follows declaration order; negating it puts later-declared kinds
            // first. Names are compared only when both kinds are equal.
            override fun compare(o1: DesktopListItem, o2: DesktopListItem) =
                // descending by type, then alphabetically by name
                (-o1.type.compareTo(o2.type)).let { result ->
                    if (result == 0) collator.compare(o1.name, o2.name) else result
                }
        })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ItemViewHolder(
            inflater.inflate(R.layout.desktop_item, parent, false),
            onClickListener, onLongClickListener
        )

    /**
     * The cast holds because onCreateViewHolder only ever creates ItemViewHolder.
     */
    override fun bindItemView(item: SelectableItem, isItemSelected: Boolean, holder: RecyclerView.ViewHolder) {
        bindProgressState(item, isItemSelected, holder as ItemViewHolder)
    }

    override fun bindItem(h: RecyclerView.ViewHolder, item: DesktopListItem, i: Int) {
        val holder = h as ItemViewHolder
        holder.firstLine.text = item.name
        val size = FileSizeFormatter.formatSize(context, item.desktopObject.getSize())
        // A timestamp of zero or below gives a null date, which the branches below treat as having
        // no date.
        val strDate = item.timestamp
            .takeIf { it > 0 }
            ?.let { DateFormatter.getRelativeTime(it, 1000L).toString() }
        when (item.type) {
            FileNode.FileKind.REGULAR -> {
                // Visibility is set explicitly because a recycled holder may still have the line
                // hidden from a previous row.
                holder.secondLine.setVisibility(View.VISIBLE)
                holder.secondLine.text =
                    context.getString(
                        R.string.formatted_file_second_info,
                        size,
                        strDate
                    )
            }
            else -> {
                holder.secondLine.text = strDate
                // Hides the line when there is no date and shows it when there is one.
                holder.secondLine.setVisibility(if (strDate == null) View.GONE else View.VISIBLE)
            }
        }
        // Only kinds listed in fileTypes react to clicks.
        holder.setClickEnabled(item.type in fileTypes)

        // Stays null for REGULAR, so the avatar set in that branch is not replaced by the resource
        // icon applied at the end.
        @DrawableRes var iconResId: Int? = null
        when (item.type) {
            FileNode.FileKind.REGULAR -> {
                val shortName = item.shortName
                // An avatar is built only on the first bind of each shortName and taken from the
                // cache after that.
                if (avatarCache[shortName] == null) {
                    avatarCache[shortName] = TextDrawable.builder()
                        .beginConfig()
                        .textColor(textColor)
                        .fontSize(textSize)
                        .bold()
                        .endConfig()
                        .buildRound(shortName, backgroundColor)
                        .let { it.toBitmap(iconSize) }
                }
                holder.image.setImageBitmap(avatarCache[shortName])
                // the avatar is dimmed while selection mode is active
                holder.image.imageAlpha =
                    if (isSelectionActive) 153 else 255
            }
            FileNode.FileKind.DIRECTORY -> iconResId = R.drawable.ic_folder_48px
            FileNode.FileKind.DRIVE -> iconResId = R.drawable.ic_folder_disk_48px
            FileNode.FileKind.VERSION,
            FileNode.FileKind.MOUNT_POINT -> iconResId = R.drawable.ic_folder_other_48px
            FileNode.FileKind.UNKNOWN -> iconResId = R.drawable.ic_file_unknown_48px
        }
        iconResId?.let {
            holder.image.setImageResource(it)
            // Full opacity is restored because a recycled holder may still carry the dimmed alpha
            // of a regular file.
            holder.image.imageAlpha = 255
        }
        // Base binding runs last, after this row's text, icon and click state are set.
        super.onBindItem(h, item, i)
    }

    /**
     * Adds the icon and two text lines to the click handling inherited from DownloadViewHolder.
     */
    class ItemViewHolder(
        itemView: View,
        onClickListener: View.OnClickListener,
        onLongClickListener: View.OnLongClickListener
    ) : DownloadViewHolder(itemView, onClickListener, onLongClickListener) {
        val image: ImageView = itemView.findViewById(R.id.image)
        val firstLine: TextView = itemView.findViewById(R.id.first_line)
        val secondLine: TextView = itemView.findViewById(R.id.second_line)
    }
}
