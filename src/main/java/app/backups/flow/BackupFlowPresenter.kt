/*
 * Drives the backup setup screens: it reacts to taps and login results by choosing the next
 * fragment and showing it through fragmentNavigation and the inherited show and clear helpers.
 * Adding a cloud destination runs discovery and a found-archive check off the main thread. It then
 * either treats the destination as logged in or opens the cloud login screen. onLoginSuccess sends
 * new-backup logins through an optional migration-archive search into routeAfterLogin, which picks
 * the backup-plan or backup-found screen. Device registration rewrites the destination's origin
 * before startBackup runs, and every Rx result is handled on the Android main thread.
 */
package app.backups.flow

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import app.archive2.DestinationDiscovery
import app.zalvalix.ZalvaLixPresenter
import app.zalvalix.MigrationEnterPasswordFragment
import app.backup.details.BackupDetailsFragment
import app.backup.found.BackupFoundFragment
import app.backup.model3.Device
import app.backup.model3.Computer
import app.backup.model3.RetrievalStrategy
import app.backup.works.BackupWorksFacade
import app.backups.composite.DestinationItem
import app.backups.permissions.PermissionsFragment
import app.di.Destination
import app.di.DestinationRepository
import app.di.DestinationType
import logging.Logger2
import app.login.LoginScreen
import t2.ZalvaLixResolver
import t2.ZalvaLixResolver.ArchiveSearchListener
import t2.ZalvaLixResolver.PasswordPrompt
import t2.MigrationV2LocalInteractor
import app.network.PersistentCookieJar
import app.operation2.TimeInterval
import app.providers.ProvidersListFragment
import app.qrscanner.LocalLoginGuideFragment
import app.qrscanner.QrCodeScannerFragment
import app.views.ReturnTarget
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.FragmentNavigation.NavigationSection
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationFragment
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationItem
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudLoginFragment
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudRegisterFragment
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudResetPasswordFragment
import com.ralrorel.mobile.ui2.widget.BackupCardView
import feedback.FeedbackFragment

/**
 * Every navigation call here relies on the collaborators below being filled by the inject call in
 * init. Because they are lateinit, touching one before injection throws instead of yielding null.
 */
class BackupFlowPresenter(navigation: app.backups.flow.Navigation) : LoginAwareScenario(navigation) {
    /**
     * Produces new cloud destinations together with a discovery status; see
     * requestNewCloudDestination.
     */
    lateinit var newDestinationInteractor: DestinationDiscovery
    /**
     * Starts, cancels and pauses backup work for a destination id.
     */
    lateinit var continuousBackupEngine: BackupWorksFacade
    lateinit var migrationV2LocalInteractor: MigrationV2LocalInteractor
    /**
     * Runs the remote search for a migration archive and takes passwords typed on the ZalvaLix
     * screen.
     */
    lateinit var migrationV2RemoteInteractor: ZalvaLixResolver

    /**
     * Looks destinations up by id; the code here assumes getDestinationById returns a non-null
     * Destination.
     */
    lateinit var destinationManager: DestinationRepository

    init {
        App.appComponent.inject(this)
        // Marks this presenter as belonging to the Backups navigation section.
        fragmentNavigationHolder = NavigationSection.BACKUPS
    }

    @SuppressLint("CheckResult")
    private fun requestNewCloudDestination(
        fromWhere: LoginScreen,
        zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>,
    ) {
        // Runs discovery on the io scheduler and handles the emitted pair on the main thread, so
        // the UI calls that follow touch views safely. Any error only shows an error screen.
        Logger2.debug("onRequestNewCloudDestination")
        val createDestinationItem = newDestinationInteractor.discoverCloud(null, true)

        createDestinationItem
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val createType = result.first
                val destinationItem = result.second
                // The ZalvaLix presenter is attached to the destination before it is handed on, so
                // later screens can read it back from the destination.
                destinationItem.setOptions(zalvaLixPresenter)
                // result.first is the discovery status and result.second the new Destination; both
                // decide which screen comes next.
                handleCreatedCloudDestination(fromWhere, createType, destinationItem)
            }, { throwable ->
                fragmentNavigation.showErrorDetails(throwable, "onRequestNewCloudDestination")
            })
    }

    private fun requestNewLocalDestination(
        fromWhere: LoginScreen,
        zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>,
    ) {
        Logger2.debug("onRequestNewLocalDestination")
        // Stack choice: from either archives-list screen the guide is pushed onto the current
        // section, and from anywhere else it goes through showFragment.
        val loginType = ReturnTarget.fromScreen(fromWhere)
        val localFragment: Fragment = LocalLoginGuideFragment.newInstance(loginType)

        when (fromWhere) {
            LoginScreen.ARCHIVES_LIST, LoginScreen.ARCHIVES_LIST_EMPTY -> {
                fragmentNavigation.pushFragment(localFragment)
            }

            else -> showFragment(localFragment)
        }
    }

    /**
     * Decides what follows a cloud destination being created or reused. buildBackupFoundResult
     * runs on the io scheduler because it reads certificates and backup info. On the main thread,
     * a found archive becomes a direct login success, and anything else shows the cloud login
     * screen.
     */
    @SuppressLint("CheckResult")
    private fun handleCreatedCloudDestination(
        fromWhere: LoginScreen,
        createType: DestinationDiscovery.DiscoveryStatus,
        destinationItem: Destination,
    ) {
        Logger2.debug("onSuccessCreateNewCloudDestinationItem: fromWhere=$fromWhere, createType=$createType, destinationItem=$destinationItem")

        io.reactivex.Single.fromCallable {
            buildBackupFoundResult(destinationItem, createType)
        }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val hasArchive = result.first
                val destinationInfo = result.second
                // hasArchive is true only when the destination is enabled and the status is not
                // EXISTS. For example, a reconnect passes EXISTS, so it always ends on the login
                // screen.
                if (hasArchive && createType != DestinationDiscovery.DiscoveryStatus.EXISTS) {
                    onLoginSuccess(destinationInfo, ReturnTarget.FOR_NEW_BACKUP, false)
                } else {
                    // if we have no archive, check if it's already created before login fragment or not
                    val top = fragmentNavigation.getTopFragment()
                    // If a CloudLoginFragment is already on top, it is re-initialised with the new
                    // arguments instead of stacking a second login screen above it.
                    if (top is CloudLoginFragment) {
                        top.initLoginArguments(
                            destinationItem.id,
                            destinationItem.origin,
                            ReturnTarget.fromScreen(fromWhere),
                            createType,
                        )
                    } else {
                        // Same push-versus-show rule as requestNewLocalDestination: the
                        // archives-list screens push, and all other screens use showFragment.
                        when (fromWhere) {
                            LoginScreen.ARCHIVES_LIST, LoginScreen.ARCHIVES_LIST_EMPTY -> fragmentNavigation.pushFragment(
                                CloudLoginFragment.newInstance(
                                    destinationItem.id,
                                    destinationItem.origin,
                                    ReturnTarget.fromScreen(fromWhere),
                                    createType,
                                ),
                            )

                            else -> showFragment(
                                CloudLoginFragment.newInstance(
                                    destinationItem.id,
                                    destinationItem.origin,
                                    ReturnTarget.fromScreen(fromWhere),
                                    createType,
                                ),
                            )
                        }
                    }
                }
            }, { throwable ->
                fragmentNavigation.showErrorDetails(throwable, "onSuccessCreateNewCloudDestinationItem")
            })
    }

    /**
     * Returns (true, filled DestinationInfo) only for an enabled destination whose status is not
     * EXISTS. Otherwise it returns (false, empty DestinationInfo), and callers must not read that
     * info's fields. It is called from a background scheduler.
     */
    private fun buildBackupFoundResult(
        destinationItem: Destination,
        createType: DestinationDiscovery.DiscoveryStatus,
    ): Pair<Boolean, DestinationInfo> =
        if (destinationItem.isEnabled && createType != DestinationDiscovery.DiscoveryStatus.EXISTS) {
            // Gets the archive for the destination's path; the true flag is passed through
            // unchanged.
            val computer = destinationItem.certificates.getComputer(destinationItem.path, true)
            val backupInfo = destinationItem.destinationInfo.getBackupInfo()
            val info = DestinationInfo(destinationItem.id, destinationItem.name, computer, backupInfo)
            Pair(true, info)
        } else {
            Pair(false, DestinationInfo())
        }

    /**
     * info.archive is the destination's own archive and archive is the one found by the migration
     * search; each may be absent. Absent ids and device names become empty strings, and a missing
     * destination name becomes "*".
     */
    private fun openBackupFoundScreen2(
        info: DestinationInfo,
        archive: Computer?,
        loginType: ReturnTarget,
    ) {
        Logger2.debug("openBackupFoundScreen($info, $loginType)")
        // destinationItemId must be non-null here, or the !! throws a NullPointerException.
        val f = BackupFoundFragment.newInstance(
            info.destinationItemId!!,
            info.destinationName ?: "*",
            info.archive?.id ?: "",
            archive?.id ?: "",
            info.archive?.deviceName ?: "",
            archive?.deviceName ?: "",
            LoginScreen.fromLoginType(loginType),
        )
        showFragment(f)
    }

    /**
     * Opens the permissions screen as the first step of a new backup plan, with no migration
     * archive id. The loginType is converted back into the LoginScreen it came from.
     */
    private fun openSetBackupPlanScreen2(
        info: DestinationInfo,
        loginType: ReturnTarget,
        disableMigrationDetection: Boolean,
    ) {
        Logger2.debug("openSetBackupPlanScreen($info, $loginType)")

        showFragment(
            PermissionsFragment.newInstance(
                info.destinationItemId!!,
                info.destinationName ?: "",
                "",
                false,
                false,
                true,
                LoginScreen.fromLoginType(loginType),
                disableMigrationDetection,
            ),
        )
    }

    /**
     * The remote migration search runs only when three things hold: the local interactor reports a
     * migration target, the destination has no archive of its own, and detection is not disabled.
     * Otherwise routing happens at once with no migration archive.
     */
    @SuppressLint("CheckResult")
    private fun handleNewBackupLogin(
        compositeInfo: DestinationInfo,
        loginType: ReturnTarget,
        migrationCompleted: Boolean,
        disableMigrationDetection: Boolean,
    ) {
        if (migrationV2LocalInteractor.isMigrationTarget() && compositeInfo.archive == null && !disableMigrationDetection) {
            checkMigrationForBackup(compositeInfo, loginType, migrationCompleted)
        } else {
            routeAfterLogin(compositeInfo, loginType, migrationCompleted, null)
        }
    }

    private fun clearLoadingState() {
        // Despite the name, this resets to the stack root and shows the Backups tab.
        clearStack()
        // Shows the progress state after the stack reset; onLoadingDismissed does the same pair of
        // steps.
        fragmentNavigation.setProgressVisible(true)
    }

    /**
     * Builds the password screen for the migration search. A submitted password goes to the remote
     * interactor, while cancelling skips the migration archive and routes as if none had been
     * found.
     */
    private fun openZalvaLixScreen(
        compositeInfo: DestinationInfo,
        loginType: ReturnTarget,
        disableMigrationDetection: Boolean,
        type: ZalvaLixResolver.PasswordPrompt,
        previousPassword: String,
    ) {
        val captionType: MigrationEnterPasswordFragment.Companion.CaptionType
        val listener: MigrationEnterPasswordFragment.PasswordListener = object : MigrationEnterPasswordFragment.PasswordListener {
            override fun onPasswordEntered(
                enterPasswordFragment: MigrationEnterPasswordFragment,
                password: String,
            ) {
                migrationV2RemoteInteractor.submitPassword(password)
            }

            override fun onCancel() {
                routeAfterLogin(compositeInfo, loginType, disableMigrationDetection, null)
            }
        }

        // Maps each prompt kind one to one onto a caption. The when has no else, so a new
        // PasswordPrompt value stops it compiling until a branch is added here.
        captionType = when (type) {
            PasswordPrompt.INITIAL_PASSWORD -> MigrationEnterPasswordFragment.Companion.CaptionType.INITIAL_PASSWORD
            PasswordPrompt.ANOTHER_PASSWORD -> MigrationEnterPasswordFragment.Companion.CaptionType.ANOTHER_PASSWORD
            PasswordPrompt.WRONG_PASSWORD -> MigrationEnterPasswordFragment.Companion.CaptionType.WRONG_PASSWORD
            PasswordPrompt.NOT_FOUND -> MigrationEnterPasswordFragment.Companion.CaptionType.NOT_FOUND
        }

        val fragment = MigrationEnterPasswordFragment.newInstance(captionType, previousPassword)
        fragment.setListener(listener)
        // The fragment is handed to setFragmentLifecycleCallbacks rather than to showFragment or
        // pushFragment.
        fragmentNavigation.setFragmentLifecycleCallbacks(fragment)
    }

    /**
     * Clears the stored archive access tokens for the destination's current origin. The origin is
     * picked in this order: the first value of the version pair, then the task scheduler's origin,
     * then the destination's own origin. For example, with no version pair and no scheduler
     * origin, the tokens for destinationItem.origin are cleared.
     */
    private fun dismissDestinationNotifications(
        destinationItem: Destination,
    ) {
        val session = destinationItem.taskScheduler.getVersionPair()
        val oldOrigin = session?.first
            ?: destinationItem.taskScheduler.getOrigin()
            ?: destinationItem.origin
        PersistentCookieJar.getInstance(context.applicationContext).clearArchiveAccessTokens(oldOrigin)
    }

    @SuppressLint("CheckResult")
    private fun checkMigrationForBackup(
        compositeInfo: DestinationInfo,
        loginType: ReturnTarget,
        disableMigrationDetection: Boolean,
    ) {
        // Starts the remote migration search. Exactly one of these callbacks decides what to show
        // next, and onUserResponseRequired may open the password screen on the way.
        migrationV2RemoteInteractor.start(
            compositeInfo.destinationItemId!!,
            object : ArchiveSearchListener {
                override fun onSetupAborted() {
                    // A search that aborts during setup resets the stack and shows the
                    // network-error string as the title, with no further routing.
                    clearLoadingState()
                    fragmentNavigation.setTitle(context.getString(R.string.network_exception_reload))
                }

                override fun onFailure() {
                    // A failed search is not reported to the user; routing goes on as if no
                    // migration archive existed.
                    routeAfterLogin(compositeInfo, loginType, disableMigrationDetection, null)
                }

                override fun onArchiveFound(archive: Computer) {
                    routeAfterLogin(compositeInfo, loginType, disableMigrationDetection, archive)
                }

                override fun onUserResponseRequired(
                    type: ZalvaLixResolver.PasswordPrompt,
                    previousPassword: String,
                ) {
                    openZalvaLixScreen(compositeInfo, loginType, disableMigrationDetection, type, previousPassword)
                }
            },
        )
    }

    /**
     * Order matters: handleBack first drops the login screen, the stack reset then returns to the
     * Backups root, and only after that is the plan screen shown on top.
     */
    private fun openSetBackupPlanFlow(
        compositeInfo: DestinationInfo,
        loginType: ReturnTarget,
        disableMigrationDetection: Boolean,
    ) {
        fragmentNavigation.handleBack()
        clearLoadingState()
        openSetBackupPlanScreen2(compositeInfo, loginType, disableMigrationDetection)
    }

    /**
     * Same three steps as openSetBackupPlanFlow, but it ends on the backup-found screen, with the
     * migration archive passed on when there is one.
     */
    private fun openBackupFoundAfterCleanup(
        compositeInfo: DestinationInfo,
        loginType: ReturnTarget,
        archive: Computer?,
    ) {
        fragmentNavigation.handleBack()
        clearLoadingState()
        openBackupFoundScreen2(compositeInfo, archive, loginType)
    }

    /**
     * hasArchive2 is the migration archive, or null when none was searched for or found. The route
     * depends on the login type and on whether any archive or backup already exists.
     */
    private fun routeAfterLogin(
        compositeInfo: DestinationInfo,
        loginType: ReturnTarget,
        disableMigrationDetection: Boolean,
        hasArchive2: Computer?,
    ) {
        when (loginType) {
            ReturnTarget.FOR_NEW_BACKUP_LIST_EMPTY -> {
                // first backup
                if (compositeInfo.archive == null && hasArchive2 == null) {
                    openSetBackupPlanFlow(
                        compositeInfo,
                        loginType,
                        disableMigrationDetection,
                    )
                } else {
                    openBackupFoundAfterCleanup(
                        compositeInfo,
                        loginType,
                        hasArchive2,
                    )
                }
            }

            ReturnTarget.FOR_NEW_BACKUP -> {
                // For a new backup, an archive alone is not enough. A last backup must be known
                // through the ONLY_CACHED_WITH_NULL strategy, and a null from both archives sends
                // the user to plan setup.
                val lastBackupOnDI: Device? =
                    compositeInfo.archive?.getLastBackup(RetrievalStrategy.ONLY_CACHED_WITH_NULL)
                val lastBackupOnMigrationId: Device? =
                    hasArchive2?.getLastBackup(RetrievalStrategy.ONLY_CACHED_WITH_NULL)
                if (lastBackupOnDI == null && lastBackupOnMigrationId == null) {
                    // first backup
                    openSetBackupPlanFlow(
                        compositeInfo,
                        loginType,
                        disableMigrationDetection,
                    )
                } else {
                    val backupInfo = compositeInfo.backupInfo
                    // A backup exists and its first run has already started. The stack is reset
                    // and the title shows the already-exists message instead of the backup-found
                    // screen.
                    if (backupInfo != null && backupInfo.firstBackupStarted) {
                        fragmentNavigation.handleBack()
                        clearLoadingState()
                        fragmentNavigation.setTitle(
                            context.getString(R.string.backup_flow_backup_already_exits_message))
                    } else {
                        openBackupFoundAfterCleanup(
                            compositeInfo,
                            loginType,
                            hasArchive2,
                        )
                    }
                }
            }

            else -> Logger2.warn("Unhandled login type: [$loginType]")
        }
    }

    /**
     * With popBack the current fragment is popped first, so the login screen takes that screen's
     * place in the stack.
     */
    fun openCloudLoginScreen(
        popBack: Boolean,
        id: String,
        origin: String,
        loginType: ReturnTarget,
        createType: DestinationDiscovery.DiscoveryStatus,
        accountProvider: String?,
        socialLogin: CharArray?,
    ) {
        if (popBack) {
            fragmentNavigation.popFragment()
        }

        fragmentNavigation.replaceFragment(
            CloudLoginFragment.newInstance(
                id,
                origin,
                loginType,
                createType,
                accountProvider,
                socialLogin,
            ),
        )
    }

    fun onScanAborted() {
        Logger2.debug("onScanAborted")
        // Two steps: handleBack and then an explicit popFragment, so leaving the scanner removes
        // more than one back step.
        fragmentNavigation.handleBack()
        fragmentNavigation.popFragment()
    }

    /**
     * Starts a scan with no preferred id. From the archives section the scanner is pushed; from
     * any other section it goes through showFragment.
     */
    fun openQrScanScreen(loginType: ReturnTarget) {
        Logger2.debug("onScanQrCodeClick, loginType=$loginType")

        val qrCodeScannerFragment: Fragment =
            QrCodeScannerFragment.newInstance(null, loginType)

        when (loginType) {
            ReturnTarget.FOR_ARCHIVES -> fragmentNavigation.pushFragment(qrCodeScannerFragment)
            else -> showFragment(qrCodeScannerFragment)
        }
    }

    /**
     * Dismiss and cancel both return to the root screen.
     */
    fun onDismissClick() {
        showRootScreen()
    }

    fun onCancelClick() {
        showRootScreen()
    }

    fun openZalvaLixDialog(
        loginType: ReturnTarget,
        zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>,
    ) {
        // Converts the return target back into the LoginScreen that starts cloud discovery.
        requestNewCloudDestination(LoginScreen.fromLoginType(loginType), zalvaLixPresenter)
    }

    fun onLoadingDismissed() {
        clearStack()
        fragmentNavigation.setProgressVisible(true)
    }

    /**
     * Opens the permissions screen for an existing destination in edit mode, coming from the
     * backup details screen.
     */
    fun openBackupDetailsWithDestination(destinationItemId: String, destinationName: String) {
        showFragment(
            PermissionsFragment.newInstance(
                destinationItemId,
                destinationName,
                "",
                true,
                true,
                false,
                LoginScreen.BACKUP_DETAILS,
                true,
                isEditBackup = true,
            ),
        )
    }

    /**
     * Returns the Completable without subscribing, so the caller must subscribe for anything to
     * happen. The pause is recorded by handlePause only after the cancel completes; if the cancel
     * fails, the error reaches the subscriber and no pause is recorded.
     */
    fun pauseBackup(pauseType: TimeInterval, destinationId: String): io.reactivex.Completable {
        val cancelBackupWork = continuousBackupEngine.cancelBackup(destinationId)

        return cancelBackupWork
            .doOnSubscribe {
                Logger2.info("cancelWork, destinationId: $destinationId, pauseType: ${pauseType.toString()}")
            }
            .doOnComplete {
                continuousBackupEngine.handlePause(pauseType, destinationId)
            }
    }

    fun openDestinationSettings(destinationId: String) {
        // A destination's settings are its backup settings screen (PermissionsFragment in edit mode).
        openBackupDetailsWithDestination(destinationId, destinationManager.getDestinationById(destinationId).name)
    }

    fun openSettings() {
        // Resets the Settings section's stack before showing it, so settings open at their root.
        fragmentNavigation.clearStack(NavigationSection.SETTINGS)
        fragmentNavigation.showSettings(true)
    }

    /**
     * Connect to backup by destination item Id.
     *
     * @param fromWhere   Navigation
     * @param destinationId Destination item Id
     */
    fun connectToExistingDestination(
        destinationId: String,
        destinationName: String,
        archiveId: String,
        migrationArchiveId: String,
        fromWhere: LoginScreen,
    ) {
        // archiveId only picks which message is logged. The screen opened below gets the migration
        // archive id and whether the remote interactor already holds that archive.
        if (archiveId.isNotEmpty()) {
            Logger2.debug("doConnectToExistingDestination($destinationId, $archiveId, $fromWhere)")
        } else {
            Logger2.debug("Migration doConnectToExistingDestination($destinationId, $migrationArchiveId, $fromWhere)")
        }

        showFragment(
            PermissionsFragment.newInstance(
                destinationId,
                destinationName,
                migrationArchiveId,
                false,
                false,
                true,
                fromWhere,
                true,
                migrationV2RemoteInteractor.hasArchive(migrationArchiveId),
                true,
            ),
        )
    }

    fun showSendFeedback() {
        Logger2.debug("showSendFeedback")
        // Both feedback entry points open the same fragment and differ only in the FeedbackType
        // passed.
        showFragment(FeedbackFragment.newInstance(FeedbackFragment.FeedbackType.BACKUPS_FEEDBACK))
    }

    fun showSubmitRequest() {
        Logger2.debug("showSubmitRequest")
        showFragment(FeedbackFragment.newInstance(FeedbackFragment.FeedbackType.SIGN_IN_REQUEST))
    }

    /**
     * cs and forceBackup are passed straight to backUp. With showProgress, the stack reset and
     * progress state happen as soon as the subscription starts. Completion is only logged, and
     * errors open the error details screen.
     */
    fun startBackup(
        destinationId: String,
        cs: CharArray?,
        forceBackup: Boolean,
        showProgress: Boolean,
    ) {
        Logger2.debug("startBackup, destinationId: $destinationId")
        // The backup runs on the io scheduler and is observed on the main thread. doOnSubscribe
        // sits after subscribeOn, so its UI work runs on the thread that calls startBackup.
        continuousBackupEngine.backUp(destinationId, cs, forceBackup)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe {
                Logger2.info("Manual backup is started")
                if (showProgress) {
                    clearStack()
                    fragmentNavigation.setProgressVisible(true)
                }
            }
            .doOnComplete {
                Logger2.info("Manual backup is finished")
            }
            .subscribe({ }, { throwable ->
                fragmentNavigation.showErrorDetails(throwable, "Manual backup")
            })
    }

    fun onBackFromBackupFoundScreen(fromWhere: LoginScreen): Boolean {
        Logger2.debug("onBackFromBackupFoundScreen, fromWhere: $fromWhere")
        // Going back from backup-found replaces that screen with the destination chooser.
        // Returning true tells the caller the back press was handled.
        replaceFragment(ChooseDestinationFragment.newInstance(fromWhere, true))
        return true
    }

    fun onBackupCardEditSettingsClick2(destinationId: String, destinationName: String) {
        Logger2.debug("onBackupCardEditSettingsClick($destinationId)")

        // Same arguments as openBackupDetailsWithDestination, except that isEditBackup is left at
        // its default.
        showFragment(
            PermissionsFragment.newInstance(
                destinationId,
                destinationName,
                "",
                true,
                true,
                false,
                LoginScreen.BACKUP_DETAILS,
                true,
            ),
        )
    }

    /**
     * Reconnect path for a card whose destination lost authorisation. For CLOUD, the EXISTS status
     * makes the found-archive check fail, so the cloud login screen opens; RELOGIN then maps to
     * the return target used after login.
     */
    fun onBackupCardReconnectIfUnauthorizedClick(destinationItem: Destination) {
        Logger2.debug("onBackupCardReconnectIfUnauthorizedClick $destinationItem")

        when (destinationItem.type) {
            DestinationType.CLOUD ->
                handleCreatedCloudDestination(
                    LoginScreen.RELOGIN,
                    DestinationDiscovery.DiscoveryStatus.EXISTS,
                    destinationItem,
                )

            // LOCAL goes back through the local login guide, with the destination's archive
            // options used as the ZalvaLix presenter. Any other type throws.
            DestinationType.LOCAL ->
                requestNewLocalDestination(
                    LoginScreen.RELOGIN,
                    destinationItem.getArchiveOptions() as ZalvaLixPresenter<MainNavigator>,
                )

            else -> throw IllegalArgumentException("Unknown type: ${destinationItem.type}")
        }
    }

    fun onBrowseExistsBackup(
        destinationId: String,
        destinationName: String,
        archiveId: String,
        archiveName: String,
        fromWhere: LoginScreen,
    ) {
        Logger2.debug("onBrowseExistsBackup, destinationId: $destinationId, fromWhere: $fromWhere")

        // The root screen and toolbar are restored first. Only a non-empty archiveId then resets
        // the Files section and opens that archive's provider list there; with an empty id the
        // user stays on the root.
        showRootScreen()
        fragmentNavigation.setToolbarVisible(true)
        if (archiveId.isNotEmpty()) {
            fragmentNavigation.clearStack(NavigationSection.FILES)
            fragmentNavigation.pushFragment(
                ProvidersListFragment.newInstance(
                    destinationId,
                    destinationName,
                    archiveId,
                    archiveName,
                    null,
                ),
                NavigationSection.FILES,
            )
        }
    }

    /**
     * Unlike onRegisterClick, this replaces the current fragment with the register screen instead
     * of adding it through showFragment.
     */
    fun onCreateAccountClick(
        id: String,
        origin: String,
        type: ReturnTarget,
        createType: DestinationDiscovery.DiscoveryStatus,
    ) {
        Logger2.debug("onCreateAccountClick, id: $id, origin: $origin, type: $type")
        fragmentNavigation.replaceFragment(CloudRegisterFragment.newInstance(id, origin, type, createType))
    }

    @SuppressLint("CheckResult")
    fun onDeleteArchive3(compositeInfo: DestinationInfo, fromWhere: LoginScreen) {
        Logger2.debug("onDeleteArchive($compositeInfo, $fromWhere)")
        // From the archives list the login is treated as a new backup; from any other screen the
        // return target is derived from the screen.
        val loginType =
            if (fromWhere == LoginScreen.ARCHIVES_LIST) {
                ReturnTarget.FOR_NEW_BACKUP
            } else {
                ReturnTarget.fromScreen(fromWhere)
            }
        Logger2.debug("use loginType=$loginType")
        // FIXME: why this code is here???
        compositeInfo.destinationItemId?.let {
            // Runs synchronously on the calling thread before the reset, and only when the
            // destination id is known.
            destinationManager.getDestinationById(it).certificates.refresh()
        }

        // The migration id is reset on the io scheduler. A null destination id makes the callable
        // throw, and that error reaches the error handler below rather than crashing.
        val completable = io.reactivex.Completable.fromCallable {
            migrationV2LocalInteractor.resetMigrationId(compositeInfo.destinationItemId!!)
        }

        completable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // login after deleting backup from list
                    onLoginSuccess(compositeInfo, loginType, false, fromWhere == LoginScreen.BACKUPS_LIST_EMPTY)
                },
                { throwable ->
                    fragmentNavigation.showErrorDetails(throwable, "Deleting backup")
                },
            )
    }

    fun onDestinationItemClick(compositeBackupsListItem: DestinationItem) {
        Logger2.debug("onDestinationItemClick, compositeBackupsListItem: ${compositeBackupsListItem.destinationItem}")

        // A list item without a destination is ignored.
        val destinationItem = compositeBackupsListItem.destinationItem ?: return
        val f = BackupDetailsFragment.factory.newInstance(destinationItem.id)
        val cardView: BackupCardView? = compositeBackupsListItem.cardView
        // With a card view, the details screen opens with a shared-element transition from that
        // card; without one, it opens normally.
        if (cardView == null) {
            showFragment(f)
        } else {
            showSharedFragment(f, cardView)
        }
    }

    /**
     * The Boolean reports whether the click was handled. A linked item is handled only on the
     * archives list, where it just closes the chooser; false lets the caller deal with it
     * elsewhere.
     */
    fun onDestinationTypeClick(
        chooseDestinationListItem: ChooseDestinationItem,
        fromWhere: LoginScreen,
        zalvaLixPresenter: ZalvaLixPresenter<MainNavigator>,
    ): Boolean {
        Logger2.debug("onDestinationTypeClick, fromWhere: $fromWhere")
        // Every selectable item must carry a type; a missing one throws.
        val type = chooseDestinationListItem.type
            ?: throw IllegalArgumentException("Item without type clicked")

        if (chooseDestinationListItem.linkState == ChooseDestinationItem.LinkState.LINKED) {
            if (fromWhere == LoginScreen.ARCHIVES_LIST) {
                fragmentNavigation.popFragment()
                return true
            }
            return false
        } else {
            // An unlinked item starts the matching add flow. Types other than CLOUD and LOCAL do
            // nothing but still count as handled.
            when (type) {
                DestinationType.CLOUD -> requestNewCloudDestination(
                    fromWhere,
                    zalvaLixPresenter,
                )

                DestinationType.LOCAL -> requestNewLocalDestination(
                    fromWhere,
                    zalvaLixPresenter,
                )

                else -> {}
            }
        }
        return true
    }

    fun onFabClick() {
        Logger2.debug("onFabClick")
        // The FAB opens the chooser as though it came from a non-empty backups list, passing false
        // for the flag that onLetsGoClick fills from isLoggedIn.
        showFragment(ChooseDestinationFragment.newInstance(LoginScreen.BACKUPS_LIST, false))
    }

    fun onForgotClick(
        login: String,
        id: String,
        origin: String,
        type: ReturnTarget,
        createType: DestinationDiscovery.DiscoveryStatus,
    ) {
        Logger2.debug("onForgotClick, login: $login, id: $id, origin: $origin, type: $type, createType=$createType")
        val f = CloudResetPasswordFragment.newInstance(login, id, origin, type, createType)
        // From the archives or settings sections the reset screen is pushed; from anywhere else it
        // goes through showFragment.
        when (type) {
            ReturnTarget.FOR_ARCHIVES, ReturnTarget.FOR_SETTINGS -> fragmentNavigation.pushFragment(f)
            else -> showFragment(f)
        }
    }

    fun onLetsGoClick(isLoggedIn: Boolean) {
        Logger2.debug("onLetsGoClick isLoggedIn=$isLoggedIn")
        showFragment(ChooseDestinationFragment.newInstance(LoginScreen.BACKUPS_LIST_EMPTY, isLoggedIn))
    }

    /**
     * Final step of the permissions screen. setPermissionsOnly just returns to the root. With
     * registerDevice, the destination's origin is rewritten off the main thread and a backup with
     * progress starts after that; without it, only the stack reset happens.
     */
    @SuppressLint("CheckResult")
    fun onPermissionsListButtonAllowClick2(
        destinationId: String,
        migrationArchiveId: String,
        setPermissionsOnly: Boolean,
        cs: CharArray?,
        forceBackup: Boolean,
        registerDevice: Boolean,
    ) {
        Logger2.debug("onPermissionsListButtonAllowClick($destinationId, setPermissionsOnly=$setPermissionsOnly)")
        if (setPermissionsOnly) {
            showRootScreen()
        } else {
            if (registerDevice) {
                val completable = io.reactivex.Completable.fromCallable {
                    val destinationItem = destinationManager.getDestinationById(destinationId)
                    // Tokens are cleared before setOrigin below, because the origin fallback in
                    // dismissDestinationNotifications would otherwise read the new origin instead
                    // of the old one.
                    dismissDestinationNotifications(destinationItem)
                    var migrationArchive = migrationArchiveId
                    val oldArchive = destinationItem.path
                    // With a migration archive id, the destination is migrated to it and the id
                    // becomes the new origin. Otherwise the destination's current path becomes the
                    // origin.
                    if (migrationArchive.isNotEmpty()) {
                        migrationV2LocalInteractor.migrateId(destinationId, migrationArchiveId)
                        Logger2.debug("Registering device after migration.")
                        Logger2.debug(
                            "MIGRATION FIXME Registering device after migration. ${
                                destinationId.substring(33)
                            }->${migrationArchive.substring(33)}",
                        )
                    } else {
                        Logger2.debug("Registering device without migration.")
                        Logger2.debug(
                            "MIGRATION FIXME Registering device without migration. ${
                                destinationId.substring(33)
                            }->${oldArchive.substring(33)}",
                        )
                        migrationArchive = oldArchive
                    }
                    // The destination is fetched again by id here instead of reusing
                    // destinationItem.
                    destinationManager.getDestinationById(destinationId).setOrigin(
                        migrationArchive,
                    )
                }

                completable.subscribeOn(
                    io.reactivex.schedulers.Schedulers.io(),
                ).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                    { startBackup(destinationId, cs, forceBackup, true) },
                    {
                        fragmentNavigation.showErrorDetails(it, "Registering device")
                    },
                )
            } else {
                // Without device registration, no backup is started. Only the stack reset and the
                // switch to the Backups tab happen.
                clearStack()
                fragmentNavigation.setProgressVisible(true)
            }
        }
    }

    /**
     * Entry point after any successful login. migrationCompleted is forwarded only on the
     * new-backup paths.
     */
    @SuppressLint("CheckResult")
    override fun onLoginSuccess(
        compositeInfo: DestinationInfo,
        loginType: ReturnTarget,
        migrationCompleted: Boolean,
        disableMigrationDetection: Boolean,
    ) {
        Logger2.debug("onLoginSuccess: compositeInfo=$compositeInfo, loginType=$loginType} disableMigrationDetection=$disableMigrationDetection")
        when (loginType) {
            // Logins that only restore access return by one step and reset the stack, with no
            // further screen.
            ReturnTarget.FOR_ARCHIVES, ReturnTarget.FOR_SETTINGS, ReturnTarget.FOR_ARCHIVE_PASSWORD,
            ReturnTarget.FOR_MANDATORY_LOGIN, ReturnTarget.FOR_RELOGIN,
            ReturnTarget.FOR_BACK_TO_BACKUP,
            -> {
                fragmentNavigation.handleBack()
                clearLoadingState()
            }

            // New-backup logins go through the migration check and then routeAfterLogin.
            // handleCreatedCloudDestination enters here with FOR_NEW_BACKUP, for example.
            ReturnTarget.FOR_NEW_BACKUP_LIST_EMPTY, ReturnTarget.FOR_NEW_BACKUP ->
                handleNewBackupLogin(
                    compositeInfo,
                    loginType,
                    migrationCompleted,
                    disableMigrationDetection,
                )

            else -> {}
        }
    }

    /**
     * After an archive reset succeeds, the user is sent to the root screen whatever the type.
     */
    override fun onDeleteArchive2(
        destinationItemId: String,
        type: ReturnTarget,
    ) {
        Logger2.debug("onResetSuccess, destinationItemId: $destinationItemId, type: $type")
        showRootScreen()
    }

    /**
     * Same as openQrScanScreen, but it passes a preferred id to the scanner.
     */
    fun onReScanQrCodeClick(preferDiId: String, loginType: ReturnTarget) {
        Logger2.debug("onReScanQrCodeClick, preferDiId=$preferDiId, loginType=$loginType")
        val qrCodeScannerFragment: Fragment =
            QrCodeScannerFragment.newInstance(preferDiId, loginType)

        when (loginType) {
            ReturnTarget.FOR_ARCHIVES -> fragmentNavigation.pushFragment(qrCodeScannerFragment)
            else -> showFragment(qrCodeScannerFragment)
        }
    }

    /**
     * Adds the register screen through showFragment, while onCreateAccountClick replaces the
     * current screen with it.
     */
    fun onRegisterClick(
        id: String,
        origin: String,
        type: ReturnTarget,
        createType: DestinationDiscovery.DiscoveryStatus,
    ) {
        Logger2.debug("onRegisterClick, id: $id, origin: $origin, type: $type")
        showFragment(CloudRegisterFragment.newInstance(id, origin, type, createType))
    }
}
