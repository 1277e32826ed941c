/*
 * Shows backed-up contacts in a list sorted by display name. Each row has the name, a second line
 * built from inner items, account label and phone, an avatar, and a letter label on the first row
 * of each initial. The sorted list's callback orders and compares items, and its change
 * notifications reach IndexObserver, which rebuilds the letter-to-first-position map that bindItem
 * reads to decide whether to show the label. Text avatars are rendered once per set of initials
 * and cached until reload.
 */
package app.contacts

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.amulyakhare.textdrawable.TextDrawable as AvatarBuilder
import app.contacts.ContactUtils.accountTypeLabels
import app.contacts.ContactUtils.firstLetter
import app.contacts.ContactUtils.initials
import app.glide.GlideHolder
import app.restore.ItemClickType as ClickType
import app.restore.DownloadViewHolder
import app.restore.ItemListAdapter
import app.restore.SelectableItemAdapter
import app.selection.SelectableItem
import app.selection.SelectedItemsHolder
import app.ui.toBitmap
import com.ralrorel.cyberb2c.R
import java.net.URI
import java.text.Collator

/**
 * Selection state and click callbacks are handed to SelectableItemAdapter; this subclass supplies
 * the sorted differ, the row layout and the binding.
 */
class ContactsAdapter(
    context: Context,
    selectedItemsHolder: SelectedItemsHolder,
    adapterCallback: ((ClickType, ContactItem) -> Unit)?,
    private val glideHolder: GlideHolder,
) : SelectableItemAdapter<ContactItem>(
    context, selectedItemsHolder, adapterCallback
) {
    /**
     * Maps each section letter, or '#', to the adapter position of its first contact; only
     * IndexObserver fills it.
     */
    private val letterPositions = HashMap<Char?, Int?>()
    /**
     * Rendered text avatars keyed by initials, so "Ann Lee" and "Al Li" share one bitmap; emptied
     * on reload.
     */
    private val bitmapCache: HashMap<String?, Bitmap?> = HashMap<String?, Bitmap?>()
    private val iconSize: Int
    private val primaryTextColor: Int
    private val backgroundColor: Int
    private val textSize: Int
    private var headerAdded = false

    /**
     * Avatar text colour and background come from the theme's TextedAvatar attributes with 0 as
     * default, and the text size falls back to the header text size; recycle releases the typed
     * array once all three are read.
     */
    init {
        this.iconSize = context.getResources()
            .getDimensionPixelSize(R.dimen.list_item_icon_size_x2)
        val array = context.getTheme()
            .obtainStyledAttributes(R.styleable.TextedAvatar)
        this.primaryTextColor = array.getColor(1, 0)
        this.backgroundColor = array.getColor(0, 0)
        this.textSize = array.getDimensionPixelSize(
            2, context.getResources().getDimensionPixelSize(R.dimen.text_size_header)
        )
        array.recycle()
    }

    /**
     * The index observer is registered once, before the first items arrive, so the initial insert
     * already fills letterPositions.
     */
    override fun setItems(items: List<ContactItem>) {
        if (!headerAdded) {
            registerAdapterDataObserver(indexObserver)
            headerAdded = true
        }
        super.setItems(items)
    }

    /**
     * Primary collator strength ignores case and accents, so "anna" and "Ánna" compare equal;
     * identity is the contactId, and a row counts as changed when id, name, inner items, title or
     * phone differ.
     */
    override fun createDiffer(adapter: ItemListAdapter<ContactItem, RecyclerView.ViewHolder>): SortedList<ContactItem> =
        SortedList<ContactItem>(
            ContactItem::class.java, object : SortedListAdapterCallback<ContactItem>(this) {
                private val collator: Collator = Collator.getInstance().apply {
                    strength = Collator.PRIMARY
                }

                override fun compare(o1: ContactItem, o2: ContactItem): Int {
                    return collator.compare(o1!!.displayName, o2!!.displayName)
                }

                override fun areItemsTheSame(item1: ContactItem, item2: ContactItem): Boolean {
                    return item1!!.contactId == item2!!.contactId
                }

                override fun areContentsTheSame(
                    oldItem: ContactItem,
                    newItem: ContactItem,
                ): Boolean {
                    return oldItem!!.contactId == newItem!!.contactId &&
                        oldItem.displayName == newItem.displayName &&
                        oldItem.innerItems == newItem.innerItems &&
                        oldItem.contact.title == newItem.contact.title &&
                        oldItem.contact.phone == newItem.contact.phone
                }
            })

    /**
     * Cached avatars are dropped before reloading so they are rendered again for the fresh data.
     */
    override fun reload() {
        bitmapCache.clear()
        super.reload()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ContactViewHolder(
            inflater.inflate(R.layout.contact_item, parent, false),
            onClickListener,
            onLongClickListener
        )

    override fun bindItemView(
        selectableItem: SelectableItem,
        selectDrawableId: Boolean,
        holder: RecyclerView.ViewHolder,
    ) {
        val viewHolder = holder as ContactViewHolder
        bindProgressState(selectableItem, selectDrawableId, viewHolder)
    }

    override fun bindItem(
        holder: RecyclerView.ViewHolder,
        item: ContactItem,
        position: Int,
    ) {
        val viewHolder = holder as ContactViewHolder
        val contactItem: ContactItem = item
        val text = contactItem.displayName
        viewHolder.firstLine.text = text
        // A known account type is replaced by its label; an unknown one is shown as the raw title
        // string.
        var text2 = contactItem.contact.title
        if (text2 != null) {
            val res = accountTypeLabels[text2]
            if (res != null) {
                text2 = context.getString(res)
            }
        }
        // Inner items, when present, take precedence over the account and phone text.
        if (contactItem.innerItems.isNotEmpty()) {
            viewHolder.secondLine.text = contactItem.innerItems.joinToString()
        } else {
            viewHolder.secondLine.text =
                if (contactItem.contact.phone.isNullOrBlank() || "com.whatsapp" == contactItem.contact.title) {
                    text2
                } else {
                    if (text2.isNullOrBlank()) {
                        contactItem.contact.phone
                    } else {
                        viewHolder.itemView.context.getString(
                            R.string.fragment_contact_list_account,
                            text2,
                            contactItem.contact.phone
                        )
                    }
                }
        }
        val uriList = contactItem.collectUris(false)
        // A null name gives empty initials, which still get their own cached avatar.
        val initials = initials(contactItem.displayName ?: "")
        if (bitmapCache[initials] == null) {
            val avatar = AvatarBuilder.builder().beginConfig().textColor(primaryTextColor)
                .fontSize(textSize).bold().endConfig()
                .buildRound(initials, backgroundColor)
            bitmapCache[initials] = avatar.toBitmap(iconSize)
        }
        val bitmap = bitmapCache[initials]
        // With photo URIs the cached avatar goes to MultipleImageLoader along with the URIs, the
        // selection state and a callback that stores the found URI on the item.
        if (uriList.isNotEmpty()) {
            val onUriFound: (URI) -> Unit = { uri -> contactItem.setUri(uri) }
            MultipleImageLoader(
                glideHolder.glide,
                uriList,
                viewHolder.imageView,
                bitmap,
                this.isSelectionActive,
                onUriFound
            ).start()
        } else {
            // Clearing any earlier Glide request keeps a recycled row from later receiving another
            // contact's photo.
            glideHolder.glide.clear(viewHolder.imageView)
            viewHolder.imageView.setImageBitmap(bitmap)
        }
        // Only the row at a letter's first position shows the label; the others are INVISIBLE,
        // which keeps the label's space in the layout.
        val firstLetter = firstLetter(contactItem.contact.displayName)
        val num = letterPositions[firstLetter]
        if (num == null || num != position) {
            viewHolder.leftLabel.visibility = View.INVISIBLE
        } else {
            viewHolder.leftLabel.text = firstLetter.toString()
            viewHolder.leftLabel.visibility = View.VISIBLE
        }
        // The avatar view is kept on the item and named by contactId for shared-element
        // transitions.
        contactItem.view = viewHolder.imageView
        val transitionName = StringBuilder()
        transitionName.append(contactItem.contactId)
        ViewCompat.setTransitionName(contactItem.view!!, transitionName.toString())
        // In selection mode avatars are dimmed to 153 of 255, about 60 percent opacity.
        if (this.isSelectionActive) {
            viewHolder.imageView.imageAlpha = 153
        } else {
            viewHolder.imageView.imageAlpha = 255
        }
        // Base binding runs last, after this row's views are filled.
        super.onBindItem(holder, item, position)
    }

    /**
     * Created here but attached only by setItems.
     */
    private val indexObserver: IndexObserver = IndexObserver()

    // Remembers the first position of each initial letter, so only that row shows the letter label
    inner class IndexObserver : RecyclerView.AdapterDataObserver() {
        // First occurrence wins: "Ann" at 0, "Bob" at 1 and "Ben" at 2 give A→0 and B→1. Inserts,
        // removals, moves and full changes all trigger this full rescan.
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            letterPositions.clear()
            // Positions follow the sorted differ order, so the first match for each letter is the
            // topmost row.
            val size = differ.size()
            for (position in 0..<size) {
                val firstLetter =
                    firstLetter(differ.get(position).contact.displayName)
                if (!letterPositions.containsKey(firstLetter)) {
                    letterPositions.put(firstLetter, position)
                }
            }
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            onItemRangeInserted(positionStart, itemCount)
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            onItemRangeInserted(toPosition, itemCount)
        }

        override fun onChanged() {
            onItemRangeInserted(0, differ.size())
        }
    }

    /**
     * Looks up the label, avatar and both text lines once per inflated row.
     */
    class ContactViewHolder(
        itemView: View,
        onClick: View.OnClickListener,
        onLongClick: View.OnLongClickListener,
    ) : DownloadViewHolder(itemView, onClick, onLongClick) {
        val leftLabel: TextView
        val imageView: ImageView
        val firstLine: TextView
        val secondLine: TextView

        init {
            this.leftLabel = itemView.findViewById<TextView>(R.id.left_label)
            this.imageView = itemView.findViewById<ImageView>(R.id.image)
            this.firstLine = itemView.findViewById<TextView>(R.id.first_line)
            this.secondLine = itemView.findViewById<TextView>(R.id.second_line)
        }
    }
}
