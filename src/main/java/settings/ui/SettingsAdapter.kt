/*
 * Binds settings rows of two kinds into a RecyclerView: switch rows with an icon, title, subtitle
 * and either a counter or a switch, and editable rows that animate between a locked text display
 * and an unlocked EditText. Items live in a SortedList ordered by menu option id, and add, update
 * and remove first look the item up in that list. getItemViewType picks the row kind from the
 * model's editable flag, onCreateViewHolder builds the matching holder, and bindItem fills it. Row
 * clicks, switch toggles and editor actions all end in the holder's onClick.
 */
package settings.ui

import androidx.transition.ChangeBounds as c_2
import androidx.transition.Fade as d_2
import androidx.transition.Scene as k_2
import androidx.transition.TransitionManager as n_2
import androidx.transition.TransitionSet as p_2

import android.content.Context
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

import com.ralrorel.cyberb2c.R

import app.ui.KeyboardUtils2
import app.ui.showKeyboard
import app.pagination.DetailsModel
import app.restore.ClickableViewHolder
import app.restore.ItemClickType
import app.restore.ItemListAdapter
import app.restore.TransitionItemAdapter
import app.util.ViewUtils

class SettingsAdapter(context: Context, adapterCallback: (ItemClickType, SettingsItemModel) -> Unit) :
    TransitionItemAdapter<DetailsModel, SettingsItemModel, RecyclerView.ViewHolder>(context, adapterCallback) {
    /**
     * Holds two alternative contents for the same root group, the locked texts frame and the
     * unlocked EditText. Both are inflated with attachToRoot false so that a transition scene can
     * swap one in place of the other.
     */
    class EditableViewHolder(itemView: View, clickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener) :
        ClickableViewHolder(itemView, clickListener, onLongClickListener) {
        val rootViewGroup = rootView as ViewGroup
        val divider: View = itemView.findViewById(R.id.divider)

        val textsFrame: View = LayoutInflater.from(itemView.context).inflate(R.layout.settings_item_editable_locked, rootViewGroup, false)
        val firstLine: TextView = textsFrame.findViewById(R.id.first_line)
        val text: TextView = textsFrame.findViewById(R.id.text)

        val editText: EditText = LayoutInflater.from(itemView.context).inflate(R.layout.settings_item_editable_unlocked, rootViewGroup, false) as EditText

        /**
         * Scene showing the read-only title and text; entering it replaces the root's children
         * with textsFrame.
         */
        val lockedView = k_2(rootViewGroup, textsFrame)

        /**
         * Runs when the unlocked scene is entered: it focuses the field, puts the cursor after the
         * last character and opens the keyboard.
         */
        private fun focusEditText() {
            editText.requestFocus()
            editText.setSelection(editText.length())
            editText.showKeyboard()

        }

        /**
         * Runs as the unlocked scene's exit action, so focus and the keyboard don't stay with a
         * field that is being taken out of the layout.
         */
        private fun clearEditFocus() {
            editText.clearFocus()
            KeyboardUtils2.hideKeyboard(editText.context, editText)
        }


        /**
         * The enter and exit actions tie keyboard handling to the scene change, so bindItem only
         * has to choose a scene.
         */
        val unlockedView = k_2(rootViewGroup, editText).apply {
            setEnterAction { focusEditText() }
            setExitAction { clearEditFocus() }
        }

        /**
         * Plays a bounds change and a fade together, each lasting the platform's long animation
         * time. The bounds change only targets views whose transition name matches
         * R.string.transition_item, and it clips while resizing.
         */
        val transition = p_2().apply {
            addTransition(c_2().apply {
                // With tension 1.0 the resize pulls back slightly before it starts and overshoots
                // slightly before it settles.
                setInterpolator(AnticipateOvershootInterpolator(1.0f))
                setDuration(itemView.context.resources.getInteger(android.R.integer.config_longAnimTime).toLong())
                addTarget(itemView.context.getString(R.string.transition_item))
                setResizeClip(true)
            })
            addTransition(d_2().apply {
                setDuration(itemView.context.resources.getInteger(android.R.integer.config_longAnimTime).toLong())
            })
        }
    }

    /**
     * Row with an optional start icon, two text lines, an end icon and at most one of a counter or
     * a switch, as bindItem chooses.
     */
    class SwitchViewHolder(itemView: View, clickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener) :
        ClickableViewHolder(itemView, clickListener, onLongClickListener) {
        val divider: View = itemView.findViewById(R.id.divider)
        val textsFrame: LinearLayout = itemView.findViewById(R.id.texts_frame)
        val firstLine: TextView = itemView.findViewById(R.id.first_line)
        val secondLine: TextView = itemView.findViewById(R.id.second_line)
        val startIcon: ImageView = itemView.findViewById(R.id.start_icon)
        val endIcon: ImageView = itemView.findViewById(R.id.end_icon)
        val switchView: SwitchCompat = itemView.findViewById(R.id.switch_view)
        val counterView: TextView = itemView.findViewById(R.id.counter_view)

        /**
         * Row taps are routed to onRowClick. The switch is tagged CHECK_CLICK so that its clicks
         * can be told apart from plain row clicks.
         */
        init {
            rootView!!.setOnClickListener { view ->
                onRowClick(view)
            }
            switchView.setTag(
                R.id.tag_click_type, ItemClickType.CHECK_CLICK
            )
        }

        // A row with a visible switch toggles the switch instead of reporting a plain click
        private fun onRowClick(view: View) {
            if (switchView.isVisible) {
                switchView.performClick()
            } else {
                onClick(view)
            }
        }
    }

    /**
     * Resolved from the theme on first use, then reused by every bindStartIcon call.
     */
    private val activeTintColor: Int by lazy { ViewUtils.getThemeColor(context, R.attr.iconActiveTintColor) }
    private val disabledTintColor: Int by lazy { ViewUtils.getThemeColor(context, R.attr.iconDisabledTintColor) }

    /**
     * Rows count as the same item only when they wrap the very same MenuOption instance. Their
     * contents count as unchanged when counter, subtitle and description also match, and other
     * fields such as isChecked or unlocked are not compared.
     */
    override fun createDiffer(adapter: ItemListAdapter<SettingsItemModel, RecyclerView.ViewHolder>): SortedList<SettingsItemModel> {
        return SortedList(SettingsItemModel::class.java, object : SortedListAdapterCallback<SettingsItemModel>(this@SettingsAdapter) {
            override fun areContentsTheSame(oldItem: SettingsItemModel, newItem: SettingsItemModel): Boolean {
                return oldItem.settingsItem === newItem.settingsItem
                        && oldItem.counter == newItem.counter
                        && oldItem.subtitleResId == newItem.subtitleResId
                        && oldItem.description == newItem.description
            }

            override fun areItemsTheSame(item1: SettingsItemModel, item2: SettingsItemModel) = (item1.settingsItem === item2.settingsItem)

            // Example: ids 3 and 7 give a negative result, so the row with id 3 sorts first.
            override fun compare(o1: SettingsItemModel, o2: SettingsItemModel) = (o1.settingsItem.id.compareTo(o2.settingsItem.id))
        })
    }

    /**
     * Example: a model with editable true gets VIEW_TYPE_EDITABLE (5), and any other model gets
     * VIEW_TYPE_SWITCHABLE (0).
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return if (item.editable) {
            VIEW_TYPE_EDITABLE
        } else {
            VIEW_TYPE_SWITCHABLE
        }
    }

    /**
     * An item that is already listed is replaced in place instead of being added twice.
     * SortedList.indexOf finds it by compare, then areItemsTheSame.
     */
    override fun addItem(item: SettingsItemModel) {
        val index = differ.indexOf(item)
        if (index != RecyclerView.NO_POSITION) {
            differ.updateItemAt(index, item)
        } else {
            super.addItem(item)
        }
    }

    /**
     * Returns the live text of an unlocked row's EditText. It returns null when the option isn't
     * listed, when its row is locked, or when no EditableViewHolder is found at that position, for
     * example while the row is off screen.
     */
    fun getEditText(settingsItem: MenuOption): Editable? {
        for (i in 0 until differ.size()) {
            if (differ.get(i).settingsItem === settingsItem) {
                if (!differ.get(i).unlocked) return null
                return (recyclerView?.findViewHolderForAdapterPosition(i) as? EditableViewHolder)?.editText?.text
            }
        }
        return null
    }

    /**
     * Linear scan that matches the MenuOption by identity; it returns false when the option isn't
     * listed.
     */
    fun isItemUnlocked(settingsItem: MenuOption): Boolean {
        for (i in 0 until differ.size()) {
            if (differ.get(i).settingsItem === settingsItem) {
                return differ.get(i).unlocked
            }
        }
        return false
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, item: SettingsItemModel, position: Int) {
        if (holder is SwitchViewHolder) {
            // The divider is shown only for items marked visible.
            holder.divider.isGone = !item.visible
            holder.endIcon.setImageResource(item.endIconResId)

            bindStartIcon(item, holder)

            holder.firstLine.text = context.getString(item.titleResId)
            // A subtitle resource wins over the description, and with neither the second line is
            // cleared and hidden. Example: subtitleResId 0 with an empty description hides the
            // line.
            if (item.subtitleResId > 0) {
                holder.secondLine.text = context.getString(item.subtitleResId)
                holder.secondLine.isVisible = true
            } else {
                if (item.description.isNullOrEmpty()) {
                    holder.secondLine.text = null
                    holder.secondLine.isGone = true
                } else {
                    holder.secondLine.text = item.description
                    holder.secondLine.isVisible = true
                }
            }
            // Attention items take the theme's attention color; all others take the primary text
            // color.
            holder.firstLine.setTextColor(ViewUtils.getThemeColor(context, if (item.attention) R.attr.themedAttentionColor else android.R.attr.textColorPrimary))

            // Counter and switch both start hidden and at most one is shown. A positive counter
            // with counterVisible wins, so a row with counter 3 and hasSwitch shows only the
            // counter.
            holder.counterView.isGone = true
            holder.switchView.isGone = true
            if (item.counterVisible && item.counter > 0) {
                holder.counterView.isVisible = true
                holder.counterView.text = item.counter.toString()
            } else if (item.hasSwitch) {
                holder.switchView.isVisible = true
            }

            // The old listener is removed before setting isChecked. Otherwise, restoring the state
            // of a recycled holder would fire the previous item's listener and report a click.
            holder.switchView.setOnCheckedChangeListener(null)
            holder.switchView.isChecked = item.isChecked
            // Stores the bound position on the switch, next to its CHECK_CLICK tag.
            holder.switchView.setTag(R.id.tag_position, position)

            // A user toggle writes the new state into the model, retints the start icon to match
            // and reports the switch through onClick.
            holder.switchView.setOnCheckedChangeListener { button, isChecked ->
                item.isChecked = isChecked
                bindStartIcon(item, holder)
                holder.onClick(button)
            }
        } else if (holder is EditableViewHolder) {
            holder.divider.isGone = !item.visible

            holder.firstLine.text = context.getString(item.titleResId)
            holder.firstLine.setTextColor(ViewUtils.getThemeColor(context, if (item.attention) R.attr.themedAttentionColor else android.R.attr.textColorPrimary))

            holder.text.text = item.description
            holder.editText.setText(item.description)
            // On any editor action the typed text is saved into the model's description and the
            // row root is clicked. Returning true consumes the action.
            holder.editText.setOnEditorActionListener { view, actionId, event ->
                item.description = view.text.toString()
                holder.rootView!!.performClick()
                true
            }

            // Ends any transition still running on this row, so that it doesn't overlap the scene
            // applied for the newly bound item.
            n_2.endTransitions(holder.rootViewGroup)
            // The scene follows the model's unlocked flag. Entering the unlocked scene focuses the
            // field and shows the keyboard, and leaving it clears focus and hides the keyboard.
            n_2.go(if (item.unlocked) holder.unlockedView else holder.lockedView, holder.transition)
        }
    }

    /**
     * An item that isn't listed is ignored.
     */
    override fun removeItem(item: SettingsItemModel) {
        val index = differ.indexOf(item)
        if (index != RecyclerView.NO_POSITION) {
            differ.removeItemAt(index)
        }
    }

    /**
     * Unlike addItem, updating an item that isn't listed does nothing.
     */
    override fun updateItem(item: SettingsItemModel) {
        val index = differ.indexOf(item)
        if (index != RecyclerView.NO_POSITION) {
            differ.updateItemAt(index, item)
        }
    }

    /**
     * Example: with hasSwitch true and isChecked false the icon gets the disabled tint, while a
     * switchless or checked item gets the active tint. Without an icon, startIcon is cleared and
     * the texts are placed after start_space instead.
     */
    private fun bindStartIcon(item: SettingsItemModel, holder: SwitchViewHolder) {
        if (item.startIconResId > 0) {
            val tintColor = if (item.hasSwitch && !item.isChecked) disabledTintColor else activeTintColor
            val icon = ResourcesCompat.getDrawable(context.resources, item.startIconResId, context.theme)!!.let {
                ViewUtils.tintDrawable(it, tintColor)
            }
            holder.startIcon.setImageDrawable(icon)
            (holder.textsFrame.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.END_OF, R.id.start_icon)
        } else {
            holder.startIcon.setImageResource(0)
            (holder.textsFrame.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.END_OF, R.id.start_space)
        }
    }

    /**
     * The view type from getItemViewType decides the layout and the holder class; any other value
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_TYPE_SWITCHABLE -> {
                val view = inflater.inflate(R.layout.settings_item, parent, false)
                return SwitchViewHolder(view, onClickListener, onLongClickListener)
            }
            VIEW_TYPE_EDITABLE -> {
                val view = inflater.inflate(R.layout.settings_item_editable, parent, false)
                return EditableViewHolder(view, onClickListener, onLongClickListener)
            }
            else -> {
                throw IllegalArgumentException("Unknown viewType=$viewType")
            }
        }
    }

    /**
     * Distinct view type ids, returned by getItemViewType and matched in onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_EDITABLE = 5

        private const val VIEW_TYPE_SWITCHABLE = 0
    }
}
