/*
 * Screen listing destinations as a collapsible, non-scrolling section. onViewCreated sets up the
 * adapter, the caption and the dividers, and then asks the presenter to reload. The presenter
 * answers through showItems, hideLoading and the error handler, and updateEmptyView hides the
 * caption when nothing is listed. Row clicks are forwarded to the presenter by click type.
 * listEnabled is the state shared between setAllExpanded and isExpanded.
 */
package zenvodor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.backups.flow.SettingsScenario
import app.restore.HasDisplayMode
import app.restore.ItemClickType
import app.restore.ListLayoutMode
import app.restore.Titled
import app.ui.list.DividerItemDecoration
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList
import app.pagination.DetailsModel

class LinkedDestinationsFragment : AbsListFragment<LinkedDestinationsPresenter, LinkedDestinationsView, DetailsModel, DestinationItem>(null), LinkedDestinationsView, Titled, ExpandableList, HasDisplayMode {

    companion object {
        /**
         * Always attaches an empty arguments Bundle, so arguments is non-null even though nothing
         * is passed.
         */
        fun create() = LinkedDestinationsFragment().apply {
            arguments = Bundle()
        }
    }

    override val expandMode: ExpandableList.ExpandMode
        get() = ExpandableList.ExpandMode.COLLAPSE
    override val isSelectable2: Boolean
        get() = true

    /**
     * Fixed at zero, whatever the adapter holds.
     */
    override val itemCount: Int
        get() = 0

    override val displayMode: ListLayoutMode
        get() = ListLayoutMode.REGULAR

    /**
     * Follows listEnabled, which starts true, so the section reads as expanded until
     * setAllExpanded(false) is called.
     */
    override val isExpanded: Boolean
        get() = listEnabled

    private val collapsible = true
    private var listEnabled = true

    private lateinit var headerView: TextView

    /**
     * The base class decides emptiness. The caption is hidden with the list, so an empty section
     * shows no header.
     */
    override fun updateEmptyView(): Boolean {
        val isEmpty = super.updateEmptyView()
        // headerView is assigned in onViewCreated, so this must not run before then.
        headerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
        return isEmpty
    }

    /**
     * The refresh flag is ignored, and every load rebuilds the list through the presenter.
     */
    override fun loadData(refresh: Boolean) {
        presenter.updateList()
    }

    override val isCollapsible: Boolean
        get() = collapsible

    override fun hideLoading() {
        dismissProgressDialog()
    }

    override fun setAllExpanded(expanded: Boolean) {
        listEnabled = expanded
    }

    /**
     * Items go in before the adapter footer; onViewCreated sets that footer to null.
     */
    override fun showItems(destinationsListItems: List<DestinationItem>) {
        addItems(destinationsListItems, adapter.footer)
    }

    override val selectedPosition: Int
        get() = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_destinations_for_archive_list, container, false)

    override val title: String
        get() = getString(R.string.fragment_linked_destinations_title)

    override fun initPresenter() {
        val linkedPresenter = LinkedDestinationsPresenter.create()
        // The scenario has to be in place before onDestinationSelected, which calls into it.
        linkedPresenter.setScenario(navigation.getScenario(SettingsScenario::class.java, requireContext(), fragmentNavigation))
        presenter = linkedPresenter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setLayoutManager(LinearLayoutManager(requireContext()))

        headerView = view.findViewById(R.id.caption)
        headerView.text = getString(R.string.linked_destinations_list_sub_header)

        // Only CLICK and LONG_CLICK reach the presenter, and every other click type does nothing.
        adapter =
            LinkedDestinationsAdapter(requireContext()) { itemClickType, destinationsListItem ->
                when (itemClickType) {
                    ItemClickType.CLICK -> presenter.onDestinationSelected(destinationsListItem)
                    ItemClickType.LONG_CLICK -> presenter.onDestinationLongClick(destinationsListItem)
                    else -> {}
                }
            }
        adapter.footer = null
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                R.dimen.di_list_space,
                R.attr.themedDividerColor,
                R.dimen.divider_height,
                R.id.texts_frame,
                R.id.root
            )
        )
        // Nested scrolling is turned off, so the list moves with its scrolling parent instead of
        // on its own.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)

        // Runs last, because results flow into showItems and updateEmptyView, which need the
        // adapter and headerView already set.
        presenter.reload()
    }
}
