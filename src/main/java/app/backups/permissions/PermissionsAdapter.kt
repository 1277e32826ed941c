/*
 * Shows PermissionsItem entries in a RecyclerView, either as grid tiles or as linear rows with a
 * switch, with the layout fixed for every row by listType. Items sit in a SortedList ordered by
 * resourceKind.id, and updatePermission swaps in a fresh item so the list callback rebinds that
 * row. bindItem picks the tile look (grayscale filter, check icon, attention caption) or the row's
 * name color and switch state. ignoreCheckChanges is shared by bindItem and
 * onPermissionCheckedChanged so that only user toggles reach onClickListener. Grid tiles raise
 * their images while pressed through ElevationTouchListener.
 */
package app.backups.permissions

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.backups.permissions.PermissionsAdapter.ListType
import app.pagination.DetailsModel
import app.restore.ItemClickType
import app.restore.ClickableViewHolder
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import app.util.ResourceStrings
import app.util.ViewUtils
import com.ralrorel.cyberb2c.R

class PermissionsAdapter(
    context: Context,
    private val listType: ListType,
    private val showPermissionsState: Boolean,
    adapterCallback: ((ItemClickType, PermissionsItem) -> Unit)?
) : TransitionItemAdapter<DetailsModel, PermissionsItem, RecyclerView.ViewHolder>(
    context, adapterCallback
) {
    // Suppresses click callbacks while a switch is being bound
    private var ignoreCheckChanges = true
    /**
     * Grayscale filter built in init, shared by every grid icon of an item that is not shown as
     * fully granted.
     */
    private val colorFilter: ColorMatrixColorFilter
    /**
     * Theme colors resolved once in init; attention color marks items that were requested but lack
     * some permission.
     */
    private val textColorNormal: Int
    private val textColorAttention: Int

    /**
     * Chooses the layout and holder for all rows; onCreateViewHolder ignores viewType.
     */
    enum class ListType {
        GRID, LINEAR
    }

    /**
     * Row holder with a name and a switch; the switch carries CHECK_CLICK under
     * R.id.tag_click_type, and bindItem adds its position under R.id.tag_position.
     */
    class LinearViewHolder(
        itemView: View, onClickListener: View.OnClickListener?,
        onLongClickListener: View.OnLongClickListener?
    ) : ClickableViewHolder(itemView, onClickListener, onLongClickListener) {
        val nameView: TextView
        val switchView: SwitchCompat

        // A click on the row toggles the switch when it is shown
        private fun onRowClick(v: View) {
            if (switchView.getVisibility() == View.VISIBLE) {
                // performClick toggles the switch, which fires the checked-change listener set in
                // bindItem, so a row tap and a switch tap take the same route.
                switchView.performClick()
            } else {
                // With the switch hidden, the tap goes to the inherited onClick instead.
                onClick(v)
            }
        }

        init {
            nameView = itemView.findViewById(R.id.name)
            switchView = itemView.findViewById(R.id.switch_view)
            rootView!!.setOnClickListener { v -> onRowClick(v) }
            switchView.setTag(R.id.tag_click_type, ItemClickType.CHECK_CLICK)
        }
    }

    /**
     * Raises the given image views to pressedElevation on press and puts them back on release or
     * cancel; because it consumes every event, it issues the click itself.
     */
    class ElevationTouchListener(
        private val imageViews: List<ImageView>, private val normalElevation: Float,
        private val pressedElevation: Float,
        private var pressed: Boolean = false
    ) : View.OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    imageViews.forEach { imageView: ImageView ->
                        imageView.elevation = pressedElevation
                    }
                    pressed = true
                }

                MotionEvent.ACTION_UP -> {
                    imageViews.forEach { imageView: ImageView ->
                        imageView.elevation = normalElevation
                    }
                    // pressed is cleared on CANCEL or OUTSIDE, so an UP that follows them restores
                    // elevation without clicking.
                    if (pressed) {
                        pressed = false
                        v.performClick()
                    }
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                    imageViews.forEach { imageView: ImageView ->
                        imageView.elevation = normalElevation
                    }
                    pressed = false
                }
            }
            // Returning true for every action, MOVE included, keeps the whole gesture here and
            // away from the view's own click detection, which is why ACTION_UP calls performClick.
            return true
        }
    }

    /**
     * Tile holder with an icon, an appendix check icon, a name and an info caption shown only for
     * the attention state.
     */
    class GridViewHolder(
        itemView: View, onClickListener: View.OnClickListener?,
        onLongClickListener: View.OnLongClickListener?
    ) : ClickableViewHolder(itemView, onClickListener, onLongClickListener) {
        private val normalElevation: Float
        private val pressedElevation: Float
        val imageView: ImageView
        val appendixImageView: ImageView
        val nameView: TextView
        val infoView: TextView

        init {
            // Dimensions are read in pixels and turned into floats, the unit View.elevation takes.
            normalElevation = itemView.getContext().getResources()
                .getDimensionPixelSize(R.dimen.grid_permission_elevation_normal).toFloat()
            pressedElevation = itemView.getContext().getResources()
                .getDimensionPixelSize(R.dimen.grid_permission_elevation_pressed).toFloat()
            imageView = itemView.findViewById(R.id.image)
            appendixImageView = itemView.findViewById(R.id.image_appendix)
            nameView = itemView.findViewById(R.id.name)
            infoView = itemView.findViewById(R.id.info)
            // Taps on the tile reach the click listener only through ElevationTouchListener's
            // performClick.
            rootView!!.setOnTouchListener(
                ElevationTouchListener(
                    listOf(imageView, appendixImageView),
                    normalElevation,
                    pressedElevation
                )
            )
        }
    }

    init {
        // Saturation 0 turns the color matrix into a grayscale transform.
        val saturation = ColorMatrix()
        saturation.setSaturation(0f)
        colorFilter = (ColorMatrixColorFilter(saturation))
        textColorNormal =
            ViewUtils.getThemeColor(context, android.R.attr.textColorPrimary)
        textColorAttention =
            ViewUtils.getThemeColor(context, R.attr.themedAttentionColor)
    }

    /**
     * Items are the same when their resourceKind is the same reference; order is ascending
     * resourceKind.id, e.g. ids 1 and 4 put the item with id 1 first.
     */
    override fun createDiffer(adapter: ItemListAdapter<PermissionsItem, RecyclerView.ViewHolder>): SortedList<PermissionsItem> {
        return SortedList<PermissionsItem>(
            PermissionsItem::class.java,
            object : SortedListAdapterCallback<PermissionsItem>(this@PermissionsAdapter) {
                override fun areItemsTheSame(item1: PermissionsItem, item2: PermissionsItem): Boolean {
                    return item1.resourceKind === item2.resourceKind
                }

                override fun areContentsTheSame(oldItem: PermissionsItem, newItem: PermissionsItem): Boolean {
                    // requested is compared too, since the attention caption and color depend on
                    // it.
                    return oldItem.resourceKind === newItem.resourceKind && oldItem.permissions == newItem.permissions && oldItem.granted == newItem.granted && oldItem.requested == newItem.requested
                }

                override fun compare(o1: PermissionsItem, o2: PermissionsItem): Int {
                    return o1.resourceKind.id.compareTo(o2.resourceKind.id)
                }
            })
    }

    /**
     * Grid holders get one of three looks, linear holders a name color and switch state; which
     * runs depends only on the holder's class.
     */
    override fun bindItem(holder: RecyclerView.ViewHolder, item: PermissionsItem, position: Int) {
        if (holder is GridViewHolder) {
            holder.nameView.setText(context.getString(ResourceStrings.getResourceNameRes(item.resourceKind)))
            val requested = item.requested
            var granted = item.granted
            // all on an empty list is true, so an item with no permissions counts as fully
            // granted; with showPermissionsState false the next line forces true regardless.
            var allGranted = item.permissions.all { permission -> permission.granted }
            allGranted = allGranted || !showPermissionsState
            // Example: showPermissionsState true, granted true, requested true, one of two
            // permissions denied gives allGranted false, so the first branch fails and the second
            // shows the grayscale icon with the attention caption.
            if (granted && allGranted) {
                holder.imageView.setImageResource(item.iconRes)
                holder.imageView.setColorFilter(null)
                holder.appendixImageView.setImageResource(R.drawable.ic_check)
                holder.appendixImageView.setColorFilter(null)
                holder.infoView.setVisibility(View.INVISIBLE)
            } else if (requested && !allGranted && showPermissionsState) {
                holder.imageView.setImageResource(item.iconRes)
                holder.imageView.setColorFilter(colorFilter)
                holder.appendixImageView.setImageResource(R.drawable.ic_check)
                holder.appendixImageView.setColorFilter(colorFilter)
                holder.infoView.setTextColor(textColorAttention)
                holder.infoView.setText(R.string.fragment_permissions_no_access_caption)
                holder.infoView.setVisibility(View.VISIBLE)
            } else if (!granted) {
                holder.imageView.setImageResource(item.iconRes)
                holder.imageView.setColorFilter(colorFilter)
                holder.appendixImageView.setImageResource(R.drawable.ic_check_disabled)
                holder.appendixImageView.setColorFilter(colorFilter)
                holder.infoView.setVisibility(View.INVISIBLE)
            }
        } else if (holder is LinearViewHolder) {
            holder.nameView.setText(context.getString(ResourceStrings.getResourceNameRes(item.resourceKind)))
            val permissionGranted = item.granted
            var allGranted = item.permissions.all { permission -> permission.granted }
            allGranted = allGranted || !showPermissionsState
            // Same condition as the grid's attention branch, shown here as a name color.
            if (item.requested && !allGranted && showPermissionsState) {
                holder.nameView.setTextColor(textColorAttention)
            } else {
                holder.nameView.setTextColor(textColorNormal)
            }
            // A recycled holder still has the previous listener attached, and setChecked fires it
            // when the state changes; the flag keeps that from reaching onClickListener.
            ignoreCheckChanges = true
            holder.switchView.setChecked(permissionGranted)
            // The position stored here lets the view passed to onClickListener identify its row.
            holder.switchView.setTag(R.id.tag_position, position)
            // The listener is set on each bind and reads ignoreCheckChanges when it fires, not
            // when it is attached.
            holder.switchView.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                onPermissionCheckedChanged(
                    buttonView,
                    isChecked
                ) }
            // Cleared once binding ends, so later user toggles pass through.
            ignoreCheckChanges = false
        }
    }

    /**
     * onClickListener gets the switch itself, whose tags give its click type and row position.
     */
    private fun onPermissionCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only changes made outside bindItem reach onClickListener.
        if (!ignoreCheckChanges) {
            onClickListener.onClick(buttonView)
        }
    }

    /**
     * Scans in sorted order and replaces the first item whose resourceKind is the same reference;
     * updateItemAt re-sorts by compare and uses areContentsTheSame to decide on a rebind. Nothing
     * happens when no item matches.
     */
    fun updatePermission(permissionsItem: PermissionsItem) {
        for (i in 0 until itemCount) {
            if (differ.get(i).resourceKind === permissionsItem.resourceKind) {
                differ.updateItemAt(i, permissionsItem)
                break
            }
        }
    }

    /**
     * Without an adapterCallback the holders get null listeners, so row and switch taps are not
     * forwarded to one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (listType) {
            ListType.GRID -> {
                GridViewHolder(
                    inflater.inflate(
                        R.layout.permission_item_grid,
                        parent, false
                    ),
                    if (adapterCallback == null) null else onClickListener,
                    if (adapterCallback == null) null else onLongClickListener
                )
            }

            ListType.LINEAR -> LinearViewHolder(
                inflater.inflate(
                    R.layout.permission_item_linear,
                    parent, false
                ),
                if (adapterCallback == null) null else onClickListener,
                if (adapterCallback == null) null else onLongClickListener
            )
        }
    }
}
