/*
 * Loads the details of one destination in the background, pushes them to a DetailsView and runs
 * the sign-out that unlinks that destination. Work is tracked by two tags, GET_DETAILS_TAG and
 * UNLINK_TAG. The fragment calls restoreState after its views exist, which reloads the details and
 * shows progress again if an unlink is still tagged.
 */
package app.details

import android.os.Bundle
import app.backup.model2.DateFormatter
import app.backups.flow.SettingsScenario
import app.di.DestinationType
import logging.Logger2
import app.restore.TaggedBaseView
import com.ralrorel.mobile.App
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import io.reactivex.Single as t_2

class DetailsPresenter : TaggedBaseView<DetailsView, SettingsScenario>() {
    init {
        screenName = "DetailsViewPresenter"
        App.component().inject(this)
    }

    /**
     * The bundle is not read; the state that carries over is the presenter itself and its tags.
     */
    fun restoreState(bundle: Bundle?) {
        loadDetails()
        resumeUnlink()
    }

    private fun resumeUnlink() {
        if (hasTag("UNLINK_TAG")) {
            viewState.showProgress()
        }
    }

    private fun loadDetails() {
        clearTag("GET_DETAILS_TAG")
        addDisposable(
            "GET_DETAILS_TAG", t_2.fromCallable { fetchDetailsInfo() }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally { clearTag("GET_DETAILS_TAG") }
                .subscribe({ detailsInfo ->
                    var dateStr = DateFormatter.formatDate(detailsInfo.date)
                    // When DateFormatter returns null, the raw metadata string is shown instead.
                    if (dateStr == null) {
                        dateStr = detailsInfo.date
                    }
                    viewState.setDate(dateStr)
                    viewState.setIp(detailsInfo.ip)
                    viewState.setHost(detailsInfo.host)
                    viewState.setLogin(detailsInfo.login)
                }) { throwable -> viewState.showError(throwable) })
    }

    @Throws(UnsupportedEncodingException::class)
    private fun fetchDetailsInfo(): DetailsInfo {
        val dest = destinationManager.getDestinationById(getDiId())
        val info = DetailsInfo()
        val date = dest.metadata["date"] as String?
        if (date != null) {
            info.date = date
        }
        if (dest.type === DestinationType.LOCAL) {
            val ifPort = dest.taskScheduler.getVersionPair()
            if (ifPort != null) {
                info.ip = ifPort.first.toString() + ":" + ifPort.second
            }
        } else if (dest.type === DestinationType.CLOUD) {
            info.login = dest.taskScheduler.getFrom()
        }
        val url = dest.taskScheduler.getPlatform()
        if (url != null) {
            info.host = URLDecoder.decode(url, "UTF-8")
        }
        return info
    }

    fun requestUnlink(name: String?) {
        viewState.showUnlinkDialog(name)
    }

    fun doUnlink() {
        // Progress is shown before the duplicate check, so a repeated call still leaves the
        // overlay up while the first unlink runs; that first unlink hides it when it ends.
        viewState.showProgress()
        if (hasTag("UNLINK_TAG")) {
            Logger2.warning("Ignore 'doUnlink' process because has active one")
            return
        }
        Logger2.info("doUnlink")
        // doAfterTerminate clears the tag and hides progress after both success and error; only
        // success moves the scenario on.
        addDisposable(
            "UNLINK_TAG", getSignOutCompletable(getDiId()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doAfterTerminate { clearTag("UNLINK_TAG"); viewState.hideProgress() }
                .subscribe({ scenario.onUnlinkDestinationFromDetails() }) { throwable -> viewState.showError(throwable) })
    }

    fun isDifferentDestination(destinationItemId: String): Boolean {
        return getDiId() != destinationItemId
    }

    /**
     * An unlink keeps running when the view is retained, so resumeUnlink can show its progress
     * later. Details are always dropped because restoreState loads them again.
     */
    override fun destroyView(isRetainState: Boolean) {
        if (!isRetainState) {
            clearTag("UNLINK_TAG")
        }
        clearTag("GET_DETAILS_TAG")
        super.destroyView(isRetainState)
    }

    companion object DetailsPresenterFactory {

        fun create(diId: String): DetailsPresenter {
            val presenter = DetailsPresenter()
            val bundle = Bundle()
            bundle.putString("di_id", diId)
            presenter.arguments = bundle
            return presenter
        }
    }

    private class DetailsInfo {
        var date: String
        var ip: String? = null
        var host: String
        var login: String? = null

        init {
            // Both host and date start as empty strings, which keeps the non-null setHost and
            // setDate calls valid when data is missing.
            host = ""
            date = host
        }
    }
}
