/*
 * Loads destinations for which shouldMigrate(true) holds on the io scheduler. It maps each one to
 * a DestinationItem with a formatted date and hands the list to the view on the main thread. A
 * single tag tracks the load: updateList clears it before starting, doFinally clears it when the
 * load ends, and destroyView clears it as well.
 */
package zenvodor

import android.os.Bundle
import app.backup.model2.DateFormatter
import app.backups.flow.SettingsScenario
import app.restore.TaggedBaseView
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class LinkedDestinationsPresenter : TaggedBaseView<LinkedDestinationsView, SettingsScenario>() {
    companion object {
        fun create(): LinkedDestinationsPresenter =
            LinkedDestinationsPresenter().apply {
                arguments = Bundle()
            }
    }
    init {
        screenName = "ZenvoDorListPresenter"
    }

    fun onDestinationSelected(destinationsListItem: DestinationItem) {
        // A null name is passed on as an empty string.
        scenario.showDestinationDetails2(destinationsListItem.id, destinationsListItem.name ?: "")
    }

    fun reload() {
        updateList()
    }

    fun onDestinationLongClick(destinationsListItem: DestinationItem) {

    }

    fun updateList() {
        clearTag("UPDATE_LIST_TAG")
        val single = Single.fromCallable {
            destinationManager.destinations.filter { it.shouldMigrate(true) }.map {
                // A missing date gives the formatter null, and a null result becomes "", which
                // sorts before every non-empty date in the adapter. A non-string value makes the
                // cast throw, so the error branch runs.
                DestinationItem(it.id, it.type, it.name, DateFormatter.formatDate(it.metadata["date"] as String?) ?: "")
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                clearTag("UPDATE_LIST_TAG")
            }
        // On success the items are shown before loading is hidden. On failure loading is hidden
        // first, then the error is shown.
        val disposable = single.subscribe({
            viewState.showItems(it)
            viewState.hideLoading()
        }, {
            viewState.hideLoading()
            viewState.showError(it)
        })
        addDisposable("UPDATE_LIST_TAG", disposable)
    }

    /**
     * Clears the load tag before the base teardown runs.
     */
    override fun destroyView(force: Boolean) {
        clearTag("UPDATE_LIST_TAG")
        super.destroyView(force)
    }
}
