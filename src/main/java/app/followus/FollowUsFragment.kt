/*
 * Hosts the follow-us list screen. It builds a FollowUsPresenter linked to the SettingsScenario
 * from navigation, and in onViewCreated it attaches a FollowUsAdapter whose plain clicks go to
 * presenter.onItemClick. The presenter then calls showErrorState, showItems and showEmptyState in
 * that order, and these drive the base list fragment's loading, adding and finishing steps.
 * presenter must already be set when onViewCreated reaches the adapter callback and loadItems. The
 * ExpandableList and HasDisplayMode members mostly return fixed values.
 */
package app.followus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.backups.flow.SettingsScenario
import app.pagination.DetailsModel
import app.restore.HasDisplayMode
import app.restore.ItemClickType
import app.restore.ListLayoutMode
import app.restore.Titled
import app.ui.list.DividerItemDecoration
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList

class FollowUsFragment : AbsListFragment<FollowUsPresenter, FollowUsView, DetailsModel, FollowUsItem>(null),
    FollowUsView, Titled, ExpandableList, HasDisplayMode {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(
            R.layout.fragment_follow_us, container, false
        )
        return view
    }

    /**
     * Read lazily because resources can be used only once the fragment is attached.
     */
    private val titleText: String by lazy {
        resources.getString(R.string.fragment_follow_us_title)
    }

    /**
     * Called last by loadItems; it finishes the load through baseFinishGet and asks titleHolder to
     * refresh the title.
     */
    override fun showEmptyState() {
        baseFinishGet()
        titleHolder.updateTitle()
    }

    override fun showItems(items: List<FollowUsItem>) {
        addItems(items, adapter.footer)
    }

    /**
     * loadItems calls this first, before any items are added; it passes the footer, which
     * onViewCreated sets to null, to showLoading.
     */
    override fun showErrorState() {
        showLoading(adapter.footer)
    }

    override val title: String
        get() = titleText

    override fun initPresenter() {
        val presenter: FollowUsPresenter = FollowUsPresenter.Factory.create()
        // The scenario supplies the open actions that the presenter's onItemClick calls for each
        // network.
        presenter.setScenario(navigation.getScenario(SettingsScenario::class.java, requireContext(), fragmentNavigation))
        this.presenter = presenter
    }

    /**
     * Left empty because the list is filled once by presenter.loadItems() at the end of onViewCreated.
     */
    override fun loadData(b: Boolean) {
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        setLayoutManager(LinearLayoutManager(requireContext()))
        adapter = (
            FollowUsAdapter(
                requireContext()
            ) { type, entity ->
                when (type) {
                    ItemClickType.CLICK -> presenter.onItemClick(entity)
                    else -> Unit
                }
            })
        // No footer row is used, so showItems and showErrorState pass this null footer on to the
        // base class.
        adapter.footer = null
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(
                DividerItemDecoration(
                        requireContext(),
                        R.dimen.di_list_space,
                        R.attr.themedDividerColor,
                        R.dimen.divider_height,
                        R.id.texts_frame,
                        R.id.texts_frame
                )
        )
        // Runs after the adapter is attached, because the presenter's callbacks add items through
        // adapter.
        presenter.loadItems()
    }

    override val itemCount: Int
        get() = 0

    override val expandMode: ExpandableList.ExpandMode
        get() = ExpandableList.ExpandMode.COLLAPSE

    override val isSelectable2: Boolean
        get() = true

    /**
     * Holds the last value given to setAllExpanded; the only place that reads it is isExpanded.
     */
    private var loading = false
    override fun setAllExpanded(value: Boolean) {
        loading = value

    }

    override val isExpanded: Boolean
        get() = loading

    override val isCollapsible: Boolean
        get() = true

    override val selectedPosition: Int
        get() = 0

    override val displayMode: ListLayoutMode
        get() = ListLayoutMode.HIDDEN

    companion object Factory {
        fun create(): FollowUsFragment {
            // setArguments always receives an empty Bundle here.
            return FollowUsFragment().apply {
                setArguments(Bundle())
            }
        }
    }
}
