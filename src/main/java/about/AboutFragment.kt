/*
 * Hosts the About screen: version, release and build text above a list of tappable rows.
 * onViewCreated binds the text views and sets up the layout manager, AboutAdapter and divider. It
 * then calls presenter.populate(), which pushes the text and rows back through the AboutView
 * methods. Plain CLICK taps go to presenter.onItemClick, and every other click type is ignored.
 * The ExpandableList state is only a stored flag, written by setAllExpanded and read by
 * isExpanded.
 */
package about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList
import app.backups.flow.SettingsScenario
import app.ui.list.DividerItemDecoration
import logging.Logger2
import app.pagination.DetailsModel
import app.restore.ItemClickType
import app.restore.Titled

class AboutFragment : AbsListFragment<AboutPresenter, AboutView, DetailsModel, AboutItem>(null), AboutView, Titled, ExpandableList {
    override val title: String
        get() = requireContext().getString(R.string.fragment_about_title)
    override val selectedPosition: Int
        get() = 0
    override val isSelectable2: Boolean
        get() = true
    override val expandMode: ExpandableList.ExpandMode
        get() = ExpandableList.ExpandMode.COLLAPSE
    private var expanded: Boolean = false
    override val isExpanded: Boolean
        get() = expanded
    override val isCollapsible: Boolean
        get() = true
    /**
     * Reports 0 however many rows the adapter holds.
     */
    override val itemCount: Int
        get() { return 0 }
    /**
     * These views are set in onViewCreated; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var aboutFrame: ConstraintLayout
    private lateinit var version: TextView
    private lateinit var released: TextView
    private lateinit var build: TextView

    /**
     * The scenario is attached before the presenter is stored, because onItemClick relies on it
     * for every row tap.
     */
    override fun initPresenter() {
        val presenter = AboutPresenter.newInstance()
        presenter.setScenario(navigation.getScenario(SettingsScenario::class.java, requireContext(), fragmentNavigation))
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        aboutFrame = view.findViewById(R.id.about_frame)
        version = view.findViewById(R.id.about_version)
        released = view.findViewById(R.id.about_released)
        build = view.findViewById(R.id.about_build)
        // The layout manager and adapter must be in place before presenter.populate() below.
        // Populate calls showItems and updateAboutLayout, which read adapter.footer and
        // adapter.isEmpty.
        setLayoutManager(LinearLayoutManager(requireContext()))
        // Only CLICK reaches the presenter; long clicks and any other click type do nothing.
        adapter = AboutAdapter(requireContext()) { clickType: ItemClickType, aboutListItem: AboutItem ->
            when (clickType) {
                ItemClickType.CLICK -> {
                    presenter.onItemClick(aboutListItem)
                }
                else -> {}
            }
        }
        // Starts with no rows, so adapter.isEmpty stays true until populate adds them.
        adapter.setItems(emptyList())
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), R.dimen.di_list_space, R.attr.themedDividerColor, R.dimen.divider_height, R.id.texts_frame, R.id.texts_frame))
        // Turns off nested scrolling on the list so it does not take part in nested scrolling with
        // its parent.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        presenter.populate()
    }

    override fun showItems(aboutListItems: List<AboutItem>) {
        // Adds the rows through the base addItems together with the adapter footer; populate shows
        // loading in that footer first through refreshItems.
        addItems(aboutListItems, adapter.footer)
    }

    override fun refreshItems() {
        showLoading(adapter.footer)
    }

    override fun setVersion(s: String) {
        // The version string is inserted as the format argument of the about_version resource;
        // setReleased and setBuild do the same with their own resources.
        version.text = getString(R.string.about_version, s)
    }

    override fun setReleased(s: String) {
        released.text = getString(R.string.about_released, s)
    }

    override fun setBuild(s: String) {
        build.text = getString(R.string.about_build, s)
    }

    override fun updateAboutLayout() {
        aboutFrame.requestLayout()
        // With no rows, the frame's bottomToBottom constraint is set to the parent and the list is hidden. With
        // rows, bottomToBottom is unset and the list is shown. The title is refreshed in both cases.
        if (adapter.isEmpty) {
            val lpTitle = aboutFrame.layoutParams as ConstraintLayout.LayoutParams
            lpTitle.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            recyclerView.visibility = View.GONE
        } else {
            val lpTitle = aboutFrame.layoutParams as ConstraintLayout.LayoutParams
            lpTitle.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            recyclerView.visibility = View.VISIBLE
        }
        titleHolder.updateTitle()
    }

    override fun loadData(refresh: Boolean) {
        // Only logs. The rows come from populate in onViewCreated, not from here.
        Logger2.log("updateList")
    }

    /**
     * Only stores the flag; no rows are expanded or collapsed here.
     */
    override fun setAllExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    companion object {
        /**
         * Gives the fragment an empty arguments bundle.
         */
        fun newInstance(): AboutFragment {
            val fragment = AboutFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
