/*
 * Shows one row per FollowUsItem, with an icon and a title picked from its SocialNetwork, and
 * keeps the rows in a SortedList ordered by network id. The base TransitionItemAdapter calls
 * onCreateViewHolder to inflate follow_us_item into a ViewHolder that carries the base click
 * listeners, then calls bindItem for each position. The SortedListAdapterCallback sends insert and
 * change notifications back to this adapter, so the rows stay in id order.
 */
package app.followus

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.pagination.DetailsModel
import app.restore.ClickableViewHolder
import app.restore.ItemClickType
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import com.ralrorel.cyberb2c.R

class FollowUsAdapter(context: Context, adapterCallback: ((ItemClickType, FollowUsItem) -> Unit)?) :
    TransitionItemAdapter<DetailsModel, FollowUsItem, RecyclerView.ViewHolder>(
        context,
        adapterCallback
    ) {

    override fun bindItem(h: RecyclerView.ViewHolder, item: FollowUsItem, i: Int) {

        // The cast relies on onCreateViewHolder, which only ever creates this ViewHolder; any
        // other holder type would throw ClassCastException here.
        h as ViewHolder
        // As written, every branch sets subtitleId to 0, so the second line is hidden for all five
        // networks. The else branch is reached only if SocialNetwork gains a constant that is not
        // listed here.
        val (imageId, titleId, subtitleId) = when {
            item.followUsItem == SocialNetwork.FACEBOOK -> {
                Triple(
                    R.drawable.ic_facebook_24px,
                    R.string.follow_us_facebook_title,
                    0
                )
            }
            item.followUsItem == SocialNetwork.INSTAGRAM -> {
                Triple(
                    R.drawable.ic_instagram_24px,
                    R.string.follow_us_instagram_title,
                    0
                )
            }
            item.followUsItem == SocialNetwork.TWITTER -> {
                Triple(
                    R.drawable.ic_twitter_24px,
                    R.string.follow_us_twitter_title,
                    0
                )
            }
            item.followUsItem == SocialNetwork.YOUTUBE -> {
                Triple(
                    R.drawable.ic_youtube_24px,
                    R.string.follow_us_youtube_title,
                    0
                )
            }
            item.followUsItem == SocialNetwork.LINKEDIN -> {
                Triple(
                    R.drawable.ic_linkedin_24px,
                    R.string.follow_us_linkedin_title,
                    0
                )
            }
            else -> throw NoWhenBranchMatchedException()
        }
        h.startImage.setImageResource(imageId)
        h.firstLine.text = context.getString(titleId)
        // 0 means no subtitle, because getString(0) would fail. The other branch sets VISIBLE
        // again because a recycled holder may still be GONE from an earlier bind.
        if (subtitleId == 0) {
            h.secondLine.visibility = View.GONE
        } else {
            h.secondLine.visibility = View.VISIBLE
            h.secondLine.text = context.getString(subtitleId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.follow_us_item, parent, false), onClickListener, onLongClickListener)
    }

    /**
     * Identity, equal contents and order all come from followUsItem.id, which is the enum ordinal,
     * so FACEBOOK (id 0) sorts first and LINKEDIN (id 4) sorts last.
     */
    override fun createDiffer(adapter: ItemListAdapter<FollowUsItem, RecyclerView.ViewHolder>)
            : SortedList<FollowUsItem> {
        return SortedList<FollowUsItem>(
            FollowUsItem::class.java, object : SortedListAdapterCallback<FollowUsItem>(this) {

                // Contents are compared only by id, so updating an item for the same network never
                // triggers a rebind.
                override fun areContentsTheSame(oldItem: FollowUsItem, newItem: FollowUsItem): Boolean {

                    return oldItem.followUsItem.id == newItem.followUsItem.id
                }

                override fun areItemsTheSame(item1: FollowUsItem, item2: FollowUsItem): Boolean {
                    return item1.followUsItem.id == item2.followUsItem.id
                }

                override fun compare(o1: FollowUsItem, o2: FollowUsItem): Int {
                    return o1.followUsItem.id.compareTo(o2.followUsItem.id)
                }
            }
        )
    }

    /**
     * Finds the three row views once per inflated layout, so bindItem can set them directly; the
     * click and long-click listeners are handed to ClickableViewHolder.
     */
    class ViewHolder(
        itemView: View,
        onClick: View.OnClickListener,
        onLongClick: View.OnLongClickListener
    ) :
        ClickableViewHolder(itemView, onClick, onLongClick) {
        val startImage: ImageView = itemView.findViewById(R.id.start_image)
        val firstLine: TextView = itemView.findViewById(R.id.first_line)
        val secondLine: TextView = itemView.findViewById(R.id.second_line)
    }
}
