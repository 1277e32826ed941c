/*
 * Callbacks the archives presenter makes on its view: loading start, added archives and loading
 * end for each section, cached results, dialogs and progress. It also inherits error handling from
 * ErrorHandler.
 */
package app.archives

import app.backup.model3.Backup
import app.model.DeviceClass
import com.ralrorel.mobile.ui.ErrorHandler

interface CompositeArchivesView : ErrorHandler {
    fun showNoDataToRecoverDialog(diName: String)
    fun clearList()
    fun reloadArchives()
    abstract fun onGetStarted(adapterGroupType: ArchiveSection)
    abstract fun onGetFinished(adapterGroupType: ArchiveSection, isNewList: Boolean)
    /**
     * archive and deviceClass may be null. The fragment then adds no row but still applies
     * forceOverride.
     */
    fun onArchivesAdded(adapterGroupType: ArchiveSection, destinationItemId: String, archive: Backup?, deviceClass: DeviceClass?, forceOverride: Boolean)
    fun showOpenArchiveProgress()
    fun onCachedArchives(mobileArchives: Map<String, List<Pair<Backup, DeviceClass?>>>,
                         desktopArchives: Map<String, List<Backup>>,
                         forceOverride: Boolean)
}
