/*
 * Shows the children of one backed-up object as a list and keeps its presenter in a shared holder
 * so it can outlive this fragment. initPresenter runs first and reuses the held presenter unless
 * it targets another object, destination, archive or slice. onViewCreated then builds the list,
 * hands clicks to the presenter and asks it to load. The presenter answers through showProgress,
 * showItems and hideProgress. newInstance stores the target and a display name in the arguments.
 */
package desktop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.backup.model3.ItemId
import app.restore.ui.AbsBrowseResourcesFragment
import com.ralrorel.cyberb2c.R
import app.backups.flow.FilesScenario
import app.ui.list.DividerItemDecoration as ListDividerDecoration
import app.pagination.DetailsModel
import app.restore.ItemClickType as ClickType
import app.restore.Titled

internal class DesktopFragment : AbsBrowseResourcesFragment<DesktopListPresenter, DesktopListView, DetailsModel, DesktopListItem>(),
    DesktopListView, Titled {

    override fun initPresenter() {
        val presenters = presentersHolder
        var presenter = presenters.findScreen(DesktopListPresenter.PRESENTER_TAG) as DesktopListPresenter?
        if (presenter == null || presenter.isDifferentObject(repObjectId, diId, archiveId, sliceId)) {
            presenter = DesktopListPresenter.newInstance(repObjectId, diId, archiveId, sliceId)
            presenters.attachScreen(presenter)
        }
        // The scenario is set on new and reused presenters alike, so it always comes from this
        // fragment's current context and navigation.
        presenter.setScenario(navigation.getScenario(FilesScenario::class.java, requireContext(), fragmentNavigation))
        this.presenter = presenter
    }

    override val title: String get() = arguments?.getString("rep_object_name").orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_desktop_browse, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView(LinearLayoutManager(requireContext()))
        progressView = view.findViewById(R.id.progressView)
        // The presenter also serves as the adapter's SelectedItemsHolder. Click types other than
        // CLICK and LONG_CLICK are ignored.
        adapter = DesktopListAdapter(requireContext(), presenter) { clickType, item ->
            when (clickType) {
                ClickType.CLICK -> presenter.onItemClick(item)
                ClickType.LONG_CLICK -> presenter.onItemLongClick(item)
                else -> {}
            }
        }
        // With no footer, showProgress and showItems below pass null where they hand over
        // adapter.footer.
        adapter.footer = null
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(
            ListDividerDecoration(
                requireContext(), R.dimen.di_list_space, R.attr.themedDividerColor, R.dimen.divider_height,
                R.id.texts_frame, R.id.texts_frame
            ),
        )
        // reloadList does not reset the cache, so a reused presenter shows the items it already
        // holds instead of fetching again.
        presenter.reloadList()
    }

    override fun loadData(resetCache: Boolean) {
        super.loadData(resetCache)
        // A reset drops the presenter's cached items and forces a fresh load; otherwise cached
        // items are shown as they are.
        presenter.updateRestoreState(resetCache)
    }

    override fun showProgress() {
        showLoading(adapter.footer)
        // The swipe spinner is switched off so that only progressView signals loading.
        swipeRefreshLayout.isRefreshing = false
        progressView.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        hideLoading()
        progressView.visibility = View.GONE
    }

    override fun showItems(desktopListItems: List<DesktopListItem>) {
        addItems(desktopListItems, adapter.footer)
    }

    /**
     * Uses the same argument keys as the presenter's factory, plus the name that title reads back.
     */
    companion object DesktopFragmentFactory {
        fun newInstance(name: String, repositoryObjectId: ItemId, destinationId: String, archiveId: String, sliceId: Long): DesktopFragment =
            DesktopFragment().apply {
                arguments = Bundle().apply {
                    putString("di_id", destinationId)
                    putString("archive_id", archiveId)
                    putLong("slice_id", sliceId)
                    putSerializable("rep_object_id", repositoryObjectId)
                    putString("rep_object_name", name)
                }
            }
    }

    /**
     * Assigned in onViewCreated; calling showProgress or hideProgress before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressView: View
}
