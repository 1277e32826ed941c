/*
 * Lists the destinations that hold one archive and lets the user remove the archive from a
 * destination or open it from there. Each async job runs on the io scheduler, delivers to the main
 * thread, and then updates viewState. Each job is stored with addDisposable under its own tag key.
 * That key is cleared before the job starts and again in doFinally, so a repeated call replaces
 * the earlier job. Backup-state callbacks from the base class feed into updateList, which refuses
 * to start while a load is still tagged.
 */
package app.destinations

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.content.Context
import android.os.Bundle
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.NoArchiveFoundException
import com.ralrorel.mobile.ui.AbsWatchBackupFragment as AbsWatchBackupPresenter
import com.ralrorel.mobile.ui.AbsWatchBackupFragment.BackupState
import app.backup.model2.ErrorResult
import app.backup.model2.MaybeBase
import app.backup.model2.PresentMaybe
import app.backup.model3.Backup
import app.backup.model3.BackupPlan2
import app.backup.model3.Device as BackupSummary
import app.backup.model3.Computer
import app.backup.model3.RetrievalStrategy
import app.di.Destination
import app.backups.flow.FilesScenario
import app.backups.flow.MainNavigator
import app.login.LoginScreen
import app.zalvalix.ZalvaLixPresenter
import logging.Logger
import java.util.Arrays

class DestinationsListPresenter : AbsWatchBackupPresenter<DestinationsListView, FilesScenario>() {

  /**
   * Only entries whose first value equals archiveId trigger a reload. If a second entry matches
   * while the first reload is still tagged, updateList ignores it.
   */
  override fun showBackupInfos(mustUpdateList: List<Triple<String, String, BackupState>>) {
    Logger.debug("onMustUpdate " + mustUpdateList)
    for ((first) in mustUpdateList) {
      if (archiveId == first) {
        updateList()
      }
    }
  }

  override fun showDefaultView() {
    Logger.debug("onMustUpdateFull")
    updateList()
  }

  fun cancelArchiveDelete() {
    Logger.debug("cancelArchiveDelete")
    clearTag(REMOVE_ARCHIVE_KEY)
  }

  fun removeArchive(context: Context, destinationId: String) {
    Logger.debug("doRemoveArchive")
    viewState.showRemoveProgress()
    clearTag(REMOVE_ARCHIVE_KEY)
    // The steps run in this order: cancel the running backup, remove the archive, delete the
    // stored backup info, then ask isArchiveMissing. The Boolean from that last query decides
    // success or failure.
    val disposable = continuousBackupEngine.cancelBackup(destinationId)
        .andThen(archiveInteractor.removeArchive(destinationId, archiveId))
        .andThen(backupPlanInteractor.deleteBackupInfo(destinationId, archiveId))
        .andThen(backupPlanInteractor.isArchiveMissing(destinationId, archiveId))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { clearTag(REMOVE_ARCHIVE_KEY) }
        .subscribe({ success ->
          viewState.hideProgress()
          // The list is refreshed after a success and after a reported failure. It is not
          // refreshed when the chain throws.
          if (success) viewState.showRemoveSuccess() else viewState.showRemoveFailed()
          updateList()
        }) { t ->
          viewState.hideProgress()
          viewState.showError(t)
        }
    addDisposable(REMOVE_ARCHIVE_KEY, disposable)
  }

  // Tells whether the given archive or destinations differ from the current ones.
  fun updateIds(archiveId: String, archiveName: String, destinationsIds: Array<String>): Boolean {
    // Only the ids are compared, and archiveName is not, so changing just the name returns false.
    // Arrays.equals is order-sensitive, so ["a","b"] against ["b","a"] returns true.
    return this.archiveId != archiveId || !Arrays.equals(destinationItemsIds, destinationsIds)
  }

  fun openArchive(destinationsListItem: DestinationsListItem,
                  zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>) {
    startOpenArchive(destinationsListItem.id, archiveId, zalvaLixPresenter)
  }

  fun onDestinationClick(destinationsListItem: DestinationsListItem) {
    viewState.showDestinationDetails(destinationsListItem)
  }

  private fun onError(e: Throwable) {
    viewState.onFinishGet()
    viewState.showError(e)
    if (e is NoArchiveFoundException) {
      scenario.restoreBackup()
    }
  }

  /**
   * An ErrorResult shows its error and leaves archive null, so that destination is still listed,
   * flagged as having no archive.
   */
  private fun onNextItem(m: Pair<Destination, MaybeBase<Backup?>>) {
    val destination = m.first
    val backup = m.second
    var archive: Backup? = null
    if (backup is PresentMaybe<*>) {
      archive = backup.value as Backup
    } else if (backup is ErrorResult<*>) {
      viewState.showError(backup.error)
    }
    val isNoArchive: Boolean
    val status: String?
    val size: Long?
    if (archive is Computer) {
      // The status comes only from a cached last backup. If nothing is cached, the status is null
      // while the size is still set.
      val lastBackup: BackupSummary? = archive.getLastBackup(
          RetrievalStrategy.ONLY_CACHED_WITH_NULL)
      size = archive.size
      status = if (lastBackup != null) lastBackup.status else null
      isNoArchive = false
    } else if (archive is BackupPlan2) {
      status = archive.status
      size = archive.size
      isNoArchive = false
    } else if (archive == null) {
      size = null
      status = null
      isNoArchive = true
    } else {
      // An unrecognised Backup subtype adds no row. Instead onError shows the error and ends the
      // loading state.
      onError(RuntimeException("Bad archive with id=$archiveId"))
      return
    }
    val item = DestinationsListItem(destination.id, destination.type,
        destination.name, size, status, isNoArchive)
    viewState.showDestinations(item)
  }

  private fun startOpenArchive(destinationId: String, archiveId: String,
                               presenter: ZalvaLixPresenter<MainNavigator>) {
    viewState.showOpenProgress()
    clearTag(OPEN_ARCHIVE_KEY)
    // The stream is expected to emit one pair of destination and archive. The defer means onError
    // runs only if the stream completes empty. In that case a NoArchiveFoundException also
    // triggers scenario.restoreBackup.
    val disposable = archiveInteractor.removeArchiveFromDestinations(arrayOf(destinationId), archiveId)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { clearTag(OPEN_ARCHIVE_KEY) }
        .switchIfEmpty(Observable.defer { onError(NoArchiveFoundException(archiveId)); Observable.empty() })
        .subscribe({
          val destinationByStorageId = it.first
          val archive = it.second!!
          viewState.hideOpenProgress()
          // The destination is set on the presenter and its options applied before needsPassword
          // is asked.
          presenter.destinationItem = destinationByStorageId
          destinationByStorageId.setOptions(presenter)
          // A destination that needs a password goes to the password flow, which also gets the
          // archive's item id. Otherwise the slices screen opens directly, with BACKUPS_LIST as
          // its origin.
          if (presenter.needsPassword(destinationByStorageId, archive)) {
            scenario.openArchiveForPassword(presenter, destinationByStorageId, archive.id,
                archive.deviceName, archive.itemId, archive is Computer)
          } else {
            // A destination with no name is passed with an empty name.
            scenario.openArchiveForSlices(destinationByStorageId.id, destinationByStorageId.name.orEmpty(),
                archive.id, archive.deviceName, archive is Computer, LoginScreen.BACKUPS_LIST)
          }
        }, {
          viewState.hideOpenProgress()
          viewState.showError(it)
        }, { viewState.hideOpenProgress() })
    addDisposable(OPEN_ARCHIVE_KEY, disposable)
  }

  fun updateList() {
    // At most one load runs at a time. The tag is released in doFinally.
    if (hasTag(UPDATE_LIST_KEY)) {
      Logger.info("Ignore updateList() process because has active one")
      return
    }
    Logger.debug("updateList()")
    viewState.onStartGet()
    clearTag(UPDATE_LIST_KEY)
    // Each destination result is passed to onNextItem as it arrives. Both onError and the
    // completion end with onFinishGet.
    val disposable = archiveInteractor.findArchiveInDestinations(*destinationItemsIds, archiveId = archiveId)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { clearTag(UPDATE_LIST_KEY) }
        .subscribe(::onNextItem, ::onError, viewState::onFinishGet)
    addDisposable(UPDATE_LIST_KEY, disposable)
  }

  init {
    screenName = TAG
    // Injection happens at construction, so the interactors and engine are set before any method
    // uses them.
    App.getAppComponent().inject(this)
  }

  companion object {
    private val TAG: String = "DestinationsListPresenter"

    fun getTag(): String? {
      return TAG
    }

    private val UPDATE_LIST_KEY: String = "UPDATE_LIST_TAG"
    private val OPEN_ARCHIVE_KEY: String = "OPEN_ARCHIVE_TAG"
    private val REMOVE_ARCHIVE_KEY: String = "REMOVE_ARCHIVE_TAG"

    fun newInstance(
        archiveId: String, archiveName: String,
        destinationsIds: Array<String>): DestinationsListPresenter {
      val presenter = DestinationsListPresenter()
      val arguments = Bundle()
      arguments.putString("archive_id", archiveId)
      arguments.putString("archive_name", archiveName)
      arguments.putStringArray("di_ids", destinationsIds)
      // Stores the archive id and name under "archive_id" and "archive_name", and the destination
      // ids under "di_ids".
      presenter.arguments = arguments
      return presenter
    }
  }
}
