/*
 * Lists destinations in a RecyclerView whose items sit in a SortedList ordered by name, then type.
 * The SortedList callback turns list changes into notify calls on this adapter, and bindItem fills
 * each row from one DestinationsListItem. Offline state and the DestinationListEditor decide which
 * parts of a row are enabled or visible. A tap on a row's delete icon goes out as ACTION_CLICK
 * with that row's item.
 */
package app.destinations

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.backup.model2.DateFormatter
import app.di.DestinationType
import app.pagination.DetailsModel
import app.restore.ItemClickType as ClickType
import app.restore.ClickableViewHolder
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui2.widget.FileSizeFormatter

public class DestinationListAdapter public constructor(context: Context, private val destinationListEditor: DestinationListEditor, adapterCallback: ((ClickType, DestinationsListItem) -> Unit)?): TransitionItemAdapter<DetailsModel, DestinationsListItem, RecyclerView.ViewHolder>(context, adapterCallback) {
  /**
   * The SortedListAdapterCallback forwards every insert, remove, move and change in the list to
   * this adapter's notify methods.
   */
  protected override fun createDiffer(adapter: ItemListAdapter<DestinationsListItem, RecyclerView.ViewHolder>): SortedList<DestinationsListItem> {
    return SortedList<DestinationsListItem>(DestinationsListItem::class.java, object : SortedListAdapterCallback<DestinationsListItem>(this@DestinationListAdapter) {
      public override fun compare(o1: DestinationsListItem, o2: DestinationsListItem): Int {
        // Sorts by name and breaks ties by type; compareValuesBy places a null name before any
        // non-null one, so two items both named "Home" are ordered by their DestinationType.
        return compareValuesBy(o1, o2, NameKeySelector, TypeKeySelector)
      }
      
      public override fun areContentsTheSame(oldItem: DestinationsListItem, newItem: DestinationsListItem): Boolean {
        return oldItem.id == newItem.id
      }
      
      public override fun areItemsTheSame(item1: DestinationsListItem, item2: DestinationsListItem): Boolean {
        // A matching id makes SortedList update the existing entry rather than add a second row.
        return item1.id == item2.id
      }
      
    })
  }
  
  public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DestinationViewHolder {
    // attachToRoot is false because RecyclerView attaches the row itself; every viewType gets this
    // same layout.
    val itemView: View = inflater.inflate(R.layout.item_two_lines_with_icon, parent, false)
    return DestinationViewHolder(itemView, onClickListener, onLongClickListener)
  }
  
  protected override fun bindItem(holder: RecyclerView.ViewHolder, item: DestinationsListItem, position: Int) {
    val vh: DestinationViewHolder = holder as DestinationViewHolder
    val resources: Resources = vh.itemView.getResources()
    // Cloud destinations show the fixed localized label, while sorting still uses their own name.
    val nameText: CharSequence? = (if ((item.type === DestinationType.CLOUD)) resources.getText(R.string.destination_type_cloud_name) else item.name)
    vh.titleView.setText(nameText)
    val destinationSize: Long? = item.size
    val sizeString: String? = (if ((destinationSize != null)) FileSizeFormatter.formatSize(context, destinationSize) else null)
    val isoDate: String? = item.date
    val dateString: String? = ((if ((isoDate == null)) resources.getString(R.string.fragment_destinations_item_incomplete) else DateFormatter.formatIsoToHuman(isoDate)))
    // With a size, the subtitle joins size and date in one format string; without one, it shows
    // only the date or the incomplete message.
    vh.subtitleView.setText((if ((sizeString != null)) resources.getString(R.string.fragment_destinations_item_second_line, sizeString, dateString) else dateString))
    vh.sideTextView.setVisibility(if (item.offline) View.VISIBLE else View.GONE)
    val iconRes: Int = when (item.type) {
      DestinationType.CLOUD -> R.drawable.ic_folder_cloud_48px
      DestinationType.LOCAL -> R.drawable.ic_folder_pc_48px
    }
    vh.iconView.setImageResource(iconRes)
    // Offline rows are disabled together with their icon.
    holder.itemView.setEnabled(!item.offline)
    vh.iconView.setEnabled(!item.offline)
    // The delete icon shows only for online items while the editor reports destinations as
    // editable.
    vh.sideIconView.setVisibility(if ((item.offline || !destinationListEditor.isDestinationEditable())) View.GONE else View.VISIBLE)
  }
  
  /**
   * Inner, so its click listener can call the adapter's getItem and dispatchClick. The offline
   * label and delete icon are set once here, and bindItem only toggles their visibility.
   */
  public inner class DestinationViewHolder public constructor(itemView: View, onClick: View.OnClickListener, onLongClick: View.OnLongClickListener): ClickableViewHolder(itemView, onClick, onLongClick) {
    public val titleView: TextView
    public val subtitleView: TextView
    public val iconView: ImageView
    public val sideTextView: TextView
    public val sideIconView: ImageView
    
    init {
      titleView = itemView.findViewById<View>(R.id.item_first_line_text) as TextView
      subtitleView = itemView.findViewById<View>(R.id.item_second_line_text) as TextView
      iconView = itemView.findViewById<View>(R.id.item_icon) as ImageView
      sideTextView = itemView.findViewById<View>(R.id.item_side_text) as TextView
      sideIconView = itemView.findViewById<View>(R.id.item_side_icon) as ImageView
      sideTextView.setText(R.string.fragment_destinations_item_offline)
      sideIconView.setImageResource(R.drawable.ic_delete_24dp)
      sideIconView.setOnClickListener(object : View.OnClickListener {
        public override fun onClick(v: View) {
          val action: ClickType = ClickType.ACTION_CLICK
          // The position is read at click time, so the click reports the item the row shows now.
          dispatchClick(action, getItem(getBindingAdapterPosition()))
        }
        
      })
    }
    
  }
}
