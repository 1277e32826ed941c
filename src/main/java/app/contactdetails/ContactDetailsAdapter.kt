/*
 * Shows a contact's detail rows in a RecyclerView, each with a caption line and a value line. Rows
 * live in a SortedList built by createDiffer, where two rows count as the same when their
 * detailsType values are equal. onCreateViewHolder inflates one two-line layout for every row, and
 * bindItem picks the caption and the value from the row's DetailsType subtype.
 */
package app.contactdetails

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.contacts.ContactUtils.accountTypeLabels
import app.restore.ClickableViewHolder
import app.restore.ItemClickType
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import app.pagination.DetailsModel
import com.ralrorel.cyberb2c.R

internal class ContactDetailsAdapter(context: Context, adapterCallback: ((ItemClickType?, ContactDetailsItem) -> Unit)?) :
    TransitionItemAdapter<DetailsModel?, ContactDetailsItem, RecyclerView.ViewHolder>(context, adapterCallback) {
    /**
     * Each DetailsType subtype is a data class, so == here compares field values; compare returns
     * 0 for every pair, so no row ranks before another.
     */
    override fun createDiffer(adapter: ItemListAdapter<ContactDetailsItem, RecyclerView.ViewHolder>): SortedList<ContactDetailsItem> {
        return SortedList(
            ContactDetailsItem::class.java, object :
                SortedListAdapterCallback<ContactDetailsItem>(this@ContactDetailsAdapter) {
                override fun areContentsTheSame(oldItem: ContactDetailsItem, newItem: ContactDetailsItem): Boolean {
                    return oldItem.detailsType == newItem.detailsType
                }

                override fun areItemsTheSame(item1: ContactDetailsItem, item2: ContactDetailsItem): Boolean {
                    return item1.detailsType == item2.detailsType
                }

                override fun compare(o1: ContactDetailsItem, o2: ContactDetailsItem): Int {
                    return 0
                }
            })
    }

    /**
     * The cast holds because onCreateViewHolder only creates ViewHolder; the four branches match
     * the four DetailsType subtypes.
     */
    override fun bindItem(h: RecyclerView.ViewHolder, item: ContactDetailsItem, i: Int) {
        val holder = h as ViewHolder
        if (item.detailsType is NameDetails) {
            holder.firstLine.text = context.getString(R.string.contact_details_field_name_caption)
            holder.secondLine.text = (item.detailsType as NameDetails).value
        } else if (item.detailsType is PhoneDetails) {
            holder.firstLine.text = context.getString(R.string.contact_details_field_phone_caption)
            holder.secondLine.text = (item.detailsType as PhoneDetails).value
        } else if (item.detailsType is CreatedDetails) {
            holder.firstLine.text = context.getString(R.string.contact_details_field_created_caption)
            holder.secondLine.text = (item.detailsType as CreatedDetails).value
        } else if (item.detailsType is AccountDetails) {
            holder.firstLine.text = context.getString(R.string.contact_details_field_account_caption)
            // Known account types are shown by their localized label, others as is
            val accountTypeString =
                (item.detailsType as AccountDetails).info.accountType?.let { type ->
                    accountTypeLabels[type]?.let { context.getString(it) } ?: type
                }
            // Worked case: a type with no label, say "org.example", plus the name "user1" gives
            // the formatted resource holding both; a blank type gives the name alone; a blank
            // name, or the one excluded type, leaves the type text alone, which is null when the
            // type is null.
            val accountName = (item.detailsType as AccountDetails).info.accountName
            var accountString: String? = accountTypeString
            if (!accountName.isNullOrBlank() && (item.detailsType as AccountDetails).info.accountType != "com.whatsapp") {
                accountString =
                    if (accountTypeString.isNullOrBlank()) {
                        (item.detailsType as AccountDetails).info.accountName
                    } else {
                        context.getString(R.string.fragment_contact_list_account, accountTypeString, (item.detailsType as AccountDetails).info.accountName)
                    }
            }
            holder.secondLine.text = accountString
        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; no click listeners are
     * passed to the holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.contact_details_item, parent, false)
        return ViewHolder(view, null, null)
    }

    class ViewHolder(itemView: View, onClick: View.OnClickListener?, onLongClick: View.OnLongClickListener?) :
        ClickableViewHolder(itemView, onClick, onLongClick) {
        /**
         * Looked up once per holder, so bindItem only has to set text.
         */
        val firstLine: TextView = itemView.findViewById(R.id.first_line)
        val secondLine: TextView = itemView.findViewById(R.id.second_line)

    }
}
