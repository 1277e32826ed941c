/*
 * Declares the injection entry points of the application-wide graph: each inject method takes an
 * already constructed view, worker, fragment, presenter, activity, service, scenario or navigator
 * and fills in its dependencies, and most return nothing. Besides these, plus hands out a
 * DestinationItemSubcomponent bound to one DestinationItemHolder, and context and
 * backupWorksManager return objects from the graph directly to callers that are not injected.
 */
package app.di3

import android.content.Context
import app.accountinfo.AccountInfoPresenter
import app.accounts.SettingsFragment
import app.accounts.SettingsPresenter
import app.archives.CompositeArchivesListPresenter
import app.backup.works.BackupWorksManager
import app.backups.composite.CompositeBackupsListFragment
import app.backups.composite.CompositeBackupsListPresenter
import app.backups.flow.BackupFlowPresenter
import app.backups.flow.FilesScenario
import app.backups.flow.MainNavigator
import app.backups.permissions.PermissionsFragment
import app.backups.permissions.PermissionsPresenter
import app.destinations.DestinationsListPresenter
import app.details.DetailsPresenter
import app.glide.DestinationItemHolder
import app.qrscanner.DiscoverPresenter
import app.restore.BackupDestinationFragment
import app.restore.BaseActivity
import battery.BatteryOptimizationDialogFragment
import com.ralrorel.mobile.service.MigrationService
import com.ralrorel.mobile.service.worker.workers.BaseBackupWorker
import com.ralrorel.mobile.service.worker.workers.CheckProtectionWorker
import com.ralrorel.mobile.service.worker.workers.UpdateAvailableWorker
import com.ralrorel.mobile.ui.BaseFragment
import com.ralrorel.mobile.ui.MainActivityPresenter
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationDialogPresenter
import com.ralrorel.mobile.ui2.widget.BackupCardView
import feedback.FeedbackPresenter
import notifications.NotificationsPresenter
import onboarding.OnboardingPresenter

interface ApplicationComponent {
    fun inject(view: BackupCardView)

    fun inject(worker: UpdateAvailableWorker)

    /**
     * Unlike the other inject methods, this one returns a BaseBackupWorker to the caller.
     */
    fun inject(baseBackupWorker: BaseBackupWorker): BaseBackupWorker

    fun inject(worker: CheckProtectionWorker)

    fun inject(fragment: PermissionsFragment)

    fun inject(presenter: BackupFlowPresenter)

    fun inject(scenario: FilesScenario)

    fun inject(fragment: BatteryOptimizationDialogFragment)

    fun inject(fragment: BackupDestinationFragment)

    fun inject(presenter: DetailsPresenter)

    fun inject(presenter: ChooseDestinationDialogPresenter)

    fun inject(presenter: PermissionsPresenter)

    fun inject(activity:BaseActivity)

    fun inject(presenter: MainActivityPresenter)

    fun inject(fragment:BaseFragment)

    fun inject(presenter: DestinationsListPresenter)

    fun inject(presenter: CompositeArchivesListPresenter)

    fun inject(presenter: CompositeBackupsListPresenter)

    fun inject(presenter: SettingsPresenter)

    fun inject(presenter: NotificationsPresenter)

    fun inject(presenter: AccountInfoPresenter)

    fun inject(service: MigrationService)

    fun inject(fragment: CompositeBackupsListFragment)

    /**
     * Each call yields a subcomponent tied to the given holder, and screens for one destination
     * are injected through it. DiscoverPresenter can be injected from either interface, so the
     * caller chooses which graph it draws from.
     */
    fun plus(destinationItemModule: DestinationItemHolder): DestinationItemSubcomponent

    fun inject(mainNavigator: MainNavigator)

    fun inject(presenter: OnboardingPresenter)

    fun inject(presenter: FeedbackPresenter)

    fun inject(fragment: SettingsFragment)

    fun inject(presenter: DiscoverPresenter)

    /**
     * Direct accessors for code that needs these two objects without an inject method.
     */
    fun context(): Context

    fun backupWorksManager(): BackupWorksManager
}
