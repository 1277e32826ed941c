/*
 * Screen listing the notification switches in a RecyclerView. initPresenter reuses or creates the
 * NotificationsPresenter and gives it a SettingsScenario. onViewCreated sets up the adapter, which
 * forwards clicks to that presenter, and then asks the presenter to load. The presenter answers
 * through showItems, which appends the rows. Because onViewCreated uses the presenter,
 * initPresenter must have run first.
 */
package notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import app.backups.flow.SettingsScenario
import app.pagination.DetailsModel
import app.restore.HasDisplayMode
import app.restore.HasTitle
import app.restore.ItemClickType
import app.restore.ListLayoutMode
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList
import logging.Logger2
import settings.ui.SettingsAdapter
import settings.ui.SettingsItemModel

@Suppress("RemoveEmptyPrimaryConstructor", "unused")
class NotificationsSettingsFragment() : AbsListFragment<NotificationsPresenter, NotificationsView, DetailsModel, SettingsItemModel>(null),
    NotificationsView, HasTitle, ExpandableList , HasDisplayMode {

    /**
     * These list-behaviour members are fixed values; only isExpanded changes, through
     * setAllExpanded, and nothing in this class reads it.
     */
    override val isSelectable2: Boolean = true

    override val isCollapsible: Boolean = true

    override val selectedPosition: Int = 0

    override val itemCount: Int = 0

    override val expandMode: ExpandableList.ExpandMode = ExpandableList.ExpandMode.COLLAPSE
    override var isExpanded: Boolean = false

    override fun setAllExpanded(isExpanded: Boolean) {
        this.isExpanded = isExpanded
    }

    val iconResId: Int = 0

    val menuResId: Int = 0

    override val displayMode: ListLayoutMode = ListLayoutMode.REGULAR

    /**
     * getString needs an attached context, so lazy defers it to the first read and then keeps that
     * string.
     */
    override val title: String by lazy {
        getString(R.string.fragment_notifications_settings_title)
    }

    companion object {
        /**
         * The screen takes no inputs, so arguments is just an empty Bundle.
         */
        fun newInstance(): NotificationsSettingsFragment = NotificationsSettingsFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_notifications_settings, container, false)

    override fun initPresenter() {
        val tag = "NotificationsPresenter"
        // A presenter already attached under this tag is reused; only when none is found is a new
        // one created and attached.
        var presenter = presentersHolder.findScreen(tag) as? NotificationsPresenter
        if (presenter == null) {
            presenter = NotificationsPresenter()
            presentersHolder.attachScreen(presenter)
        }

        // The scenario is set on every call, for a reused presenter as well as a new one.
        presenter.setScenario(
            navigation.getScenario(
                SettingsScenario::class.java,
                requireContext(),
                fragmentNavigation
            )
        )
        this.presenter = presenter
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setLayoutManager(LinearLayoutManager(requireContext()))
        // CLICK and CHECK_CLICK both end in the presenter's handleSettingChange; any other click
        // type is ignored.
        adapter = SettingsAdapter(requireContext()) { clickType, it ->
            when (clickType) {
                ItemClickType.CLICK -> {
                    presenter.handleClick(it)
                }
                ItemClickType.CHECK_CLICK -> {
                    presenter.handleCheckClick(it)
                }
                else -> {
                }
            }
        }
        // No footer; showItems passes this null on to addItems.
        adapter.footer = null
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false

        val itemAnimator = DefaultItemAnimator()

        recyclerView.itemAnimator = itemAnimator
        // This comes last so the adapter is already assigned when the presenter calls showItems;
        // the saved state is passed on but the presenter ignores it.
        presenter.loadSettings(savedInstanceState)
    }

    /**
     * Refreshing only logs; rows come solely from the presenter's loadSettings.
     */
    override fun loadData(refresh: Boolean) {
        Logger2.logCall("updateList")
    }

    override fun showItems(settingsListItems: List<SettingsItemModel>) {
        // The footer was set to null in onViewCreated, so addItems receives null here.
        addItems(settingsListItems, adapter.footer)
    }
}
