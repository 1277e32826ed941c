/*
 * Binds ResourceItem entries to provider_item rows in a SortedList keyed and ordered by resource
 * kind. bindItem sets the title, icon and unsupported marker, then hands off to the base binder.
 * bindItemView redraws progress and the selected or themed icon. The icon's theme and enabled
 * state depend on whether selection is active.
 */
package app.providers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.model.ResourceKind
import app.restore.DownloadViewHolder
import app.restore.ItemClickType
import app.restore.ItemListAdapter
import app.restore.SelectableItemAdapter
import app.selection.SelectableItem
import app.selection.SelectedItemsHolder
import com.ralrorel.cyberb2c.R

class ResourceListAdapter(
	context: Context,
	selectedItemsHolder: SelectedItemsHolder,
	adapterCallback: (ItemClickType, ResourceItem) -> Unit
) : SelectableItemAdapter<ResourceItem>(context, selectedItemsHolder, adapterCallback) {
	/**
	 * Item identity and content both rest only on resourceKind identity. Adding an item whose kind
	 * is already present therefore replaces that entry rather than adding a second one. The order
	 * follows ResourceKind's compareTo.
	 */
	override fun createDiffer(adapter: ItemListAdapter<ResourceItem, RecyclerView.ViewHolder>): SortedList<ResourceItem> {
		return SortedList(
			ResourceItem::class.java,
			object : SortedListAdapterCallback<ResourceItem>(this) {
				override fun areContentsTheSame(oldItem: ResourceItem, newItem: ResourceItem): Boolean {
					return oldItem.resourceKind === newItem.resourceKind
				}

				override fun areItemsTheSame(item1: ResourceItem, item2: ResourceItem): Boolean {
					return item1.resourceKind === item2.resourceKind
				}

				override fun compare(o1: ResourceItem, o2: ResourceItem): Int {
					return o1.resourceKind.compareTo(o2.resourceKind)
				}
			}
		)
	}

	override fun bindItemView(item: SelectableItem, selected: Boolean, viewHolder: RecyclerView.ViewHolder) {
		// ResourceViewHolder extends DownloadViewHolder, so both casts succeed on holders made by
		// onCreateViewHolder.
		val itemHolder: ResourceViewHolder = viewHolder as ResourceViewHolder
		bindProgressState(item, selected, viewHolder as DownloadViewHolder)
		// A selected item shows the shared selected-folder icon. All other items get their kind's
		// themed icon from bindIcon.
		if (item.isSelected) {
			itemHolder.iconView.setImageResource(R.drawable.ic_folder_selected_48px)
		} else {
			bindIcon(item as ResourceItem, itemHolder)
		}
	}

	override fun bindItem(h: RecyclerView.ViewHolder, item: ResourceItem, position: Int) {
		val holder: ResourceViewHolder = h as ResourceViewHolder
		holder.titleView.setText(
			when (item.resourceKind) {
				ResourceKind.Contacts -> R.string.resource_kind_contacts
				ResourceKind.Messages -> R.string.resource_kind_messages
				ResourceKind.Calendars -> R.string.resource_kind_calendars
				ResourceKind.Reminders -> R.string.resource_kind_reminders
				ResourceKind.Photos, ResourceKind.Videos -> R.string.resource_kind_media
			}
		)
		bindIcon(item, holder)
		holder.subtitleView.setVisibility(View.GONE)
		// The marker appears for kinds with an empty resourceTypes list, which are the same items
		// ResourceItem disables.
		holder.unsupportedIcon.setVisibility(if (item.hasNoResourceTypes()) View.VISIBLE else View.GONE)
		super.onBindItem(h, item, position)
	}

	/**
	 * Every row uses the one provider_item layout, so viewType is not used.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val view: View = inflater.inflate(R.layout.provider_item, parent, false)
		val onClick: View.OnClickListener = onClickListener
		val onLongClick: View.OnLongClickListener = onLongClickListener

		return ResourceViewHolder(view, onClick, onLongClick)
	}

	private fun bindIcon(item: ResourceItem, itemHolder: ResourceViewHolder) {
		var iconId: Int = R.drawable.ic_folder_media_48px
		iconId = when (item.resourceKind) {
			ResourceKind.Contacts -> R.drawable.ic_folder_contacts_48px
			ResourceKind.Messages -> R.drawable.ic_folder_messages_48px
			ResourceKind.Calendars -> R.drawable.ic_folder_calendar_48px
			ResourceKind.Reminders -> R.drawable.ic_folder_reminders_48px
			ResourceKind.Photos, ResourceKind.Videos -> R.drawable.ic_folder_media_48px
		}
		val iconTheme: ContextThemeWrapper
		val selectionMode: Boolean = isSelectionActive
		// In selection mode the icons are tinted with the unselected-state theme, so unselected
		// rows look different from selected ones.
		iconTheme = if (selectionMode) unselectedStateTheme else defaultStateTheme
		val drawable: VectorDrawableCompat? = VectorDrawableCompat.create(context.resources, iconId, iconTheme.theme)
		itemHolder.iconView.setImageDrawable(drawable)
		// The icon is disabled only when selection is active and the kind has no resource types.
		// For example, a Photos item with an empty type list is disabled during selection but
		// enabled outside it.
		itemHolder.iconView.setEnabled(!isSelectionActive || !item.hasNoResourceTypes())
		// INVISIBLE rather than GONE keeps the icon's space while downloading, so the row layout
		// does not shift.
		itemHolder.iconView.setVisibility(if (item.isDownloading) View.INVISIBLE else View.VISIBLE)
	}

	class ResourceViewHolder(
		itemView: View,
		onClickListener: View.OnClickListener,
		onLongClickListener: View.OnLongClickListener
	) :
		DownloadViewHolder(
			itemView,
			onClickListener,
			onLongClickListener
		) {
		val titleView: TextView

		val subtitleView: TextView
		val iconView: ImageView
		val unsupportedIcon: ImageView

		/**
		 * Looks up the four views once per holder, so binding does no further lookups.
		 */
		init {
			titleView = itemView.findViewById(R.id.first_line)
			subtitleView = itemView.findViewById(R.id.second_line)
			iconView = itemView.findViewById(R.id.image)
			unsupportedIcon = itemView.findViewById(R.id.unsupported)
		}
	}
}
