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

/**
 * Injection entry points for app-wide objects. Each inject method fills the members of an instance
 * created elsewhere, so it has to run before the target uses those members, usually early in its
 * lifecycle.
 */
interface ApplicationComponent {
    fun injectBackupCardView(view: BackupCardView)

    fun injectUpdateAvailableWorker(worker: UpdateAvailableWorker)

    /**
     * Unlike the other inject methods this one returns a BaseBackupWorker, so a caller can inject
     * and use the worker in one expression.
     */
    fun injectBackupWorker(baseBackupWorker: BaseBackupWorker): BaseBackupWorker

    fun injectCheckProtectionWorker(worker: CheckProtectionWorker)

    fun injectPermissionsFragment(fragment: PermissionsFragment)

    fun injectBackupFlowPresenter(presenter: BackupFlowPresenter)

    fun injectFilesScenario(scenario: FilesScenario)

    fun injectBatteryOptimizationDialog(fragment: BatteryOptimizationDialogFragment)

    fun injectBackupDestinationFragment(fragment: BackupDestinationFragment)

    fun injectDetailsPresenter(presenter: DetailsPresenter)

    fun injectChooseDestinationDialog(presenter: ChooseDestinationDialogPresenter)

    fun injectPermissionsPresenter(presenter: PermissionsPresenter)

    fun injectBaseActivity(activity:BaseActivity)

    fun injectMainActivityPresenter(presenter: MainActivityPresenter)

    fun injectBaseFragment(fragment:BaseFragment)

    fun injectDestinationsListPresenter(presenter: DestinationsListPresenter)

    fun injectCompositeArchivesListPresenter(presenter: CompositeArchivesListPresenter)

    fun injectCompositeBackupsListPresenter(presenter: CompositeBackupsListPresenter)

    fun injectSettingsPresenter(presenter: SettingsPresenter)

    fun injectNotificationsPresenter(presenter: NotificationsPresenter)

    fun injectAccountInfoPresenter(presenter: AccountInfoPresenter)

    fun injectMigrationService(service: MigrationService)

    fun injectCompositeBackupsListFragment(fragment: CompositeBackupsListFragment)

    /**
     * Builds a child component bound to one DestinationItemHolder; types that need objects for a
     * single destination are injected through that child, not here.
     */
    fun createDestinationItemComponent(destinationItemModule: DestinationItemHolder): DestinationItemSubcomponent

    fun injectMainNavigator(mainNavigator: MainNavigator)

    fun injectOnboardingPresenter(presenter: OnboardingPresenter)

    fun injectFeedbackPresenter(presenter: FeedbackPresenter)

    fun injectSettingsFragment(fragment: SettingsFragment)

    /**
     * DiscoverPresenter can also be injected through DestinationItemSubcomponent; which graph
     * fills it depends on the component the caller holds.
     */
    fun injectDiscoverPresenter(presenter: DiscoverPresenter)

    /**
     * Exposed directly so code without an inject method can still reach these objects.
     */
    val context: Context

    val destinationPresenter: BackupWorksManager
}
