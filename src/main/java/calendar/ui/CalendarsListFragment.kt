/*
 * Screen listing the calendars of one backup for restore. The arguments set by newInstance carry
 * the destination, archive and slice ids. initPresenter reuses or creates the presenter for them,
 * and onViewCreated wires the adapter, whose clicks go to that presenter, before asking it to
 * load. The presenter then calls back through CalendarsListView: onStartGet shows a loading
 * footer, showItems adds a batch and refreshes the title, and onGetFinished hides loading.
 */
package calendar.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.backups.flow.FilesScenario
import app.pagination.DetailsModel
import app.restore.ItemClickType as ClickType
import app.restore.Titled
import app.restore.ui.AbsBrowseResourcesFragment
import app.ui.list.DividerItemDecoration
import com.ralrorel.cyberb2c.R
import logging.Logger2

class CalendarsListFragment : AbsBrowseResourcesFragment<CalendarsListPresenter, CalendarsListView, DetailsModel, CalendarItem>(),
    CalendarsListView, Titled {
    override val title: String
        get() = context.getString(R.string.fragment_calendars_list_title)


    override fun showItems(contactsListItems: List<CalendarItem>) {
        Logger2.info("onNextItems: %s", contactsListItems.size)
        addItems(contactsListItems, null)
        titleHolder.updateTitle()
    }

    override fun onGetFinished() {
        Logger2.info("onFinishGet")
        hideLoading()
    }

    override fun onStartGet() {
        Logger2.info("onStartGet")
        showLoading(adapter.footer)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_calendars_list, container, false)
    }

    override fun initPresenter() {
        // The presenter is looked up by the screen name set in its init block, so it outlives
        // fragment recreation; it is replaced only when missing or bound to another destination,
        // archive or slice.
        var presenter = presentersHolder.findScreen("CalendarsListPresenter") as CalendarsListPresenter?
        if (presenter == null || presenter.isDifferentBackup(diId, archiveId, sliceId)) {
            presenter = CalendarsListPresenter.newInstance(diId, archiveId, sliceId)
            presentersHolder.attachScreen(presenter)
        }
        // The scenario is set on every call, whether the presenter was reused or new.
        presenter.setScenario(navigation.getScenario(FilesScenario::class.java, context, fragmentNavigation))
        this.presenter = presenter
    }

    override fun loadData(forceRefresh: Boolean) {
        super.loadData(forceRefresh)
        // super.loadData runs before the presenter's update, which clears cached items first when
        // forceRefresh is true.
        presenter.updateRestoreState(forceRefresh)
    }

    override fun scrollToTop() {
        // Posting defers the title refresh to the view's message queue; with no view, nothing
        // happens.
        view?.post { titleHolder.updateTitle() }
    }

    companion object {
        fun newInstance(destinationId: String, archiveId: String, backupId: Long): CalendarsListFragment {
            val fragment = CalendarsListFragment()
            val bundle = Bundle()
            // Same keys as CalendarsListPresenter.newInstance writes.
            bundle.putString("di_id", destinationId)
            bundle.putString("archive_id", archiveId)
            bundle.putLong("slice_id", backupId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        initRecyclerView(LinearLayoutManager(context))
        recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        setAdapter2(CalendarsAdapter(context, presenter) { clickType: ClickType, calendarsListItem: CalendarItem ->
            when (clickType) {
                ClickType.CLICK -> presenter.onItemClick(calendarsListItem)
                ClickType.LONG_CLICK -> presenter.onItemLongClick(calendarsListItem)
                else -> {}
            }
        })
        // The adapter starts without a footer; onStartGet shows loading through
        // adapter.footer.
        adapter.footer = null
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                context, R.dimen.di_list_space, R.attr.themedDividerColor,
                R.dimen.divider_height, R.id.name, R.id.name
            )
        )
        // Loading starts only after the adapter is attached, so the first onStartGet and showItems
        // reach a live list.
        presenter.loadCalendars(bundle)
    }
}
