/*
 * Presenter behind the archive password screen, built on the shared base ZalvaLixPresenter.
 * bindViewState caches the Destination for migrationArchiveId, and the listener set in init relies
 * on that cache. When a password is used, the optional storing runs on the io scheduler, and the
 * archive is then opened through the scenario on the main thread.
 */
package app.destinations

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.os.Bundle
import app.zalvalix.ZalvaLixView
import app.zalvalix.ZalvaLixPresenter as BaseZalvaLixPresenter
import app.login.LoginScreen as ArchiveOpenReason
import app.backup.model3.ItemId
import app.backups.flow.FilesScenario
import app.di.Destination

public class ZalvaLixPresenter : BaseZalvaLixPresenter<FilesScenario>() {
  public override fun bindViewState(viewState: ZalvaLixView) {
    super.bindViewState(viewState)
    
    // Skips the lookup when the cached destination already matches, so binding again does not
    // query the manager.
    if (destinationItem?.id == migrationArchiveId) return
    
    destinationItem = destinationManager.getDestinationById(migrationArchiveId)
  }
  
  init {
    screenName = "ZalvaLixFragmentPresenter"
    passwordUsedListener = (object : BaseZalvaLixPresenter.PasswordUsedListener {
      public override fun onPasswordUsed2(destinationId: String, archiveId: String, password: String, rememberPassword: Boolean) {
        // Needs bindViewState to have run first; if destinationItem is still null, this throws.
        val destination: Destination = destinationItem!!
        // The archive is opened even when storing the password fails
        val savePasswordAction: (Throwable) -> Unit = { savePassword(destination, archiveId) }
        // observeOn moves both handlers to the main thread before they touch the scenario; the
        // success path reaches savePassword through retrySave.
        io.reactivex.Completable.fromCallable(java.util.concurrent.Callable{ saveZalvaLix(rememberPassword, destination, archiveId, password) }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ retrySave(destination, archiveId) }, { error -> savePasswordAction(error) })
      }
      
      public override fun onEnterCancelled2(destinationId: String, archiveId: String) {}
    })
  }
  
  private fun saveZalvaLix(needsToRetain: Boolean, destination: Destination, archiveId: String, password: String) {
    // Writes only when the user asked to remember the password; otherwise the Completable
    // completes without storing anything.
    if (needsToRetain == true) destination.statistics.putZalvaLixSync(archiveId, password)
  }
  
  private fun retrySave(destination: Destination, archiveId: String) {
    savePassword(destination, archiveId)
  }
  
  private fun savePassword(destination: Destination, archiveDisplayName: String) {
    // The archive id arrives here as archiveDisplayName; a null destination name throws at the !!.
    scenario.openArchiveForSlices(destination.id, destination.name!!, archiveDisplayName, diId, true, ArchiveOpenReason.ARCHIVE_PASSWORD)
  }
  
  companion object {
    /**
     * Both di_id and migration_archive_id hold the destination id, so the fragment's reuse check
     * in initPresenter matches a presenter made for its own destination.
     */
    public fun create(destinationItemId: String, archiveId: String, repositoryObjectId: ItemId, archiveName: String): ZalvaLixPresenter {
      val presenter: ZalvaLixPresenter = ZalvaLixPresenter()
      val args: Bundle = Bundle()
      args.putString("di_id", destinationItemId)
      // The presenter and its fragment know the destination as migrationArchiveId (read from this key).
      args.putString("migration_archive_id", destinationItemId)
      args.putString("archive_id", archiveId)
      args.putSerializable("rep_object_id", repositoryObjectId)
      args.putString("archive_name", archiveName)
      presenter.setArguments(args)
      return presenter
    }
  }
}
