/*
 * Screen listing the backup's message threads, driven by a ThreadsListFragment2 presenter that is
 * reused when the fragment is recreated for the same backup. initPresenter picks or creates that
 * presenter. onViewCreated then builds the RecyclerView with a ThreadsAdapter that uses the
 * presenter for both selection state and Glide, and asks it to load threads. The presenter calls
 * back through the MessagesView methods to show or hide the footer loader, append thread items and
 * refresh the title.
 */
package app.messages

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.backups.flow.FilesScenario
import app.pagination.DetailsModel
import app.restore.ItemClickType
import app.restore.MenuHost
import app.restore.Titled
import app.restore.ui.AbsBrowseResourcesFragment
import app.ui.list.DividerItemDecoration
import com.ralrorel.cyberb2c.R
import logging.Logger

class ThreadsListFragment : AbsBrowseResourcesFragment<ThreadsListFragment2, MessagesView, DetailsModel, ThreadItem>(),
    MessagesView, MenuHost, Titled {
    /**
     * Each reload gets a fresh RxPermissions bound to the current activity; activity!! throws if
     * the fragment is detached.
     */
    override fun loadData(isInvalidateList: Boolean) {
        super.loadData(isInvalidateList)
        presenter.updateList(isInvalidateList, com.tbruyelle.rxpermissions2.RxPermissions(activity!!), requireContext().contentResolver)
    }

    override val title: String get() = requireContext().getString(R.string.fragment_threads_list_title)

    override fun showProgress() {
        Logger.debug("onFinishGet")
        finishLoading()
    }

    override fun showMessages(threadsListItems: List<ThreadItem>) {
        Logger.debug("onNextItems: %s", threadsListItems.size)
        Logger.debug("Loading:" + (adapter.itemCount + threadsListItems.size))
        addItems(threadsListItems, null)

        // Refreshed after every appended batch so the title tracks the growing list.
        titleHolder.updateTitle()
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_threads_list, container, false)
    }

    override fun reloadMessages() {
        Logger.debug("onStartGet")
        showLoading(adapter.footer)
    }

    override fun showContent() {
        // Posted so the update runs after pending layout work; with no view nothing is scheduled.
        view?.post { titleHolder.updateTitle() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRecyclerView(LinearLayoutManager(requireContext()))
        recyclerView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        presenter.withDestination { /* do nothing */ }

        // The presenter serves as both the selection holder and the GlideHolder; click types other
        // than CLICK and LONG_CLICK are ignored.
        val adapter = ThreadsAdapter(requireContext(), presenter, { itemClickType, threadItem ->
            when (itemClickType) {
                ItemClickType.CLICK -> presenter.onItemClick(threadItem)
                ItemClickType.LONG_CLICK -> presenter.onItemLongClick(threadItem)
                else -> { }
            }
        }, presenter)

        setAdapter2(adapter)
        // Starts empty, so the list shows nothing until loadThreads delivers items.
        this.adapter.setItems(emptyList())
        recyclerView.adapter = this.adapter

        recyclerView.addItemDecoration(
            DividerItemDecoration(requireContext(),
            R.dimen.di_list_space,
            R.attr.themedDividerColor,
            R.dimen.divider_height,
            R.id.texts_frame,
            R.id.texts_frame)
        )

        // Runs last, after the adapter is attached, so delivered threads have a list to land in;
        // savedInstanceState is handed through unchanged.
        presenter.loadThreads(savedInstanceState, com.tbruyelle.rxpermissions2.RxPermissions(activity!!), requireContext().contentResolver)
    }

    override fun initPresenter() {
        // A presenter stored under this name is reused unless isDifferentBackup reports another
        // diId, archiveId or sliceId; after a rotation with the same three ids, the threads
        // already loaded are kept.
        var threadsListPresenter = presentersHolder.findScreen("ThreadsListPresenter") as ThreadsListFragment2?
        if (threadsListPresenter == null || threadsListPresenter.isDifferentBackup(diId, archiveId, sliceId)) {
            threadsListPresenter = ThreadsListFragment2.newInstance(diId, archiveId, sliceId)
            presentersHolder.attachScreen(threadsListPresenter)
        }

        // Set on every call, for a reused or a new presenter, so it always uses this fragment's
        // navigation.
        threadsListPresenter.setScenario(navigation.getScenario(FilesScenario::class.java,
            requireContext(),
            fragmentNavigation
        ))

        presenter = threadsListPresenter
    }

    companion object FACTORY {
        fun newInstance(destinationId: String, archiveId: String, sliceId: Long): ThreadsListFragment {
            val fragment = ThreadsListFragment()
            val args = Bundle()

            // The same keys MessagesListFragment.newInstance uses for these three values.
            args.putString("di_id", destinationId)
            args.putString("archive_id", archiveId)
            args.putLong("slice_id", sliceId)

            fragment.arguments = args
            return fragment
        }
    }
}
