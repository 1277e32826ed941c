/*
 * Loads the calendars of one backup slice off the main thread and feeds them to a
 * CalendarsListView. updateRestoreState is the single entry point. It serves cached items when
 * present; otherwise it chains destination lookup, backup choice and disk listing into one Rx
 * pipeline tagged GET_LIST_TASK_TAG, which turns away overlapping loads until doFinally clears the
 * tag. Results are appended to the base's item list, so a later non-forced call reuses them.
 */
package calendar.ui

import restore.RestorableItem
import android.os.Bundle
import app.backup.model2.PermissionHelper
import app.model.ResourceKind
import app.restore.toMainThreadObservable
import com.ralrorel.mobile.ui.ErrorHandler
import com.ralrorel.mobile.ui.RestoreSelectionPresenter
import logging.Logger2
import app.backup.model3.Device
import app.backup.model3.RetrievalStrategy
import io.reactivex.Observable as o_2
import io.reactivex.Single as t_2
import java.util.EnumSet

class CalendarsListPresenter : RestoreSelectionPresenter<CalendarItem, CalendarsListView>(EnumSet.of(ResourceKind.Calendars)) {
    private var destinationName: String? = null
    private var initialLoad = true

    init {
        screenName = "CalendarsListPresenter"
    }

    fun loadCalendars(bundle: Bundle?) {
        updateRestoreState(false)
    }

    override fun selectItem(item: CalendarItem) {
        Logger2.info("onClickImpl " + item)
    }


    override fun updateRestoreState(forceRefresh: Boolean) {
        (viewState as CalendarsListView).onStartGet()
        if (hasTag("GET_LIST_TASK_TAG")) {
            Logger2.warn("Ignore updateList($forceRefresh) process because has active one")
            return
        }
        Logger2.info("updateList($forceRefresh)")
        if (forceRefresh) {
            getItems().clear()
        }
        // Cached items end the call at once: they are shown and loading is finished with no new
        // fetch.
        if (!getItems().isEmpty()) {
            (viewState as CalendarsListView).showItems(filterItems(getItems()))
            (viewState as CalendarsListView).onGetFinished()
            release()
            return
        }
        val destinationSingle =
            t_2.fromCallable { destinationManager.getDestinationById(diId) }
        val disksSingle = destinationSingle.doOnSuccess { destinationItem ->
            destinationName = destinationItem.name
            (viewState as CalendarsListView).scrollToTop()
        }
        val calendarsSource = disksSingle.flatMapObservable { destinationItem ->
            val computer = destinationItem.certificates.getComputer(archiveId, forceRefresh)
            var dstDevice: Device?
            if (sliceId == -1L) {
                dstDevice = computer?.getLastBackup(RetrievalStrategy.CACHED_REFRESH_IF_NULL)
            } else {
                dstDevice = computer?.listBackups(false)?.firstOrNull { it.hostName.toLongOrNull() == sliceId }
            }
            if (dstDevice != null) {
                val disks = dstDevice.getDisks(false, initialLoad)
                if (disks != null) {
                    return@flatMapObservable disks.toMainThreadObservable()
                }
            }
            // A missing computer, backup or disk list gives an empty stream, so only the
            // completion handler runs and loading ends with nothing added.
            return@flatMapObservable o_2.empty()
        }
        val calendarsResult = calendarsSource.map { calendars ->
            val cornerCases = HashSet<String>()
            val calendarItems = ArrayList<CalendarItem>()
            for (calendar in calendars) {
                val item = CalendarItem(calendar)
                item.isChecked = isItemSelected(item)
                // the first calendar of each name is preceded by a header row
                if (cornerCases.add(item.name)) {
                    // The header is a second item built from the same calendar, flagged isSelected
                    // and made unselectable. For example, calendars Work/Home and Work/Office give
                    // one Work header followed by both rows.
                    val selectedItem = CalendarItem(calendar)
                    selectedItem.isSelected = true
                    selectedItem.selectableRow = false
                    calendarItems.add(selectedItem)
                }
                calendarItems.add(item)
            }

            return@map calendarItems
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally { clearTag("GET_LIST_TASK_TAG") }
        // Each batch is appended before showing. Errors and completion both end loading and call
        // release, while doFinally frees the tag in either case.
        val disposable = calendarsResult.subscribe({ calendarItems ->
            getItems().addAll(calendarItems)
            (viewState as CalendarsListView).showItems(filterItems(getItems()))
        }, { e ->
            (viewState as CalendarsListView).onGetFinished()
            (viewState as ErrorHandler).showError(e)
            release()
        }) {
            (viewState as CalendarsListView).onGetFinished()
            release()
        }
        addDisposable("GET_LIST_TASK_TAG", disposable)
    }

    companion object {
        fun newInstance(destinationId: String, archiveId: String, backupId: Long): CalendarsListPresenter {
            val presenter = CalendarsListPresenter()
            val bundle = Bundle()
            bundle.putString("di_id", destinationId)
            bundle.putString("archive_id", archiveId)
            bundle.putLong("slice_id", backupId)
            presenter.arguments = bundle
            return presenter
        }
    }

    /** SelectedItemsHolder's question, answered by the base's selection. */
    override fun hasSelection(): Boolean = hasSelection

    /**
     * No filtering: every loaded item, headers included, is shown.
     */
    override fun filterItems(list: List<CalendarItem>): List<CalendarItem> = list

    /**
     * Restoring asks for the calendar permissions whatever items are chosen.
     */
    override fun buildPermissionsSet(itemsToRestore: Collection<Pair<String, RestorableItem>>) =
        PermissionHelper.getKindPermissions(ResourceKind.Calendars)
}
