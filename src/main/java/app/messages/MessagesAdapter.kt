/*
 * Shows the messages of one thread as chat bubbles in a RecyclerView backed by a SortedList that
 * keeps items in MessageItem date order. Binding first applies the inherited progress state, then
 * styles each bubble by direction and selection state: incoming bubbles sit on the left with the
 * contact avatar, and outgoing ones sit on the right with the avatar hidden. Backgrounds and text
 * colours are built once per adapter, in three-slot arrays indexed by selection state.
 */
package app.messages

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.glide.GlideHolder
import app.restore.ItemClickType as ClickType
import app.restore.DownloadViewHolder
import app.restore.ItemListAdapter
import app.restore.SelectableItemAdapter
import app.selection.SelectableItem
import app.selection.SelectedItemsHolder
import app.sync.MessageDirection
import app.util.ViewUtils
import com.ralrorel.cyberb2c.R
import com.bumptech.glide.request.RequestOptions

class MessagesAdapter(
    context: Context,
    selectedItemsHolder: SelectedItemsHolder,
    adapterCallback: (ClickType, MessageItem) -> Unit,
    private val glideHolder: GlideHolder,
    private val avatar: String?
) :
    SelectableItemAdapter<MessageItem>(context, selectedItemsHolder, adapterCallback) {

    // selection states drawables
    private val outgoingBackgrounds = arrayOf<Drawable?>(
        VectorDrawableCompat.create(context.resources, R.drawable.ic_bg_outgoing, selectedStateTheme.theme),
        VectorDrawableCompat.create(
            context.resources,
            R.drawable.ic_bg_outgoing,
            unselectedStateTheme.theme
        ),
        VectorDrawableCompat.create(
            context.resources,
            R.drawable.ic_bg_outgoing_normal,
            defaultStateTheme.theme
        )
    )

    // selection states drawables
    private val incomingBackgrounds = arrayOf<Drawable?>(
        VectorDrawableCompat.create(context.resources, R.drawable.ic_bg_incoming, selectedStateTheme.theme),
        VectorDrawableCompat.create(
            context.resources,
            R.drawable.ic_bg_incoming,
            unselectedStateTheme.theme
        ),
        VectorDrawableCompat.create(
            context.resources,
            R.drawable.ic_bg_incoming,
            defaultStateTheme.theme
        )
    )

    // selection states text colors
    private val outgoingTextColors = arrayOf(
        ViewUtils.getThemeColor(context, R.attr.message_outgoing_selected_text_color),
        ViewUtils.getThemeColor(context, R.attr.message_outgoing_unselected_text_color),
        ViewUtils.getThemeColor(context, R.attr.message_outgoing_normal_text_color)
    )

    // selection states text colors
    private val incomingTextColors = arrayOf(
        ViewUtils.getThemeColor(context, R.attr.message_incoming_selected_text_color),
        ViewUtils.getThemeColor(context, R.attr.message_incoming_unselected_text_color),
        ViewUtils.getThemeColor(context, R.attr.message_incoming_normal_text_color)
    )

    /**
     * Both item and content equality compare only idHash, so re-adding an entry with the same id
     * replaces it without reporting a content change. Order comes from MessageItem.compareTo.
     */
    override fun createDiffer(adapter: ItemListAdapter<MessageItem, RecyclerView.ViewHolder>): SortedList<MessageItem> {
        // Passing this adapter lets the SortedList turn its inserts, moves and removals into
        // notifyItem calls on the adapter.
        return SortedList(MessageItem::class.java, object : SortedListAdapterCallback<MessageItem>(this@MessagesAdapter) {
            override fun areContentsTheSame(oldItem: MessageItem, newItem: MessageItem): Boolean {
                return oldItem.idHash == newItem.idHash
            }

            override fun areItemsTheSame(item1: MessageItem, item2: MessageItem): Boolean {
                return item1.idHash == item2.idHash
            }

            override fun compare(um1: MessageItem, um2: MessageItem): Int {
                return um1.compareTo(um2)
            }
        })
    }

    /**
     * Progress state is bound before the message, so the message styling is applied last.
     */
    override fun bindItemView(item: SelectableItem, selected: Boolean, h: RecyclerView.ViewHolder) {
        val holder = h as MessageViewHolder
        bindProgressState(item, selected, holder)
        bindMessage(holder, item as MessageItem, selected)
    }

    private fun bindMessage(holder: MessageViewHolder, item: MessageItem, selected: Boolean) {
        holder.messageText.text = item.message.displayLabel

        // The same params object is edited and then set back at the end, because holders are
        // recycled and may still carry the rules from a previous message.
        val lp = holder.messageFrame.layoutParams as RelativeLayout.LayoutParams
        // For a direction other than incoming or outgoing, only the text is set and the frame,
        // colour, avatar and alignment are left as they are.
        when (MessageDirection.fromIntValue(item.message.type)) {
            MessageDirection.INCOMING -> {
                // Index 0 is this item selected, 1 is selection mode active with this item
                // unselected, and 2 is no selection mode. For example, during multi-select an
                // unticked incoming message gets incomingBackgrounds[1].
                val bg = when {
                    selected -> incomingBackgrounds[0]
                    isSelectionActive -> incomingBackgrounds[1]
                    else -> incomingBackgrounds[2]
                }
                val text = when {
                    selected -> incomingTextColors[0]
                    isSelectionActive -> incomingTextColors[1]
                    else -> incomingTextColors[2]
                }
                holder.messageFrame.background = bg
                holder.messageText.setTextColor(text)
                holder.avatarView.visibility = View.VISIBLE
                // Every incoming row loads the same avatar string, cropped to a circle and falling
                // back to the contact icon on error. When avatar is null no load is started.
                avatar?.let {
                    glideHolder.glide.load(it.toString())
                        .apply((RequestOptions().circleCrop() as RequestOptions)
                            .error(R.drawable.ic_contact_24px))
                        .into(holder.avatarView)
                }
                // A value of 0 removes the right-alignment rule, which a recycled outgoing holder
                // may still carry. Without this, the two rules would stretch the bubble.
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            MessageDirection.OUTGOING -> {
                val bg = when {
                    selected -> outgoingBackgrounds[0]
                    isSelectionActive -> outgoingBackgrounds[1]
                    else -> outgoingBackgrounds[2]
                }
                val text = when {
                    selected -> outgoingTextColors[0]
                    isSelectionActive -> outgoingTextColors[1]
                    else -> outgoingTextColors[2]
                }
                holder.messageFrame.background = bg
                holder.messageText.setTextColor(text)
                // INVISIBLE rather than GONE keeps the avatar's space in the layout.
                holder.avatarView.visibility = View.INVISIBLE
                // Mirror of the incoming case: the left rule is cleared before the bubble is
                // aligned right.
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            else -> {
            }
        }
        // Setting the params again makes the view re-layout with the changed alignment rules.
        holder.messageFrame.layoutParams = lp
    }

    /**
     * Binding is delegated to the base onBindItem. The cast holder is not used here.
     */
    override fun bindItem(h: RecyclerView.ViewHolder, item: MessageItem, position: Int) {
        val holder = h as MessageViewHolder
        super.onBindItem(h, item, position)
    }

    /**
     * Every row uses one layout, and each holder gets the click and long-click listeners from the
     * base adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = inflater.inflate(R.layout.message_item, parent, false)
        return MessageViewHolder(layout, onClickListener, onLongClickListener)
    }

    /**
     * Holds the bubble text, its frame (whose background and alignment change per direction) and
     * the avatar image.
     */
    class MessageViewHolder(
        itemView: View,
        onClick: View.OnClickListener,
        onLongClick: View.OnLongClickListener
    ) : DownloadViewHolder(itemView, onClick, onLongClick) {

        val messageText: TextView = itemView.findViewById(R.id.message_text)
        val messageFrame: View = itemView.findViewById(R.id.message_frame)
        val avatarView: ImageView = itemView.findViewById(R.id.contact_avatar)
    }
}
