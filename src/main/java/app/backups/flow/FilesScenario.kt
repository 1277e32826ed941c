/*
 * Turns user actions in the files section into screen changes. Most public methods log, build a
 * fragment from their arguments and pass it to the showFragment, showSharedFragment or
 * showRootScreen helpers inherited from BaseNavigator. Desktop objects are checked against the
 * container kinds from DesktopObjectTypes. Archive entry points branch on an isMobile flag, and
 * resource kinds map to list fragments. On tablets, password entry installs a one-shot listener on
 * the given presenter and then calls its submitLogin; storing runs on an RxJava io thread and
 * navigation resumes on the main thread.
 */
package app.backups.flow

import android.view.View
import android.widget.Toast
import androidx.core.view.ViewCompat
import app.archive2.RestoreScheduler
import app.zalvalix.ZalvaLixPresenter
import app.backup.model2.RecipientsResolver
import app.backup.model3.FileNode
import app.backup.model3.FileNode.FileKind
import app.backup.model3.ItemId
import app.backup.model3.NamedItem
import app.contactdetails.ContactDetailsFragment
import app.contacts.ContactsListFragment
import app.destinations.ArchiveDestinationsFragment
import app.destinations.ZalvaLixFragment
import app.di.Destination
import app.login.LoginScreen
import app.media.MediaListFragment
import app.mediaviewer.MediaDetailFragment
import app.messages.MessagesFragment
import app.messages.ThreadsListFragment
import app.model.ResourceKind
import app.providers.ProvidersListFragment
import app.slices.SlicesListFragment
import app.util.DeviceUtils
import app.views.ReturnTarget
import calendar.ui.CalendarsListFragment
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.FragmentNavigation.NavigationSection
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationFragment
import logging.Logger2
import desktop.DesktopFragment
import java.net.URI
import java.util.Arrays
import javax.inject.Inject
import app.media.common.MediaFilter
import app.media.common.SortOption

/**
 * Navigation creates and keeps a single instance, so the restore scheduler and the context and
 * navigation fields are shared by every caller that looks this scenario up.
 */
class FilesScenario(navigation: Navigation) : LoginAwareScenario(navigation) {

    /**
     * Filled by the inject call in init, so it is ready as soon as construction finishes; the app
     * component must already exist when a Navigation is built.
     */
    @Inject
    lateinit var restoreInteractor: RestoreScheduler

    init {
        App.appComponent.inject(this)
        // Ties this scenario to the FILES section; restoreBackup clears that section's stack
        // through this value.
        fragmentNavigationHolder = NavigationSection.FILES
    }

    /**
     * Only MOUNT_POINT, DIRECTORY, DRIVE and VERSION open a DesktopFragment, with backupId passed
     * on as sliceId. Any other kind, REGULAR for example, only changes the title to "Can not open
     * object with type: REGULAR".
     */
    private fun handleDesktopObjectClick(
        fileKind: FileKind,
        name: String,
        itemId: ItemId,
        destinationItemId: String,
        archiveId: String,
        backupId: Long
    ) {
        Logger2.debug("onDesktopObjectClick $fileKind, $name, $itemId")
        if (containerTypes.contains(fileKind)) {
            showFragment(
                DesktopFragment.newInstance(
                    name = name,
                    repositoryObjectId = itemId,
                    destinationId = destinationItemId,
                    archiveId = archiveId,
                    sliceId = backupId
                )
            )
        } else {
            fragmentNavigation.setTitle("Can not open object with type: $fileKind")
        }
    }

    /**
     * The kind is fixed to DIRECTORY, so a backup root always passes the container check and opens
     * a DesktopFragment.
     */
    fun openDesktopBackupDirectory(
        desktopBackup: NamedItem,
        destinationId: String,
        archiveId: String,
        backupId: Long
    ) {
        handleDesktopObjectClick(
            fileKind = FileKind.DIRECTORY,
            name = desktopBackup.name,
            itemId = desktopBackup.itemId,
            destinationItemId = destinationId,
            archiveId = archiveId,
            backupId = backupId
        )
    }

    /**
     * Uses the node's own kind, so a regular file ends in the title message rather than a new
     * screen.
     */
    fun openDesktopObject(
        desktopObject: FileNode,
        destinationId: String,
        archiveId: String,
        backupId: Long
    ) {
        handleDesktopObjectClick(
            fileKind = desktopObject.getKind(),
            name = desktopObject.name,
            itemId = desktopObject.itemId,
            destinationItemId = destinationId,
            archiveId = archiveId,
            backupId = backupId
        )
    }

    fun cancelRestore() {
        Logger2.debug("onCancelRestoreClick")
        restoreInteractor.clearPendingRestores()
        // and the running restore is stopped (OS.stopRestore interrupts it)
        restoreInteractor.cancelRestores()
    }

    /**
     * withEmptyState only selects ARCHIVES_LIST_EMPTY over ARCHIVES_LIST; isLoggedIn is passed on
     * to the fragment unchanged.
     */
    fun onFabClick(isLoggedIn: Boolean, withEmptyState: Boolean) {
        Logger2.debug("onFabClick, isLoggedIn=$isLoggedIn, withEmptyState=$withEmptyState")
        val screen = if (withEmptyState) LoginScreen.ARCHIVES_LIST_EMPTY else LoginScreen.ARCHIVES_LIST
        showFragment(ChooseDestinationFragment.newInstance(screen, isLoggedIn))
    }

    /**
     * Same result as onFabClick with withEmptyState false.
     */
    fun onLetsGoClick(isLoggedIn: Boolean) {
        Logger2.debug("onLetsGoClick isLoggedIn=$isLoggedIn")
        showFragment(ChooseDestinationFragment.newInstance(LoginScreen.ARCHIVES_LIST, isLoggedIn))
    }

    fun openMediaItem(
        destinationItemId: String,
        archiveId: String,
        backupId: Long,
        sourceId: String,
        itemId: String,
        sharedView: View?,
        filter: MediaFilter?,
        sortOption: SortOption?,
        showOnlyFavorites: Boolean
    ) {
        Logger2.debug("onMediaItemClick destinationItemId=$destinationItemId, archiveId=$archiveId, backupId=$backupId, sourceId=$sourceId, itemId=$itemId")
        val fragment = MediaDetailFragment.newInstance(
            destinationId = destinationItemId,
            archiveId = archiveId,
            sliceId = backupId,
            sourceId = sourceId,
            itemId = itemId,
            mediaFilter = filter,
            sort = sortOption,
            showDeleted = showOnlyFavorites
        )
        // With no shared view the fragment is pushed normally; with one, showSharedFragment gets
        // the view for a shared transition.
        if (sharedView == null) {
            showFragment(fragment)
        } else {
            showSharedFragment(fragment, sharedView)
        }
    }

    fun openArchiveForDestinations(
        archiveId: String,
        archiveName: String,
        destinationsIds: Array<String>,
        sharedView: View?
    ) {
        // Arrays.toString is used so the log prints the ids rather than the array's identity
        // string.
        Logger2.debug("openArchive4Destinations, archiveId: $archiveId, destinationsIds: ${Arrays.toString(destinationsIds)}")
        if (sharedView == null) {
            showFragment(ArchiveDestinationsFragment.newInstance(archiveId, archiveName, destinationsIds))
        } else {
            showSharedFragment(ArchiveDestinationsFragment.newInstance(archiveId, archiveName, destinationsIds), sharedView)
        }
    }

    /**
     * @param isMobile true for mobile flow
     */
    fun openArchiveForProviders(
        destinationId: String,
        destinationName: String,
        archiveId: String,
        archiveName: String,
        backupId: Long?,
        isMobile: Boolean,
        fromWhere: LoginScreen
    ) {
        Logger2.debug("openArchive4Providers, destinationId: $destinationId, archiveId: $archiveId, backupId: $backupId, fromWhere: $fromWhere")
        // Only the mobile branch navigates. Coming from ARCHIVE_PASSWORD, showRootScreen runs
        // before the providers list is pushed. backupId may be null, and it is null when reached
        // from openArchiveForSlices.
        if (isMobile) {
            if (fromWhere === LoginScreen.ARCHIVE_PASSWORD) {
                showRootScreen()
            }
            showFragment(ProvidersListFragment.newInstance(destinationId, destinationName, archiveId, archiveName, backupId))
        } else {
            // The non-mobile branch only shows a short toast and does not change screens.
            Toast.makeText(context, "Desktop openArchive4Providers $destinationId $archiveId $archiveName", Toast.LENGTH_SHORT).show()
        }
    }

    fun openArchiveObjects(
        destinationItemId: String,
        archiveId: String,
        backupId: Long,
        sourceId: String?,
        photoLink: List<URI>,
        repositoryObjectIds: List<ItemId>,
        sharedView: View?,
        showPhotos: Boolean
    ) {
        // Null without a shared view; ViewCompat can also return null for a view that has no
        // transition name.
        val transitionName: String? = if (sharedView == null) null else ViewCompat.getTransitionName(sharedView)
        val fragment = ContactDetailsFragment.newInstance(
            destinationItemId,
            archiveId,
            backupId,
            sourceId,
            photoLink,
            repositoryObjectIds,
            transitionName,
            showPhotos
        )
        if (sharedView == null) {
            showFragment(fragment)
        } else {
            showSharedFragment(fragment, sharedView)
        }
    }

    fun openHelpSdCardAccess() {
        Logger2.debug("openHelpToAccessToSDCard")
        // Passes the title and URL string resources to showErrorDialog.
        showErrorDialog(R.string.help_sd_card_access_url_title, R.string.help_sd_card_access_url)
    }

    fun openMessageThread(
        destinationItemId: String,
        archiveId: String,
        backupId: Long,
        messageThreadId: ItemId,
        recipients: RecipientsResolver.RecipientsStruct,
        showDeleted: Boolean
    ) {
        Logger2.debug("openMessageThread destinationItemId: $destinationItemId, archiveId: $archiveId, backupId: $backupId, messageThreadId: $messageThreadId, showDeleted= $showDeleted")
        showFragment(MessagesFragment.newInstance(destinationItemId, archiveId, backupId, messageThreadId, recipients, showDeleted))
    }

    /**
     * Only turns the progress indicator on; no fragment is shown.
     */
    fun switchToBackups() {
        Logger2.debug("switchToBackups")
        fragmentNavigation.setProgressVisible(true)
    }

    fun openArchiveForResources(
        destinationId: String,
        archiveId: String,
        backupId: Long,
        resourceKind: ResourceKind
    ) {
        Logger2.debug("openArchive4Resources(destinationId: $destinationId, archiveId: $archiveId, backupId: $backupId, resourceKind: $resourceKind)")
        // Photos and Videos share MediaListFragment. Any other kind hits else -> return, which
        // leaves the method without navigating.
        val fragment = when (resourceKind) {
            ResourceKind.Contacts -> ContactsListFragment.newInstance(destinationId, archiveId, backupId)
            ResourceKind.Calendars -> CalendarsListFragment.newInstance(destinationId, archiveId, backupId)
            ResourceKind.Messages -> ThreadsListFragment.newInstance(destinationId, archiveId, backupId)
            ResourceKind.Photos,
            ResourceKind.Videos -> MediaListFragment.newInstance(destinationId, archiveId, backupId)
            else -> return
        }
        showFragment(fragment)
    }

    /**
     * @param isMobile must be always true for the mobile flow
     */
    fun openArchiveForSlices(
        destinationId: String,
        destinationName: String,
        archiveId: String,
        archiveName: String,
        isMobile: Boolean,
        fromWhere: LoginScreen
    ) {
        Logger2.debug("openArchive4Slices, destinationId: $destinationId, archiveId: $archiveId, fromWhere: $fromWhere")
        // Mirrors openArchiveForProviders, here pushing the slices list instead.
        if (isMobile) {
            if (fromWhere == LoginScreen.ARCHIVE_PASSWORD) {
                showRootScreen()
            }
            showFragment(SlicesListFragment.newInstance(destinationId, destinationName, archiveId, archiveName))
        } else {
            // Passes backupId null and isMobile false, so the call lands in
            // openArchiveForProviders' toast branch.
            openArchiveForProviders(destinationId, destinationName, archiveId, archiveName, null, false, fromWhere)
        }
    }

    /**
     * @param isMobile must be always true for the mobile flow
     */
    fun openArchiveForPassword(
        zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>,
        destinationItem: Destination,
        archiveId: String,
        archiveName: String,
        repositoryObjectId: ItemId,
        isMobile: Boolean
    ) {
        Logger2.debug("openArchiveForPassword, destinationItem: $destinationItem, archiveId: $archiveId")
        // The non-mobile branch only logs a warning.
        if (isMobile) {
            // On tablets the password is requested in place through the presenter. On phones a
            // separate ZalvaLixFragment is pushed.
            if (DeviceUtils.isTablet(context)) {
                putZalvaLix(zalvaLixPresenter, destinationItem, archiveId, archiveName, repositoryObjectId)
            } else {
                // A null destination name becomes an empty string through orEmpty.
                showFragment(
                    ZalvaLixFragment.create(
                        destinationId = destinationItem.id,
                        destinationName = destinationItem.name.orEmpty(),
                        archiveId = archiveId,
                        repositoryObjectId = repositoryObjectId,
                        archiveName = archiveName
                    )
                )
            }
        } else {
            Logger2.warn("Desktop openArchiveForPassword ${destinationItem.id} $archiveId $archiveName")
        }
    }

    /**
     * Both parameters are only logged; every archive deletion returns to the root screen.
     */
    override fun onDeleteArchive2(destinationItemId: String, type: ReturnTarget) {
        Logger2.debug("onDeleteArchive, destinationId: $destinationItemId, type: $type")
        showRootScreen()
    }

    fun restoreBackup() {
        // Clears the FILES section's stack only, as set in init.
        fragmentNavigation.clearStack(fragmentNavigationHolder)
    }

    /**
     * The listener must be installed before submitLogin, so any callback that call triggers
     * reaches it. Each callback restores the presenter's defaultPasswordListener, so this listener
     * handles one outcome.
     */
    private fun putZalvaLix(
        presenter: ZalvaLixPresenter<MainNavigator>,
        destinationItem: Destination,
        archiveId: String,
        archiveName: String,
        repositoryObjectId: ItemId
    ) {
        presenter.passwordUsedListener = (object : ZalvaLixPresenter.PasswordUsedListener {
            override fun onPasswordUsed2(
                destinationId: String,
                archiveId: String,
                password: String,
                accept: Boolean
            ) {
                Logger2.debug("onPasswordUsed $destinationId, $archiveId, $accept")
                // On accept, the password is passed to putZalvaLixSync on an io thread and the
                // slices list opens on the main thread once that completes. If it fails, the error
                // is only logged and no screen opens. On reject, navigation happens at once with
                // nothing stored.
                if (accept) {
                    // save password into data base
                    io.reactivex.Completable.fromCallable { destinationItem.statistics.putZalvaLixSync(archiveId, password) }
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({ openArchiveList(archiveId) }, { throwable: Throwable -> Logger2.error(throwable, "putZalvaLixSync") })
                } else {
                    openArchiveList(archiveId)
                }
                // clean the listener
                presenter.passwordUsedListener = presenter.defaultPasswordListener
            }

            override fun onEnterCancelled2(destinationId: String, archiveId: String) {
                Logger2.debug("onEnterCancelled $destinationId, $archiveId")
                presenter.passwordUsedListener = presenter.defaultPasswordListener
            }

            // Uses the callback's archiveId, which shadows the outer one, and the outer
            // archiveName. It passes ARCHIVES_LIST, so openArchiveForSlices skips showRootScreen
            // and just pushes the slices list.
            private fun openArchiveList(archiveId: String) {
                openArchiveForSlices(destinationItem.id, destinationItem.name.orEmpty(), archiveId, archiveName, true, LoginScreen.ARCHIVES_LIST)
            }
        })
        presenter.submitLogin(
            destinationItem,
            destinationItem.id,
            archiveId,
            repositoryObjectId,
            null,
            null
        )
    }
}
