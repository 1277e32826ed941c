/*
 * Loads and shows the backup archives stored at each known destination, split into a mobile
 * section and a desktop section, and opens an archive when the user picks one. updateList2 loads
 * the destinations on an IO thread, then starts one mobile and one desktop request per active
 * destination; each request delivers its results to viewState on the main thread. Running requests
 * are kept in maps keyed by destination id, and their results are cached in mobileItems and
 * desktopItems. Errors caught on background threads are kept in errorsByKey and shown after that
 * request finishes. The tags GET_DESTINATIONS_TAG and GET_BACKUP_TAG keep a destination load or a
 * desktop open from overlapping with another one.
 */
package app.archives

import android.annotation.SuppressLint
import android.os.Bundle
import app.zalvalix.ZalvaLixPresenter
import app.backup.model2.flattenIterables
import app.backup.model3.Backup
import app.backup.model3.BackupPlan2 as BackupPlan
import app.backup.model3.NamedItem
import app.backup.model3.RetrievalStrategy
import app.backups.flow.FilesScenario
import app.backups.flow.MainNavigator
import app.di.Destination
import app.di.DestinationType
import app.model.DeviceClass
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.NotFoundException
import com.ralrorel.mobile.ui.AbsWatchBackupFragment
import device.DeviceInfo
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import logging.Logger2
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class CompositeArchivesListPresenter : AbsWatchBackupFragment<CompositeArchivesView, FilesScenario>() {

    /**
     * Records why no destinations are available. NO_DI is set by loadDestinations, and the other
     * two values are set by the updateList2 callbacks only when no value is set yet. updateList2
     * resets it to null at the start of each load.
     */
    enum class DestinationsState {
        CANNOT_GET_DIS, NO_DI, NO_LOGINED_DI
    }

    companion object {
        /**
         * Builds the presenter with an empty arguments Bundle.
         */
        fun create(): CompositeArchivesListPresenter {
            val presenter = CompositeArchivesListPresenter()
            val arguments = Bundle()
            presenter.setArguments(arguments)
            return presenter
        }
    }
    @Inject
    lateinit var androidDevice: DeviceInfo
    private var destinationsState: DestinationsState? = null
    var hasDestinations: Boolean = false
        private set
    private var isUpdating: Boolean = false
    private val errorsByKey = LinkedHashMap<Pair<String, ArchiveSection>, MutableList<Throwable>>()
    /**
     * An entry stays here only while its request is running, because both result callbacks remove
     * it. hasMobileRequest therefore reads the map as "still loading".
     */
    private val mobileRequests = LinkedHashMap<String, Disposable>()
    private val desktopRequests = LinkedHashMap<String, Disposable>()
    /**
     * Written from the IO thread in loadDestinations and read on the main thread, so each access
     * locks the set itself. When it is empty, updateList2 treats the next call as a full reload.
     */
    private val destinationNames = HashSet<String>()
    /**
     * Set to the value of requested by updateList2. Every onArchivesAdded call takes it with
     * getAndSet(false), so only the first callback after a full reload, from either section, gets
     * true.
     */
    private val firstLoad = AtomicBoolean(false)

    /**
     * Per-destination results, passed whole to onCachedArchives when updateList2 is skipped
     * because a destination load is still running.
     */
    private val mobileItems = HashMap<String, MutableList<Pair<Backup, DeviceClass?>>>()

    private val desktopItems = HashMap<String, MutableList<BackupPlan>>()

    init {
        screenName = "CompositeArchivesListPresenter"
        // Dependency injection runs in init, so androidDevice is set before any other method can
        // use it.
        App.appComponent().inject(this)
    }

    /**
     * Disposes the running mobile request for this destination, if there is one, and removes its
     * entry, so hasMobileRequest returns false for it afterwards.
     */
    private fun disposeMobileRequest(destinationItem: Destination) {
        mobileRequests[destinationItem.id]?.dispose()
        mobileRequests.remove(destinationItem.id)
    }

    /**
     * Runs on an IO thread. The device class of each computer comes only from cached data: it is
     * UNKNOWN when there is no cached last backup or no cached device. An exception ends the loop
     * but keeps the pairs collected so far, and the error is stored under the MOBILE key instead
     * of failing the Single. For example, if the third computer throws, two pairs are still
     * delivered and the error is shown afterwards.
     */
    private fun loadMobileArchives(destinationItem: Destination,
                                   refresh: Boolean): LinkedList<Pair<Backup, DeviceClass?>> {
        val backupList = LinkedList<Pair<Backup, DeviceClass?>>()
        try {
            for (backup in destinationItem.certificates.listComputers(refresh)) {
                val mobileBackup = backup.getLastBackup(RetrievalStrategy.ONLY_CACHED_WITH_NULL)
                val deviceClass = if (mobileBackup != null) {
                    mobileBackup.getDevice(RetrievalStrategy.ONLY_CACHED_WITH_NULL, true)?.summary
                            ?: DeviceClass.UNKNOWN
                } else {
                    DeviceClass.UNKNOWN
                }
                backupList.add(Pair(backup, deviceClass))
            }
        } catch (e: Exception) {
            addError(Pair(destinationItem.id, ArchiveSection.MOBILE), e)
        }

        return backupList
    }

    /**
     * A null id asks whether any desktop request is running. An id asks about that destination
     * only.
     */
    fun hasDesktopRequest(destinationId: String? = null): Boolean {
        return if (destinationId == null) {
            !desktopRequests.isEmpty()
        } else {
            desktopRequests[destinationId] != null
        }
    }

    /**
     * Runs on an IO thread. It binds the password presenter to the destination, installs a
     * password listener for one use, opens the archive, and fetches the recovery point inside
     * withPassword. A null result becomes NotFoundException, which reaches the error callback in
     * openDesktopArchive.
     */
    @Throws(NotFoundException::class)
    private fun resolveDesktopBackup(destinationItemId: String,
                                     zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>,
                                     desktopArchive: BackupPlan): NamedItem {
        val destinationItem = destinationManager.getDestinationById(destinationItemId)
        zalvaLixPresenter.destinationItem = destinationItem
        destinationItem.setOptions(zalvaLixPresenter)
        requestZalvaLix(zalvaLixPresenter)

        val recoveryPointSequence = destinationItem.openArchive(desktopArchive)
        return recoveryPointSequence.withPassword(false) {
            desktopArchive.getRecoveryPoint(RetrievalStrategy.CACHED_REFRESH_IF_NULL)
        } ?: throw NotFoundException("No DesktopBackup found")
    }

    /**
     * Called through doFinally, so it runs after success, after an error, or on dispose. It frees
     * the tag for the next open and reloads the archives view.
     */
    private fun finishDesktopOpen() {
        clearTag("GET_BACKUP_TAG")
        viewState.reloadArchives()
    }

    /**
     * The progress indicator is shown before the guard, so a second tap during an open still shows
     * progress but starts no second open. The method uses only the first destination id, and it
     * expects the first archive to be a BackupPlan.
     */
    private fun openDesktopArchive(compositeListItem: CompositeListItem,
                                   zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>) {
        viewState.showOpenArchiveProgress()
        if (hasTag("GET_BACKUP_TAG")) {
            Logger2.trace("Ignore 'openDesktopArchive' process because has active one")
            return
        }
        val destinationItemId = compositeListItem.destinationIds.first()
        val desktopArchive = compositeListItem.archives.first() as BackupPlan

        val disposable = Single.fromCallable {
            resolveDesktopBackup(destinationItemId, zalvaLixPresenter, desktopArchive)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { finishDesktopOpen() }
                .subscribe({ desktopBackup ->
                    scenario.openDesktopBackupDirectory(desktopBackup, destinationItemId, desktopArchive.id, sliceId)
                }, { error -> viewState.showError(error) })
        // The disposable is kept under GET_BACKUP_TAG until finishDesktopOpen clears that tag.
        // hasTag checks this tag in the guard above and in showBackupProgressIfActive.
        addDisposable("GET_BACKUP_TAG", disposable)
    }

    private fun openArchive(compositeItem: CompositeListItem,
                            zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>) {

        // Only desktop archives take the password-aware path. Every other device class, including
        // null, is passed to the scenario together with all of the item's destination ids.
        when (compositeItem.deviceType) {
            DeviceClass.DESKTOP -> openDesktopArchive(compositeItem, zalvaLixPresenter)
            else -> scenario.openArchiveForDestinations(
                    compositeItem.archiveId, compositeItem.name,
                    compositeItem.destinationIds.toTypedArray(), null)
        }
    }

    /**
     * Each callback only logs and then puts back the presenter's default listener, so this
     * listener handles a single outcome of the password prompt. The password itself is never
     * logged.
     */
    private fun requestZalvaLix(zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>) {
        zalvaLixPresenter.passwordUsedListener = (object : ZalvaLixPresenter.PasswordUsedListener {
            @SuppressLint("CheckResult")
            override fun onPasswordUsed2(destinationId: String, archiveId: String, password: String, rememberPassword: Boolean) {
                Logger2.info("onPasswordUsed $destinationId, $archiveId, $rememberPassword")

                zalvaLixPresenter.passwordUsedListener = zalvaLixPresenter.defaultPasswordListener
            }

            @SuppressLint("CheckResult")
            override fun onEnterCancelled2(destinationId: String, archiveId: String) {
                Logger2.info("onEnterCancelled $destinationId, $archiveId")

                zalvaLixPresenter.passwordUsedListener = zalvaLixPresenter.defaultPasswordListener
            }
        })
    }

    /**
     * Switches to the backups screen and opens no specific archive.
     */
    private fun openCompositeArchive() {
        scenario.switchToBackups()

    }

    /**
     * Runs on an IO thread. An empty list sets NO_DI. Otherwise only destinations that are enabled
     * or valid are kept, and their names are added to destinationNames, with a null name stored as
     * an empty string. For example, three destinations with one both disabled and invalid give two
     * results and set hasDestinations to true.
     */
    private fun loadDestinations(): List<Destination> {
        var activeDestinationItems: MutableList<Destination> = destinationManager.getDestinations()
        if (activeDestinationItems.isEmpty()) {
            destinationsState = DestinationsState.NO_DI

        } else {
            activeDestinationItems = activeDestinationItems
                    .filter { d -> d.isEnabled || d.isValid }
                    .toMutableList()
            synchronized(destinationNames) { destinationNames.addAll(activeDestinationItems.map { d -> d.name ?: "" }) }
        }
        hasDestinations = activeDestinationItems.isNotEmpty()
        return activeDestinationItems
    }

    private fun releaseDestinationsTag() {
        clearTag("GET_DESTINATIONS_TAG")
    }

    /**
     * Clears the destination tag, cancels every archive request, and clears the names and both
     * item caches. Because destinationNames ends up empty, the next updateList2 is treated as a
     * full reload.
     */
    private fun resetCaches() {
        clearTag("GET_DESTINATIONS_TAG")
        disposeAllRequests()
        synchronized(destinationNames) { destinationNames.clear() }

        mobileItems.clear()
        desktopItems.clear()
    }

    /**
     * getOrElse does not insert the new list, so the put after the append is needed to store it.
     * The lock makes each read, append and store one atomic step across the IO threads.
     */
    @Synchronized
    private fun addError(key: Pair<String, ArchiveSection>, e: Throwable) {
        val errors = errorsByKey.getOrElse(key, { LinkedList() })
        errors.add(e)
        errorsByKey[key] = errors
    }

    /**
     * Cancels and forgets every desktop and mobile request, so hasNoRequests returns true
     * afterwards.
     */
    private fun disposeAllRequests() {
        for ((_, value) in desktopRequests) {
            value.dispose()
        }
        desktopRequests.clear()
        for ((_, value) in mobileRequests) {
            value.dispose()
        }
        mobileRequests.clear()
    }

    private fun showBackupProgressIfActive() {
        if (hasTag("GET_BACKUP_TAG")) {
            viewState.showOpenArchiveProgress()
        }
    }

    /**
     * Any earlier desktop request for the same destination is disposed first, so at most one runs
     * for each destination. Results are appended to desktopItems rather than replacing them.
     */
    private fun requestDesktopArchives(destinationItem: Destination, refresh: Boolean) {
        disposeDesktopRequest(destinationItem)
        desktopRequests[destinationItem.id] = Single.fromCallable { loadDesktopArchives(destinationItem, refresh) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sequence ->
                    disposeDesktopRequest(destinationItem)
                    Logger2.debug("got desktop data for " + destinationItem.id)
                    val desktopArchiveList = sequence.flattenIterables()

                    desktopItems.getOrPut(destinationItem.id, { LinkedList() })
                            .addAll(desktopArchiveList)

                    for (desktopArchive in desktopArchiveList) {
                        viewState.onArchivesAdded(toSection(desktopArchive), destinationItem.id, desktopArchive, DeviceClass.DESKTOP, firstLoad.getAndSet(false))
                    }

                    // The section is marked finished before the errors stored while loading are
                    // shown. The list is copied under the lock so that no IO thread changes it
                    // while it is being shown.
                    viewState.onGetFinished(ArchiveSection.DESKTOP, true)
                    val errors = synchronized(this@CompositeArchivesListPresenter) { errorsByKey[Pair(destinationItem.id, ArchiveSection.DESKTOP)]?.toList() }
                    if (errors != null && errors.isNotEmpty()) {
                        for (e in errors) {
                            viewState.showError(e)
                        }
                    }
                }, { error ->
                    disposeDesktopRequest(destinationItem)
                    viewState.onGetFinished(ArchiveSection.DESKTOP, true)
                    viewState.showError(error)
                })
    }

    private fun disposeDesktopRequest(destinationItem: Destination) {
        desktopRequests[destinationItem.id]?.dispose()
        desktopRequests.remove(destinationItem.id)
    }

    /**
     * Only cloud destinations that are enabled or valid are queried, and all others give an empty
     * sequence. A refresh asks for REFRESH, otherwise the cached value is used and fetched only
     * when missing. An exception is stored under the DESKTOP key and also gives an empty sequence.
     */
    private fun loadDesktopArchives(destinationItem: Destination, refresh: Boolean): Sequence<List<BackupPlan>> {
        if (destinationItem.type == DestinationType.CLOUD && (destinationItem.isEnabled || destinationItem.isValid)) {
            try {
                return destinationItem.securityPolicy.listPlans(
                        if (refresh) RetrievalStrategy.REFRESH else RetrievalStrategy.CACHED_REFRESH_IF_NULL)

            } catch (e: Exception) {
                addError(Pair(destinationItem.id, ArchiveSection.DESKTOP), e)
            }
        }

        return emptySequence()
    }

    /**
     * Mirrors requestDesktopArchives for the mobile section: one request per destination, results
     * appended to mobileItems, and stored errors shown after the section finishes.
     */
    private fun requestMobileArchives(destinationItem: Destination, refresh: Boolean) {
        disposeMobileRequest(destinationItem)
        mobileRequests[destinationItem.id] = Single.fromCallable { loadMobileArchives(destinationItem, refresh) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ pairs ->
                    disposeMobileRequest(destinationItem)

                    Logger2.debug("got mobile data for ${destinationItem.id}")
                    mobileItems.getOrPut(destinationItem.id, { LinkedList() })
                            .addAll(pairs)
                    // An empty result still sends one onArchivesAdded call with null archive and
                    // device, so the view receives an entry for every destination.
                    if (pairs.isEmpty()) {
                        viewState.onArchivesAdded(ArchiveSection.MOBILE,
                                destinationItem.id, null, null, firstLoad.getAndSet(false))
                    } else {
                        for (pair in pairs) {
                            viewState.onArchivesAdded(ArchiveSection.MOBILE,
                                    destinationItem.id, pair.first, pair.second, firstLoad.getAndSet(false))
                        }
                    }
                    viewState.onGetFinished(ArchiveSection.MOBILE, true)
                    val errors = synchronized(this@CompositeArchivesListPresenter) { errorsByKey[Pair(destinationItem.id, ArchiveSection.MOBILE)]?.toList() }
                    if (errors != null && errors.isNotEmpty()) {
                        for (e in errors) {
                            viewState.showError(e)
                        }
                    }
                }, { error ->
                    disposeMobileRequest(destinationItem)
                    viewState.onGetFinished(ArchiveSection.MOBILE, true)
                    viewState.showError(error)
                })
    }

    fun hasMobileRequest(destinationId: String? = null): Boolean {
        return if (destinationId == null) {
            !mobileRequests.isEmpty()
        } else {
            mobileRequests[destinationId] != null
        }
    }

    /**
     * The update list itself is only logged, and any update triggers a full reload.
     */
    override fun showBackupInfos(mustUpdateList: List<Triple<String, String, AbsWatchBackupFragment.BackupState>>) {
        Logger2.info("onMustUpdate $mustUpdateList")
        showDefaultView()
    }

    fun hasDestinationsTag(): Boolean {
        return hasTag("GET_DESTINATIONS_TAG")
    }

    /**
     * isUpdating is cleared before updateList2(true). Otherwise a reload still marked as updating
     * would suppress this forced one.
     */
    override fun showDefaultView() {
        Logger2.info("onMustUpdateFull")
        resetCaches()
        isUpdating = false
        viewState.clearList()
        updateList2(true)
    }

    fun hasNoRequests(): Boolean {
        return !hasMobileRequest() && !hasDesktopRequest()
    }

    /**
     * An id matches when it equals this device's id or the path of any destination, including
     * destinations that loadDestinations would filter out.
     */
    fun isArchiveInList(archiveId: String): Boolean {
        if (androidDevice.id == archiveId) {
            return true
        }
        for (externalDrive in destinationManager.getDestinations()) {
            if (externalDrive.path == archiveId) {
                return true
            }
        }

        return false
    }

    fun refreshEmptyState() {
        scenario.onLetsGoClick(hasDestinations)
    }

    /**
     * A non-forced update. Afterwards the progress indicator is shown again if a desktop open is
     * still running.
     */
    fun refreshList() {
        updateList2(false)
        showBackupProgressIfActive()
    }

    /**
     * A selected item is ignored. An item that matches this device or a destination path and has
     * zero archives switches to the backups screen instead of opening an archive.
     */
    fun onCompositeItemClick(compositeItem: CompositeListItem, zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>) {
        if (compositeItem.selected) {
            return
        }

        if (isArchiveInList(compositeItem.archiveId) && compositeItem.archiveCount == 0) {
            openCompositeArchive()
        } else {
            openArchive(compositeItem, zalvaLixPresenter)
        }
    }

    /**
     * Runs only while the auto-update setting is off and then turns it on, so the check happens
     * once. The dialog appears only at the top of the list, and it names the first entry of a
     * HashSet, whose order is not fixed.
     */
    fun onScrolled(firstVisibleItem: Int, visibleItemCount: Int) {
        if (!settingsInteractor.isAutoUpdate) {
            synchronized(destinationNames) {
                if (firstVisibleItem == 0 && !destinationNames.isEmpty()) {
                    val accountName = destinationNames.first()
                    viewState.showNoDataToRecoverDialog(accountName)
                }
            }
            settingsInteractor.isAutoUpdate = true
        }
    }

    /**
     * Always reports the event as handled.
     */
    fun showEmptyState(withEmptyState: Boolean): Boolean {
        scenario.onFabClick(hasDestinations, withEmptyState)
        return true
    }

    fun onCompositeItemSelected(compositeListItem: CompositeListItem) {
        //do nothing
    }

    fun updateList2(forceUpdate: Boolean) {
        // A full reload is needed when asked for or when no destinations are known yet
        val requested = forceUpdate || synchronized(destinationNames) { destinationNames.isEmpty() }
        // A reload is forced only if none is already marked as updating. Example:
        // updateList2(true) twice in a row forces once, because the second call sees isUpdating
        // true. showDefaultView clears the flag to allow the next one.
        val forceReload = !isUpdating && requested
        isUpdating = requested
        // If a destination load is still running, a non-forced call only sends the cached results
        // to the view. For example, updateList2(false) with destinationNames filled and a load
        // running pushes the caches and returns.
        val hasTagDest = hasTag("GET_DESTINATIONS_TAG")
        if (forceReload) {
            Logger2.info("updateList($forceReload) by forceUpdate")
        } else if (hasTagDest) {
            Logger2.warn("Ignore updateList($requested) process because has active one")
            viewState.onCachedArchives(
                    mobileItems,
                    desktopItems,
                    firstLoad.get())

            return
        } else {
            Logger2.info("updateList($requested)")
        }

        // A full reload cancels every running archive request and clears all caches before the new
        // load starts.
        if (requested) {
            disposeAllRequests()
            resetCaches()
        }

        firstLoad.set(requested)
        hasDestinations = false
        destinationsState = null
        // Errors from an earlier load are cleared so that they are not shown again, and both
        // sections are marked as loading.
        synchronized(this) { errorsByKey.clear() }
        viewState.onGetStarted(ArchiveSection.MOBILE)
        viewState.onGetStarted(ArchiveSection.DESKTOP)
        val disposable = Single.fromCallable { loadDestinations() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { releaseDestinationsTag() }
                .subscribe({ activeDestinationItems ->
                    createdAt.set(System.currentTimeMillis())
                    // Empty cache lists are created for each active destination before its
                    // requests start, so onCachedArchives sees every destination even before its
                    // data arrives.
                    for (destinationItem in activeDestinationItems) {
                        if (mobileItems[destinationItem.id] == null) {
                            mobileItems[destinationItem.id] = LinkedList()
                        }
                        if (desktopItems[destinationItem.id] == null) {
                            desktopItems[destinationItem.id] = LinkedList()
                        }
                        requestMobileArchives(destinationItem, requested)
                        requestDesktopArchives(destinationItem, requested)
                    }
                    // With no active destinations, both sections are marked finished here, because
                    // no per-destination request will do it.
                    if (activeDestinationItems.isEmpty()) {
                        destinationsState = destinationsState ?: DestinationsState.NO_LOGINED_DI
                        viewState.onGetFinished(ArchiveSection.MOBILE, false)
                        viewState.onGetFinished(ArchiveSection.DESKTOP, false)
                    }

                }, { error ->
                    createdAt.set(0)
                    // A failed load resets createdAt to 0, so the next checkDataActual reloads
                    // whenever the destination manager reports any later change time.
                    destinationsState = destinationsState ?: DestinationsState.CANNOT_GET_DIS
                    viewState.onGetFinished(ArchiveSection.MOBILE, false)
                    viewState.onGetFinished(ArchiveSection.DESKTOP, false)
                    viewState.showError(error)
                })

        // Kept under GET_DESTINATIONS_TAG until releaseDestinationsTag clears it in doFinally.
        // That tag is what the skip branch above checks.
        addDisposable("GET_DESTINATIONS_TAG", disposable)
    }

    /**
     * When the view is destroyed but not finishing, every destination load, desktop open and
     * archive request is cancelled before the base class runs.
     */
    override fun destroyView(isFinishing: Boolean) {
        if (!isFinishing) {
            clearTag("GET_DESTINATIONS_TAG")
            clearTag("GET_BACKUP_TAG")
            disposeAllRequests()
        }
        super.destroyView(isFinishing)
    }

    /**
     * createdAt is set when the destinations load succeeds. For example, if createdAt is 1000 and
     * the last change time is 1500, the list is reloaded fully.
     */
    fun checkDataActual() {
        val lastActual = destinationManager.getLastChangeTime()
        val lastCurrent = createdAt.get()
        Logger2.info("actualize data. check times lastActual=$lastActual lastCurrent=$lastCurrent")
        if (lastActual > lastCurrent) {
            Logger2.info("Need update a list")
            showDefaultView()
        } else {
            Logger2.info("A data is actual")
        }
    }

    /**
     * Only the tag is cleared here. showBackupProgressIfActive stops showing progress, and a later
     * desktop open is no longer blocked by the guard.
     */
    fun cancelBackupRequest() {
        clearTag("GET_BACKUP_TAG")
    }
}
