/*
 * Builds the app's object graph on top of an AppComponent, whose null-checked getters (file
 * system, backup storage, context, cloud session and others) supply every raw input, and sets
 * members on presenters, fragments, views and background workers. The constructor runs initialize
 * once, which wires Provider fields in dependency order; fields wrapped in DoubleCheck hold one
 * object per component, while each private provide or create helper constructs a new object on
 * every call. Each public inject override forwards to a private inject method that sets members in
 * a fixed order, and many screen types first receive the same eleven ViewInjector values. Builder
 * is the only way in, and appComponent must be called before build. plus opens a SubcomponentImpl
 * that reuses the parent's helpers and cached providers and adds its own per-holder auth session
 * and image request manager.
 */
package app.di3;

import app.media.MediaListPresenter;
import app.media.MediaListPresenter_MembersInjector;
import app.player.PhotoFragment;
import app.player.PhotoFragment_MembersInjector;
import app.contactdetails.ContactDetailsPresenter;
import app.contactdetails.ContactDetailsPresenter_MembersInjector;
import app.messages.MessagesListFragment;
import app.messages.MessagesListFragment_MembersInjector;
import app.messages.ThreadsListFragment2;
import app.messages.ThreadsListFragment2_MembersInjector;
import app.mediaviewer.MediaViewerPresenter;
import app.mediaviewer.MediaViewerPresenter_MembersInjector;
import app.contacts.ContactsFragment;
import app.contacts.ContactsFragment_MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import android.content.Context;

import analysis.DestinationApi;

import app.accountinfo.AccountInfoPresenter;
import app.accountinfo.AccountInfoPresenter_MembersInjector;

import app.accounts.SettingsFragment;
import app.accounts.SettingsFragment_MembersInjector;
import app.accounts.SettingsPresenter;
import app.accounts.SettingsPresenter_MembersInjector;

import app.archive.BackupRepository;
import app.archive.BackupSettings;

import app.archive2.ArchiveDeviceLoader;
import app.archive2.ArchiveDeviceLoaderFactory;
import app.archive2.BackupController;
import app.archive2.BackupControllerFactory;
import app.archive2.DestinationSettingsState;
import app.archive2.DestinationSettingsStateFactory;
import app.archive2.DestinationDiscovery;
import app.archive2.RestoreScheduler;
import app.archive2.ArchiveBackupManager;

import app.archives.CompositeArchivesListPresenter;
import app.archives.CompositeArchivesListPresenter_MembersInjector;

import app.auth.AuthSession;

import app.backup.control.BackupStatusController;
import app.backup.control.BackupStatusControllerFactory;

import backup.protection.BackupProtectionChecker;
import backup.protection.BackupProtectionCheckerFactory;
import backup.protection.BackupWorkHandler;
import backup.protection.BackupWorkHandlerFactory;
import backup.protection.NotificationsHelper;
import backup.protection.NotificationsHelperFactory;

import app.backup.schedule.BackupWorkScheduler;
import app.backup.schedule.BackupWorkSchedulerModule_ProvideWorkSchedulerFactory;
import app.backup.schedule.ScheduleConfigFactory;
import app.backup.schedule.ScheduleConfigFactoryProvider_Factory;

import app.backup.works.BackupWorksFacade;
import app.backup.works.BackupWorksFacadeFactory;
import app.backup.works.BackupWorksManager;
import app.backup.works.BackupWorksManagerFactory;

import app.backups.composite.CompositeBackupsListFragment;
import app.backups.composite.CompositeBackupsListFragment_MembersInjector;
import app.backups.composite.CompositeBackupsListPresenter;
import app.backups.composite.CompositeBackupsListPresenter_MembersInjector;
import app.backups.composite.ConnectionChecker;

import app.backups.flow.BackupFlowPresenter;
import app.backups.flow.BackupFlowPresenter_MembersInjector;
import app.backups.flow.FilesScenario;
import app.backups.flow.FilesScenario_MembersInjector;
import app.backups.flow.MainNavigator;
import app.backups.flow.MainNavigator_MembersInjector;
import app.backups.flow.Navigation;
import app.backups.flow.NavigationModule_ProvideNavigationFactory;

import app.backups.permissions.PermissionsCheckInteractor;
import app.backups.permissions.PermissionsCheckInteractorFactory;
import app.backups.permissions.PermissionsFragment;
import app.backups.permissions.PermissionsFragment_MembersInjector;
import app.backups.permissions.PermissionsPresenter;
import app.backups.permissions.PermissionsPresenter_MembersInjector;

import battery.BatteryOptimizationDialogFragment;
import battery.BatteryOptimizationDialogFragment_MembersInjector;
import battery.BatteryOptimizationInteractor;

import t2.MigrationV2LocalInteractor;
import t2.ZalvaLixResolver;

import app.destination.DestinationUnlinker;

import app.destinations.DestinationsListPresenter;

import app.details.DetailsPresenter;

import app.di.Destination;
import app.di.DestinationRepository;

import app.di2.AppComponent;

import app.qrscanner.DiscoverPresenter;
import app.qrscanner.DiscoverPresenter_MembersInjector;

import app.glide.DestinationItemAuthProvider_Factory;
import app.glide.DestinationItemDestinationProvider_Factory;
import app.glide.DestinationItemHolder;
import app.glide.GlideRequestFactory;
import app.glide.GlideRequestManagerProvider_Factory;



import app.settingsdb.MigrationInteractor;

import app.notification.AppNotificationBuilder;
import app.notification.AppNotificationBuilderFactory;
import app.notification.NotificationPresenter;
import app.notification.NotificationPresenterFactory;
import app.notification.NotificationPresenter_MembersInjector;

import notifications.NotificationsPresenter;



import app.restore.BackupDestinationFragment;
import app.restore.BaseActivity;
import app.restore.BaseActivity_MembersInjector;
import com.ralrorel.mobile.ui.BaseFragment_MembersInjector;
import com.ralrorel.mobile.ui.MainActivityPresenter_MembersInjector;
import app.restore.ViewInjector;

import com.ralrorel.mobile.service.MigrationService_MembersInjector;

import app.feedback.FeedbackSender;

import app.sync2.DestinationSync;

import com.ralrorel.mobile.ui2.widget.BackupCardView_MembersInjector;

import app.backup3.ContinuousBackupToggle;

import com.ralrorel.mobile.ui2.backups.login.cloud.CloudRegisterPresenter_MembersInjector;
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudResetPasswordPresenter_MembersInjector;

import com.ralrorel.mobile.service.worker.workers.BaseBackupWorker_MembersInjector;
import com.ralrorel.mobile.service.worker.workers.CheckProtectionWorker_MembersInjector;
import com.ralrorel.mobile.service.worker.workers.UpdateAvailableWorker_MembersInjector;

import archive.ArchiveRemover;

import com.ralrorel.mobile.service.MigrationService;
import com.ralrorel.mobile.service.worker.workers.BaseBackupWorker;
import com.ralrorel.mobile.service.worker.workers.CheckProtectionWorker;
import com.ralrorel.mobile.service.worker.workers.UpdateAvailableWorker;
import com.ralrorel.mobile.ui.BaseFragment;
import com.ralrorel.mobile.ui.MainActivityPresenter;
import com.ralrorel.mobile.ui2.backups.choose.ChooseDestinationDialogPresenter;
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudRegisterPresenter;
import com.ralrorel.mobile.ui2.backups.login.cloud.CloudResetPasswordPresenter;
import com.ralrorel.mobile.ui2.widget.BackupCardView;
import com.bumptech.glide.RequestManager;

import feedback.FeedbackPresenter;
import feedback.FeedbackPresenter_MembersInjector;

import onboarding.OnboardingPresenter;

import permissions.hibernation.PermAutoResetAppHibernationInteractor;
import permissions.hibernation.AppHibernationInteractorFactory;

public final class AppComponentImpl implements ApplicationComponent {
  /**
   * Wraps module.getContext() in a ContextProvider, which reads and null-checks it again on every
   * get and keeps no copy; initialize passes it to the work scheduler, notification, permission
   * and hibernation factories, and SubcomponentImpl passes it to its request manager provider.
   */
  private Provider<Context> contextProvider;

  /**
   * Holds the cached Navigation from NavigationModule. Every BaseActivity and every
   * BaseFragment-based injection receives this same object as its navigation or router.
   */
  private Provider<Navigation> settingsProvider;

  /**
   * Each get returns module.getFileSystem() through EventLoggerProvider. Most factories in
   * initialize take it as their first or second input.
   */
  private Provider<DestinationRepository> eventLoggerProvider;

  /**
   * Each get returns module.getBackupStorage(). Apart from eventLoggerProvider, it is the only
   * input to the environment provider.
   */
  private Provider<BackupSettings> configProvider;

  /**
   * DestinationSettingsState provider built from the file system and backup storage providers.
   * storage, scheduler, taskRunner, notifier, screenProvider and workerHelper receive it, while
   * the direct injections in this class call provideSettingsState instead.
   */
  private Provider<DestinationSettingsState> environment;

  /**
   * The AppComponent behind every getter call in this class. It is assigned in the constructor
   * before initialize runs, so the helper methods and the provider adapters always see a non-null
   * module once build has passed its check.
   */
  private final AppComponent module;

  /**
   * Each get returns module.getCloudSession(). Only screenProvider consumes this provider.
   */
  private Provider<BackupRepository> sessionProvider;

  /**
   * Each get returns module.getDatabase(). Only the taskRunner factory consumes it.
   */
  private Provider<DestinationApi> clockProvider;

  /**
   * Each get returns module.getAnalytics(). The progress and taskRunner factories consume it.
   */
  private Provider<DestinationSync> networkProvider;

  /**
   * ArchiveDeviceLoader provider over the file system. It only feeds progress and is separate from
   * the loaders that provideArchiveDeviceLoader builds for injection.
   */
  private Provider<ArchiveDeviceLoader> config;

  /**
   * BackupController provider used only as an input to taskRunner. Screens get their controller
   * from backupController() instead, so they never see the object this provider yields.
   */
  private Provider<BackupController> progress;

  /**
   * AppNotificationBuilder provider over the context. Its only consumer is syncClient.
   */
  private Provider<AppNotificationBuilder> dataStore;

  /**
   * NotificationPresenter provider that feeds taskRunner, workerHelper and workerDispatcher.
   * Direct injections call provideSyncClient instead, and that helper always constructs a separate
   * presenter.
   */
  private Provider<NotificationPresenter> syncClient;

  /**
   * PermissionsCheckInteractor provider. Its only consumer is the taskRunner factory.
   */
  private Provider<PermissionsCheckInteractor> billing;

  /**
   * PermAutoResetAppHibernationInteractor provider built from the context and environment. Its
   * only consumer is the taskRunner factory.
   */
  private Provider<PermAutoResetAppHibernationInteractor> scheduler;

  /**
   * BackupStatusController provider. taskRunner, notifier, screenProvider and taskQueue take it as
   * an input, while BaseBackupWorker receives the separate object that provideStatusController
   * builds.
   */
  private Provider<BackupStatusController> storage;

  /**
   * Cached BackupWorkScheduler built from contextProvider. screenProvider is its only consumer.
   */
  private Provider<BackupWorkScheduler> prefsProvider;

  /**
   * Holds the BackupWorkHandler. It has no link to the ArchiveBackupManager that provideTaskRunner builds.
   */
  private Provider<BackupWorkHandler> taskRunner;

  /**
   * ScheduleConfigFactory provider built from environment and storage. Only screenProvider reads
   * it.
   */
  private Provider<ScheduleConfigFactory> notifier;

  /**
   * The one source of BackupWorksFacade in this component. Presenters, fragments, BackupCardView
   * and ContinuousBackupToggle all read it.
   */
  private Provider<BackupWorksFacade> taskQueue;

  /**
   * Cached BackupWorksManager. backupWorksManager() returns it, both backup workers receive it,
   * and taskQueue and workerHelper are built over this provider, so every one of them reaches the
   * same manager object.
   */
  private Provider<BackupWorksManager> screenProvider;

  /**
   * Cached BackupProtectionChecker. CheckProtectionWorker is its only recipient.
   */
  private Provider<BackupProtectionChecker> workerHelper;

  /**
   * Cached NotificationsHelper built over syncClient. UpdateAvailableWorker is its only recipient.
   */
  private Provider<NotificationsHelper> workerDispatcher;

  /**
   * Private, so Builder.build is the only caller. The module field is assigned before initialize,
   * so initialize's parameter and the field are the same object.
   */
  private AppComponentImpl(AppComponent module) {
    this.module = module;
    initialize(module);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Sets only two members: the repository comes straight from module.getFileSystem(), and the
   * DestinationDiscovery is new on each call. It returns the same instance it was given.
   */
  private MainNavigator injectMainNavigator(MainNavigator instance) {
    // Takes only the repository and a new DestinationDiscovery, not the shared ViewInjector set.
    MainNavigator_MembersInjector.injectDestinationRepository(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    MainNavigator_MembersInjector.injectDeviceInfo(instance, provideDeviceInfo());
    return instance;
  }

  /**
   * FeedbackPresenter receives the shared set first and its FeedbackSender last.
   */
  private FeedbackPresenter injectFeedbackPresenter(FeedbackPresenter instance) {
    // The eleven ViewInjector calls from here through injectTracker are the member set
    // shared by every ViewInjector-based type in this file, including the copies in
    // SubcomponentImpl. A change to that set has to be repeated in each copy. One pass reads
    // module.getFileSystem() ten times, directly or through helpers. It also builds two separate
    // ArchiveDeviceLoaders, one injected directly and one inside the BackupController.
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    // The loader is an ArchiveBackupManager newly built over the file system, not anything taken
    // from the cached fields.
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    // taskQueue is the only cached value in the shared set. The file system and cloud session come
    // straight from module, and the other eight values are constructed anew on each call, so two
    // screens injected one after the other share only these three.
    ViewInjector.injectTracker(instance, taskQueue.get());
    // The FeedbackSender is built per injection from six module getters. If any of them returns
    // null, a NullPointerException is thrown after the eleven shared members are already set, so
    // the presenter is left without a sender.
    FeedbackPresenter_MembersInjector.injectFeedbackSender(instance, provideFeedbackSender());
    return instance;
  }

  /**
   * Takes a new DestinationSettingsState and the module's file system. It does not use the shared
   * ViewInjector set.
   */
  private AccountInfoPresenter injectAccountInfoPresenter(AccountInfoPresenter instance) {
    AccountInfoPresenter_MembersInjector.injectSettingsState(instance, provideSettingsState());
    AccountInfoPresenter_MembersInjector.injectDestinationRepository(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * The only member is a MigrationInteractor, built anew on each injection.
   */
  private MigrationService injectMigrationService(MigrationService instance) {
    MigrationService_MembersInjector.injectMigrationInteractor(instance, provideMigrationInteractor());
    return instance;
  }

  /**
   * Used only by provideSyncClient to finish a NotificationPresenter made by its factory. It sets
   * the builder to a new AppNotificationBuilder over the module context.
   */
  private NotificationPresenter injectNotificationPresenter(NotificationPresenter instance) {
    NotificationPresenter_MembersInjector.injectNotificationBuilder(instance, provideNotificationBuilder());
    return instance;
  }

  /**
   * Takes the shared ViewInjector set and nothing else. OnboardingPresenter,
   * BackupDestinationFragment, ChooseDestinationDialogPresenter, DestinationsListPresenter and
   * DetailsPresenter are injected the same way.
   */
  private NotificationsPresenter injectNotificationsPresenter(NotificationsPresenter instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    return instance;
  }

  /**
   * Same eleven steps as injectNotificationsPresenter, with no members of its own.
   */
  private OnboardingPresenter injectOnboardingPresenter(OnboardingPresenter instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    return instance;
  }

  /**
   * Fragment path: the router is the cached Navigation, the same object every BaseFragment
   * injection receives, and the PermissionsCheckInteractor is new on each call.
   */
  private PermissionsFragment injectPermissionsFragment(PermissionsFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, settingsProvider.get());
    PermissionsFragment_MembersInjector.injectPermissionsCheckInteractor(instance, providePermissionsCheckInteractor());
    return instance;
  }

  private PermissionsPresenter injectPermissionsPresenter(PermissionsPresenter instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    // After the shared set, this presenter gets a ConnectionChecker with its own new settings
    // state and a separate PermissionsCheckInteractor, neither shared with PermissionsFragment.
    PermissionsPresenter_MembersInjector.injectConnectionChecker(instance, provideConnectionChecker());
    PermissionsPresenter_MembersInjector.injectPermissionsCheckInteractor(instance, providePermissionsCheckInteractor());
    return instance;
  }

  /**
   * The battery dialog gets only a new BatteryOptimizationInteractor and, unlike the other
   * fragment injections here, no Navigation router.
   */
  private BatteryOptimizationDialogFragment injectBatteryOptimizationDialogFragment(BatteryOptimizationDialogFragment instance) {
    BatteryOptimizationDialogFragment_MembersInjector.injectBatteryOptimizationInteractor(instance, provideNetworkClient());
    return instance;
  }

  /**
   * The router is the shared Navigation, while both interactors are new and each carries its own
   * DestinationSettingsState.
   */
  private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, settingsProvider.get());
    SettingsFragment_MembersInjector.injectBatteryOptimizationInteractor(instance, provideNetworkClient());
    SettingsFragment_MembersInjector.injectHibernationInteractor(instance, provideScheduler());
    return instance;
  }

  private SettingsPresenter injectSettingsPresenter(SettingsPresenter instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    // The three settings-specific members follow the shared set. Each of them builds another new
    // DestinationSettingsState, so this presenter ends up holding four separate state objects.
    SettingsPresenter_MembersInjector.injectBatteryOptimizationInteractor(instance, provideNetworkClient());
    SettingsPresenter_MembersInjector.injectHibernationInteractor(instance, provideScheduler());
    // The ContinuousBackupToggle wraps the same cached BackupWorksFacade that injectTracker just
    // set, so the toggle and the tracker act on one facade.
    SettingsPresenter_MembersInjector.injectViewerCache(instance, provideCache());
    return instance;
  }

  private MainActivityPresenter injectMainActivityPresenter(MainActivityPresenter instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    // Backup settings come straight from module.getBackupStorage(), not through a provider.
    MainActivityPresenter_MembersInjector.injectBackupSettings(instance, Preconditions.checkNotNull(module.getBackupStorage(), "Cannot return null from a non-@Nullable component method"));
    // provideSyncClient builds a new NotificationPresenter here, so it is not the object the
    // syncClient provider gives to taskRunner.
    MainActivityPresenter_MembersInjector.injectNotificationPresenter(instance, provideSyncClient());
    return instance;
  }

  /**
   * The helper is the cached workerDispatcher object, so every UpdateAvailableWorker gets the same
   * NotificationsHelper.
   */
  private UpdateAvailableWorker injectUpdateAvailableWorker(UpdateAvailableWorker instance) {
    UpdateAvailableWorker_MembersInjector.injectNotificationsHelper(instance, workerDispatcher.get());
    return instance;
  }

  /**
   * Builds a new ArchiveRemover over the file system on each call. Every shared-set injection
   * receives its own.
   */
  private ArchiveRemover createArchiveRemover() {
    return new ArchiveRemover(Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * The `new` here always yields an object separate from whatever the storage provider hands to
   * taskRunner and screenProvider. BaseBackupWorker is its only caller.
   */
  private BackupStatusController provideStatusController() {
    return new BackupStatusController(Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"), provideSettingsState());
  }

  /**
   * Builds an ArchiveBackupManager from the file system value alone. The taskRunner field holds a different
   * type.
   */
  private ArchiveBackupManager provideTaskRunner() {
    return new ArchiveBackupManager(Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Builds a BatteryOptimizationInteractor from the module context and a new
   * DestinationSettingsState. The settings screens, the composite backups screens and the battery
   * dialog each receive their own.
   */
  private BatteryOptimizationInteractor provideNetworkClient() {
    return new BatteryOptimizationInteractor(Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method"), provideSettingsState());
  }

  /**
   * Each ContinuousBackupToggle is new, but the facade inside it is the cached taskQueue object.
   * For example, the toggles given to SettingsPresenter and CompositeBackupsListPresenter both
   * drive the same BackupWorksFacade.
   */
  private ContinuousBackupToggle provideCache() {
    return new ContinuousBackupToggle(provideSettingsState(), taskQueue.get());
  }

  /**
   * Arguments are evaluated left to right (context, storage, preferences, app settings, backup
   * storage, file system), so the first getter that returns null throws, and the later getters are
   * never called.
   */
  private FeedbackSender provideFeedbackSender() {
    return new FeedbackSender(Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getStorage(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getPreferences(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getAppSettings(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getBackupStorage(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * New on each call. Each shared-set injection calls it twice, once directly and once through
   * backupController, and neither result is the loader inside the config provider.
   */
  private ArchiveDeviceLoader provideArchiveDeviceLoader() {
    return new ArchiveDeviceLoader(Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Used only for MigrationService. It gets its own DestinationDiscovery and DestinationSettingsState.
   */
  private MigrationInteractor provideMigrationInteractor() {
    return new MigrationInteractor(provideDeviceInfo(), provideSettingsState());
  }

  /**
   * Builds a new MigrationV2LocalInteractor from context, app settings and file system on each
   * call. Both provideSession and the cloud auth injections call it, so no two recipients share
   * one.
   */
  private MigrationV2LocalInteractor provideAuth() {
    return new MigrationV2LocalInteractor(Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getAppSettings(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Builds its own MigrationV2LocalInteractor through provideAuth. So in BackupFlowPresenter the injected
   * ZalvaLixResolver and the injected MigrationV2LocalInteractor rest on two different MigrationV2LocalInteractor objects.
   */
  private ZalvaLixResolver provideSession() {
    // A null file system throws before provideAuth runs, so no interactor is built in that case.
    return new ZalvaLixResolver(Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"), provideAuth(), Preconditions.checkNotNull(module.getAppSettings(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Builds a new DestinationDiscovery from context, file system and app settings. The shared set,
   * MainNavigator, BackupFlowPresenter and MigrationInteractor each get their own.
   */
  private DestinationDiscovery provideDeviceInfo() {
    return new DestinationDiscovery(Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getAppSettings(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Pairs a new DestinationSettingsState with the module context. It is used by the permissions
   * and composite backups presenters.
   */
  private ConnectionChecker provideConnectionChecker() {
    return new ConnectionChecker(provideSettingsState(), Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Builds an AppNotificationBuilder over the module context, used only by
   * injectNotificationPresenter.
   */
  private AppNotificationBuilder provideNotificationBuilder() {
    return new AppNotificationBuilder(Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Works in two stages: the factory creates the presenter from the context, then
   * injectNotificationPresenter sets its builder. Each call returns a new, fully injected
   * presenter.
   */
  private NotificationPresenter provideSyncClient() {
    return injectNotificationPresenter(NotificationPresenterFactory.newInstance(Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method")));
  }

  /**
   * Returns a PermAutoResetAppHibernationInteractor built from the module context and its own new
   * DestinationSettingsState.
   */
  private PermAutoResetAppHibernationInteractor provideScheduler() {
    return new PermAutoResetAppHibernationInteractor(Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method"), provideSettingsState());
  }

  /**
   * Needs only the context. Each fragment or presenter that asks for one gets its own object.
   */
  private PermissionsCheckInteractor providePermissionsCheckInteractor() {
    return new PermissionsCheckInteractor(Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Builds a RestoreScheduler over the file system and module.getTaskRunner(). This method is the
   * only place in the class that reads that getter, which is unrelated to the taskRunner field.
   */
  private RestoreScheduler provideLocaleInfo() {
    return new RestoreScheduler(Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getTaskRunner(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Reads the same two getters as the environment provider, but always builds a new object. A
   * state injected here is therefore never the one held by taskRunner or screenProvider.
   */
  private DestinationSettingsState provideSettingsState() {
    return new DestinationSettingsState(Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getBackupStorage(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Builds a new DestinationUnlinker over the file system on each call. It fills the settings slot
   * of the shared set.
   */
  private DestinationUnlinker provideDestinationUnlinker() {
    return new DestinationUnlinker(Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Assignment order matters. Each Provider field is passed by value to later factories, so it
   * must be set before any line that uses it. For example, moving screenProvider below taskQueue
   * would hand null to BackupWorksFacadeFactory.
   */
  private void initialize(final AppComponent module) {
    // Has no inputs, so this line could run anywhere in the sequence. DoubleCheck makes the
    // Navigation a single object per component.
    this.settingsProvider = DoubleCheck.provider(NavigationModule_ProvideNavigationFactory.create());

    this.contextProvider = new ContextProvider(module);

    this.prefsProvider = DoubleCheck.provider(BackupWorkSchedulerModule_ProvideWorkSchedulerFactory.create(contextProvider));

    this.eventLoggerProvider = new EventLoggerProvider(module);

    this.configProvider = new ConfigProvider(module);

    // Unlike taskRunner and the other cached fields, this provider is not wrapped in DoubleCheck.
    this.environment = DestinationSettingsStateFactory.create(eventLoggerProvider, configProvider);

    this.sessionProvider = new SessionProvider(module);

    this.storage = BackupStatusControllerFactory.create(eventLoggerProvider, environment);

    this.clockProvider = new ClockProvider(module);

    this.networkProvider = new NetworkProvider(module);

    this.config = ArchiveDeviceLoaderFactory.create(eventLoggerProvider);

    // progress needs networkProvider and config, so both are assigned on the lines above.
    this.progress = BackupControllerFactory.create(eventLoggerProvider, networkProvider, config);

    this.dataStore = AppNotificationBuilderFactory.create(contextProvider);

    this.syncClient = NotificationPresenterFactory.create(contextProvider, dataStore);

    this.billing = PermissionsCheckInteractorFactory.create(contextProvider);

    this.scheduler = AppHibernationInteractorFactory.create(contextProvider, environment);

    // The handler takes ten inputs. DoubleCheck builds it on the first get and returns that same
    // object afterward, so BaseBackupWorker injections and the screenProvider factory share one
    // handler.
    this.taskRunner = DoubleCheck.provider(BackupWorkHandlerFactory.create(contextProvider, eventLoggerProvider, environment, clockProvider, progress, syncClient, storage, networkProvider, billing, scheduler));

    this.notifier = ScheduleConfigFactoryProvider_Factory.create(environment, storage);

    // Must follow prefsProvider, sessionProvider, storage, taskRunner and notifier, which are all
    // its inputs. The works manager is cached for the lifetime of the component.
    this.screenProvider = DoubleCheck.provider(BackupWorksManagerFactory.create(prefsProvider, eventLoggerProvider, environment, sessionProvider, storage, taskRunner, notifier));

    // Built over screenProvider, so the facade and the workers reach the same BackupWorksManager.
    this.taskQueue = DoubleCheck.provider(BackupWorksFacadeFactory.create(screenProvider, storage));

    // Reads syncClient and screenProvider, so it must come after both. The checker's manager is
    // the cached one.
    this.workerHelper = DoubleCheck.provider(BackupProtectionCheckerFactory.create(environment, eventLoggerProvider, syncClient, screenProvider));

    // NotificationsHelper needs only syncClient. The cached helper is later given to
    // UpdateAvailableWorker.
    this.workerDispatcher = DoubleCheck.provider(NotificationsHelperFactory.create(syncClient));
  }

  /**
   * Only the navigation is set, and it is the same cached Navigation that the fragments get as
   * their router.
   */
  private BaseActivity injectBaseActivity(BaseActivity instance) {
    BaseActivity_MembersInjector.injectNavigation(instance, settingsProvider.get());
    return instance;
  }

  /**
   * The facade is shared through taskQueue, while the DestinationSettingsState is new for each
   * card view.
   */
  private BackupCardView injectBackupCardView(BackupCardView instance) {
    BackupCardView_MembersInjector.injectBackupWorksFacade(instance, taskQueue.get());
    BackupCardView_MembersInjector.injectSettingsState(instance, provideSettingsState());
    return instance;
  }

  /**
   * Mixes cached and new values: the handler and manager are component-wide, while the
   * NotificationPresenter and BackupStatusController are built anew for each worker.
   */
  private BaseBackupWorker injectBaseBackupWorker(BaseBackupWorker instance) {
    BaseBackupWorker_MembersInjector.injectNotificationPresenter(instance, provideSyncClient());
    BaseBackupWorker_MembersInjector.injectBackupWorkHandler(instance, taskRunner.get());
    BaseBackupWorker_MembersInjector.injectBackupWorksManager(instance, screenProvider.get());
    BaseBackupWorker_MembersInjector.injectStatusController(instance, provideStatusController());
    return instance;
  }

  /**
   * Gets only the shared set. Although it is a fragment, no BaseFragment router is set here.
   */
  private BackupDestinationFragment injectBackupDestinationFragment(BackupDestinationFragment instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    return instance;
  }

  /**
   * Sets only the router, which is the shared Navigation object.
   */
  private BaseFragment injectBaseFragment(BaseFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, settingsProvider.get());
    return instance;
  }

  /**
   * Both members are cached, and the checker was built over screenProvider, so the worker and its
   * checker hold the same BackupWorksManager.
   */
  private CheckProtectionWorker injectCheckProtectionWorker(CheckProtectionWorker instance) {
    CheckProtectionWorker_MembersInjector.injectBackupProtectionChecker(instance, workerHelper.get());
    CheckProtectionWorker_MembersInjector.injectBackupWorksManager(instance, screenProvider.get());
    return instance;
  }

  /**
   * Shared set only. The same method body appears in several other inject methods of this class.
   */
  private ChooseDestinationDialogPresenter injectChooseDestinationDialogPresenter(ChooseDestinationDialogPresenter instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    return instance;
  }

  private CompositeArchivesListPresenter injectCompositeArchivesListPresenter(CompositeArchivesListPresenter instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    // App settings come straight from the module getter after the shared set.
    CompositeArchivesListPresenter_MembersInjector.injectAppSettings(instance, Preconditions.checkNotNull(module.getAppSettings(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Fragment path with five extra members. Only the facade is shared; the two interactors, the
   * PermissionsCheckInteractor and the settings state are each new on every call.
   */
  private CompositeBackupsListFragment injectCompositeBackupsListFragment(CompositeBackupsListFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, settingsProvider.get());
    CompositeBackupsListFragment_MembersInjector.injectBatteryOptimizationInteractor(instance, provideNetworkClient());
    CompositeBackupsListFragment_MembersInjector.injectHibernationInteractor(instance, provideScheduler());
    CompositeBackupsListFragment_MembersInjector.injectPermissionsCheckInteractor(instance, providePermissionsCheckInteractor());
    CompositeBackupsListFragment_MembersInjector.injectSettingsState(instance, provideSettingsState());
    CompositeBackupsListFragment_MembersInjector.injectBackupWorksFacade(instance, taskQueue.get());
    return instance;
  }

  /**
   * Gets the widest member set here. After the shared ViewInjector values come ten more, including
   * its own MigrationV2LocalInteractor and NotificationPresenter. DestinationSync comes from module.getAnalytics(),
   * the same getter NetworkProvider and backupController read.
   */
  private CompositeBackupsListPresenter injectCompositeBackupsListPresenter(CompositeBackupsListPresenter instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    CompositeBackupsListPresenter_MembersInjector.injectDestinationSync(instance, Preconditions.checkNotNull(module.getAnalytics(), "Cannot return null from a non-@Nullable component method"));
    CompositeBackupsListPresenter_MembersInjector.injectConnectionChecker(instance, provideConnectionChecker());
    CompositeBackupsListPresenter_MembersInjector.injectBatteryOptimizationInteractor(instance, provideNetworkClient());
    CompositeBackupsListPresenter_MembersInjector.injectHibernationInteractor(instance, provideScheduler());
    CompositeBackupsListPresenter_MembersInjector.injectContext(instance, Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method"));
    CompositeBackupsListPresenter_MembersInjector.injectPermissionsCheckInteractor(instance, providePermissionsCheckInteractor());
    CompositeBackupsListPresenter_MembersInjector.injectViewerCache(instance, provideCache());
    // The NotificationPresenter is built anew by provideSyncClient, not taken from the syncClient
    // provider.
    CompositeBackupsListPresenter_MembersInjector.injectNotificationPresenter(instance, provideSyncClient());
    // This MigrationV2LocalInteractor belongs to this presenter alone and is separate from the
    // ones BackupFlowPresenter receives.
    CompositeBackupsListPresenter_MembersInjector.injectCloudAuth(instance, provideAuth());
    return instance;
  }

  /**
   * Same eleven shared steps with no presenter-specific members.
   */
  private DestinationsListPresenter injectDestinationsListPresenter(DestinationsListPresenter instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    return instance;
  }

  /**
   * Same eleven shared steps with no presenter-specific members.
   */
  private DetailsPresenter injectDetailsPresenter(DetailsPresenter instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    return instance;
  }

  private DiscoverPresenter injectDiscoverPresenter(DiscoverPresenter instance) {
    ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectSettings(instance, provideDestinationUnlinker());
    ViewInjector.injectRenderer(instance, provideSettingsState());
    ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectHelper(instance, provideDeviceInfo());
    ViewInjector.injectPresenter(instance, createArchiveRemover());
    ViewInjector.injectLoader(instance, provideTaskRunner());
    ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
    ViewInjector.injectFormatter(instance, provideLocaleInfo());
    ViewInjector.injectRouter(instance, backupController());
    ViewInjector.injectTracker(instance, taskQueue.get());
    // The discovery source comes straight from the module. SubcomponentImpl holds an identical
    // copy of this method, so a change here has to be repeated there.
    DiscoverPresenter_MembersInjector.injectDiscoverySource(instance, Preconditions.checkNotNull(module.getDiscoverySource(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Does not use the shared ViewInjector set. It takes five members, two of which rest on separate
   * MigrationV2LocalInteractor objects.
   */
  private BackupFlowPresenter injectBackupFlowPresenter(BackupFlowPresenter instance) {
    BackupFlowPresenter_MembersInjector.injectDeviceInfo(instance, provideDeviceInfo());
    BackupFlowPresenter_MembersInjector.injectDestinationRepository(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
    // The only cached value among this presenter's five members.
    BackupFlowPresenter_MembersInjector.injectBackupWorksFacade(instance, taskQueue.get());
    BackupFlowPresenter_MembersInjector.injectCloudSession(instance, provideSession());
    BackupFlowPresenter_MembersInjector.injectCloudAuth(instance, provideAuth());
    return instance;
  }

  /**
   * Gets just a new RestoreScheduler, built from the file system and module.getTaskRunner().
   */
  private FilesScenario injectFilesScenario(FilesScenario instance) {
    FilesScenario_MembersInjector.injectLocaleInfo(instance, provideLocaleInfo());
    return instance;
  }

  @Override
  public void inject(ChooseDestinationDialogPresenter chooseDestinationDialogPresenter) {
    injectChooseDestinationDialogPresenter(chooseDestinationDialogPresenter);
  }

  @Override
  public void inject(PermissionsFragment permissionsFragment) {
    injectPermissionsFragment(permissionsFragment);
  }

  @Override
  public void inject(BackupDestinationFragment backupDestinationFragment) {
    injectBackupDestinationFragment(backupDestinationFragment);
  }

  @Override
  public void inject(BaseActivity baseActivity) {
    injectBaseActivity(baseActivity);
  }

  /**
   * The only inject override in this class that returns the instance it was given, after the same
   * member calls.
   */
  @Override
  public BaseBackupWorker inject(BaseBackupWorker baseBackupWorker) {
    return injectBaseBackupWorker(baseBackupWorker);
  }

  /**
   * Public, and also the router source in every shared set. Each call builds a new
   * BackupController around the module's file system and analytics and a new ArchiveDeviceLoader.
   */
  public BackupController backupController() {
    return new BackupController(Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(module.getAnalytics(), "Cannot return null from a non-@Nullable component method"), provideArchiveDeviceLoader());
  }

  @Override
  public Context context() {
    return Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public void inject(DiscoverPresenter discoverPresenter) {
    injectDiscoverPresenter(discoverPresenter);
  }

  @Override
  public void inject(FilesScenario filesScenario) {
    injectFilesScenario(filesScenario);
  }

  @Override
  public void inject(FeedbackPresenter feedbackPresenter) {
    injectFeedbackPresenter(feedbackPresenter);
  }

  @Override
  public void inject(BackupCardView backupCardView) {
    injectBackupCardView(backupCardView);
  }

  @Override
  public void inject(PermissionsPresenter permissionsPresenter) {
    injectPermissionsPresenter(permissionsPresenter);
  }

  @Override
  public void inject(NotificationsPresenter notificationsPresenter) {
    injectNotificationsPresenter(notificationsPresenter);
  }

  @Override
  public void inject(BatteryOptimizationDialogFragment batteryOptimizationDialogFragment) {
    injectBatteryOptimizationDialogFragment(batteryOptimizationDialogFragment);
  }

  @Override
  public void inject(SettingsPresenter settingsPresenter) {
    injectSettingsPresenter(settingsPresenter);
  }

  @Override
  public void inject(AccountInfoPresenter accountInfoPresenter) {
    injectAccountInfoPresenter(accountInfoPresenter);
  }

  @Override
  public void inject(UpdateAvailableWorker updateAvailableWorker) {
    injectUpdateAvailableWorker(updateAvailableWorker);
  }

  @Override
  public DestinationItemSubcomponent plus(DestinationItemHolder builder) {
    // A null holder throws NullPointerException before any subcomponent exists. Each call then
    // returns a new SubcomponentImpl, so two calls with the same holder get separate cached auth
    // sessions, destinations and request managers.
    Preconditions.checkNotNull(builder);
    return new SubcomponentImpl(builder);
  }

  @Override
  public void inject(DetailsPresenter detailsPresenter) {
    injectDetailsPresenter(detailsPresenter);
  }

  @Override
  public void inject(SettingsFragment settingsFragment) {
    injectSettingsFragment(settingsFragment);
  }

  @Override
  public void inject(CompositeBackupsListPresenter compositeBackupsListPresenter) {
    injectCompositeBackupsListPresenter(compositeBackupsListPresenter);
  }

  @Override
  public BackupWorksManager backupWorksManager() {
    return screenProvider.get();
  }

  @Override
  public void inject(MigrationService migrationService) {
    injectMigrationService(migrationService);
  }

  @Override
  public void inject(BackupFlowPresenter backupFlowPresenter) {
    injectBackupFlowPresenter(backupFlowPresenter);
  }

  @Override
  public void inject(DestinationsListPresenter destinationsListPresenter) {
    injectDestinationsListPresenter(destinationsListPresenter);
  }

  @Override
  public void inject(CheckProtectionWorker checkProtectionWorker) {
    injectCheckProtectionWorker(checkProtectionWorker);
  }

  @Override
  public void inject(BaseFragment baseFragment) {
    injectBaseFragment(baseFragment);
  }

  @Override
  public void inject(OnboardingPresenter onboardingPresenter) {
    injectOnboardingPresenter(onboardingPresenter);
  }

  @Override
  public void inject(CompositeArchivesListPresenter compositeArchivesPresenter) {
    injectCompositeArchivesListPresenter(compositeArchivesPresenter);
  }

  @Override
  public void inject(CompositeBackupsListFragment compositeBackupsListFragment) {
    injectCompositeBackupsListFragment(compositeBackupsListFragment);
  }

  @Override
  public void inject(MainNavigator mainNavigator) {
    injectMainNavigator(mainNavigator);
  }

  @Override
  public void inject(MainActivityPresenter mainActivityPresenter) {
    injectMainActivityPresenter(mainActivityPresenter);
  }

  public static final class Builder {
    /**
     * Stays null until appComponent is called.
     */
    private AppComponent module;

    /**
     * Each call makes a new component around the same AppComponent. Two builds see the same module
     * but get separate wiring from initialize. If appComponent was never called, module is still
     * null when it reaches Preconditions.checkBuilderRequirement.
     */
    public ApplicationComponent build() {
      Preconditions.checkBuilderRequirement(module, AppComponent.class);
      return new AppComponentImpl(module);
    }

    /**
     * Rejects null immediately with NullPointerException. Calling it again replaces the stored
     * module, and the latest value is the one build uses.
     */
    public Builder appComponent(AppComponent module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    /**
     * Private, so instances come only from AppComponentImpl.builder().
     */
    private Builder() {
    }
  }

  /**
   * Static and holding only the module, it adapts module.getContext() to a Provider so the
   * factories in initialize can take it. The getter is re-read on every get.
   */
  private static class ContextProvider implements Provider<Context> {
    private final AppComponent module;

    ContextProvider(AppComponent module) {
      this.module = module;
    }

    @Override
    public Context get() {
      return Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Adapts module.getFileSystem() to a Provider of DestinationRepository and re-reads and
   * null-checks it on each get.
   */
  private static class EventLoggerProvider implements Provider<DestinationRepository> {
    private final AppComponent module;

    EventLoggerProvider(AppComponent module) {
      this.module = module;
    }

    @Override
    public DestinationRepository get() {
      return Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Adapts module.getBackupStorage() to a Provider of BackupSettings and re-reads it on each get.
   */
  private static class ConfigProvider implements Provider<BackupSettings> {
    private final AppComponent module;

    ConfigProvider(AppComponent module) {
      this.module = module;
    }

    @Override
    public BackupSettings get() {
      return Preconditions.checkNotNull(module.getBackupStorage(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Adapts module.getCloudSession() to a Provider of BackupRepository and re-reads it on each get.
   */
  private static class SessionProvider implements Provider<BackupRepository> {
    private final AppComponent module;

    SessionProvider(AppComponent module) {
      this.module = module;
    }

    @Override
    public BackupRepository get() {
      return Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Adapts module.getDatabase() to a Provider of DestinationApi and re-reads it on each get.
   */
  private static class ClockProvider implements Provider<DestinationApi> {
    private final AppComponent module;

    ClockProvider(AppComponent module) {
      this.module = module;
    }

    @Override
    public DestinationApi get() {
      return Preconditions.checkNotNull(module.getDatabase(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Adapts module.getAnalytics() to a Provider of DestinationSync. The same getter is read
   * directly by backupController and CompositeBackupsListPresenter.
   */
  private static class NetworkProvider implements Provider<DestinationSync> {
    private final AppComponent module;

    NetworkProvider(AppComponent module) {
      this.module = module;
    }

    @Override
    public DestinationSync get() {
      return Preconditions.checkNotNull(module.getAnalytics(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * This is a non-static inner class, so it reads the outer component's module, helpers and
   * fields. It shares taskQueue and contextProvider with its parent. It is only created from
   * plus on an already constructed parent, so the parent's initialize has
   * always finished first.
   */
  private final class SubcomponentImpl implements DestinationItemSubcomponent {
    /**
     * Cached AuthSession from the holder. The register and reset-password presenters of one
     * subcomponent receive the same session.
     */
    private Provider<AuthSession> navigatorProvider;

    /**
     * Cached Destination from the holder. Its only consumer is dialogProvider.
     */
    private Provider<Destination> stateProvider;

    /**
     * Cached RequestManager, one per subcomponent. The media, messages, contacts and viewer
     * screens of this subcomponent all receive it.
     */
    private Provider<RequestManager> dialogProvider;

    /**
     * Field initializers run before the constructor body, so holder is already set when initialize
     * passes it to the request manager factory.
     */
    private final GlideRequestFactory holder = new GlideRequestFactory();

    /**
     * stateProvider must be assigned before dialogProvider, which takes it as an input.
     */
    private void initialize(DestinationItemHolder builder) {
      this.navigatorProvider = DoubleCheck.provider(DestinationItemAuthProvider_Factory.create(builder));

      this.stateProvider = DoubleCheck.provider(DestinationItemDestinationProvider_Factory.create(builder));

      // contextProvider is the parent's field, so the request manager reads the same module
      // context.
      this.dialogProvider = DoubleCheck.provider(GlideRequestManagerProvider_Factory.create(holder, contextProvider, stateProvider));
    }

    /**
     * Shared set first, then the subcomponent's cached AuthSession.
     */
    private CloudRegisterPresenter injectCloudRegisterPresenter(CloudRegisterPresenter instance) {
      ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectSettings(instance, provideDestinationUnlinker());
      ViewInjector.injectRenderer(instance, provideSettingsState());
      ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectHelper(instance, provideDeviceInfo());
      ViewInjector.injectPresenter(instance, createArchiveRemover());
      ViewInjector.injectLoader(instance, provideTaskRunner());
      ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
      ViewInjector.injectFormatter(instance, provideLocaleInfo());
      ViewInjector.injectRouter(instance, backupController());
      ViewInjector.injectTracker(instance, taskQueue.get());
      CloudRegisterPresenter_MembersInjector.injectAuthSession(instance, navigatorProvider.get());
      return instance;
    }

    /**
     * Same steps as injectCloudRegisterPresenter. Both presenters from one subcomponent end up
     * holding one AuthSession.
     */
    private CloudResetPasswordPresenter injectCloudResetPasswordPresenter(CloudResetPasswordPresenter instance) {
      ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectSettings(instance, provideDestinationUnlinker());
      ViewInjector.injectRenderer(instance, provideSettingsState());
      ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectHelper(instance, provideDeviceInfo());
      ViewInjector.injectPresenter(instance, createArchiveRemover());
      ViewInjector.injectLoader(instance, provideTaskRunner());
      ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
      ViewInjector.injectFormatter(instance, provideLocaleInfo());
      ViewInjector.injectRouter(instance, backupController());
      ViewInjector.injectTracker(instance, taskQueue.get());
      CloudResetPasswordPresenter_MembersInjector.injectAuthSession(instance, navigatorProvider.get());
      return instance;
    }


    /**
     * Uses none of this subcomponent's own providers, so a presenter injected here ends up with
     * the same kinds of members as one injected through the parent.
     */
    private DiscoverPresenter injectDiscoverPresenter(DiscoverPresenter instance) {
      ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectSettings(instance, provideDestinationUnlinker());
      ViewInjector.injectRenderer(instance, provideSettingsState());
      ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectHelper(instance, provideDeviceInfo());
      ViewInjector.injectPresenter(instance, createArchiveRemover());
      ViewInjector.injectLoader(instance, provideTaskRunner());
      ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
      ViewInjector.injectFormatter(instance, provideLocaleInfo());
      ViewInjector.injectRouter(instance, backupController());
      ViewInjector.injectTracker(instance, taskQueue.get());
      DiscoverPresenter_MembersInjector.injectDiscoverySource(instance, Preconditions.checkNotNull(module.getDiscoverySource(), "Cannot return null from a non-@Nullable component method"));
      return instance;
    }


    @Override
    public void inject(DiscoverPresenter discoverPresenter) {
      injectDiscoverPresenter(discoverPresenter);
    }


    @Override
    public void inject(CloudResetPasswordPresenter cloudResetPasswordPresenter) {
      injectCloudResetPasswordPresenter(cloudResetPasswordPresenter);
    }


    @Override
    public void inject(CloudRegisterPresenter cloudRegisterPresenter) {
      injectCloudRegisterPresenter(cloudRegisterPresenter);
    }

    /**
     * The image request object from dialogProvider goes to the media, messages, contacts and
     * viewer screens of this subcomponent, after the shared ViewInjector set.
     */
    private MediaListPresenter injectMediaListPresenter(MediaListPresenter instance) {
      ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectSettings(instance, provideDestinationUnlinker());
      ViewInjector.injectRenderer(instance, provideSettingsState());
      ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectHelper(instance, provideDeviceInfo());
      ViewInjector.injectPresenter(instance, createArchiveRemover());
      ViewInjector.injectLoader(instance, provideTaskRunner());
      ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
      ViewInjector.injectFormatter(instance, provideLocaleInfo());
      ViewInjector.injectRouter(instance, backupController());
      ViewInjector.injectTracker(instance, taskQueue.get());
      MediaListPresenter_MembersInjector.injectGlide(instance, dialogProvider.get());
      return instance;
    }

    /**
     * The only screen in this subcomponent that receives no request manager. It gets app settings
     * from the module instead.
     */
    private PhotoFragment injectPhotoFragment(PhotoFragment instance) {
      ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectSettings(instance, provideDestinationUnlinker());
      ViewInjector.injectRenderer(instance, provideSettingsState());
      ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectHelper(instance, provideDeviceInfo());
      ViewInjector.injectPresenter(instance, createArchiveRemover());
      ViewInjector.injectLoader(instance, provideTaskRunner());
      ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
      ViewInjector.injectFormatter(instance, provideLocaleInfo());
      ViewInjector.injectRouter(instance, backupController());
      ViewInjector.injectTracker(instance, taskQueue.get());
      PhotoFragment_MembersInjector.injectAndroidDevice(instance, Preconditions.checkNotNull(module.getAppSettings(), "Cannot return null from a non-@Nullable component method"));
      return instance;
    }

    /**
     * The request manager set at the end is the subcomponent's cached one, shared with the other
     * image screens.
     */
    private ContactDetailsPresenter injectContactDetailsPresenter(ContactDetailsPresenter instance) {
      ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectSettings(instance, provideDestinationUnlinker());
      ViewInjector.injectRenderer(instance, provideSettingsState());
      ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectHelper(instance, provideDeviceInfo());
      ViewInjector.injectPresenter(instance, createArchiveRemover());
      ViewInjector.injectLoader(instance, provideTaskRunner());
      ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
      ViewInjector.injectFormatter(instance, provideLocaleInfo());
      ViewInjector.injectRouter(instance, backupController());
      ViewInjector.injectTracker(instance, taskQueue.get());
      ContactDetailsPresenter_MembersInjector.injectGlide(instance, dialogProvider.get());
      return instance;
    }

    /**
     * Same shared set, then the cached request manager as its Glide member.
     */
    private MessagesListFragment injectMessagesListFragment(MessagesListFragment instance) {
      ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectSettings(instance, provideDestinationUnlinker());
      ViewInjector.injectRenderer(instance, provideSettingsState());
      ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectHelper(instance, provideDeviceInfo());
      ViewInjector.injectPresenter(instance, createArchiveRemover());
      ViewInjector.injectLoader(instance, provideTaskRunner());
      ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
      ViewInjector.injectFormatter(instance, provideLocaleInfo());
      ViewInjector.injectRouter(instance, backupController());
      ViewInjector.injectTracker(instance, taskQueue.get());
      MessagesListFragment_MembersInjector.injectGlide(instance, dialogProvider.get());
      return instance;
    }

    /**
     * Same shared set, then the cached request manager as its Glide member.
     */
    private ThreadsListFragment2 injectThreadsListFragment2(ThreadsListFragment2 instance) {
      ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectSettings(instance, provideDestinationUnlinker());
      ViewInjector.injectRenderer(instance, provideSettingsState());
      ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectHelper(instance, provideDeviceInfo());
      ViewInjector.injectPresenter(instance, createArchiveRemover());
      ViewInjector.injectLoader(instance, provideTaskRunner());
      ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
      ViewInjector.injectFormatter(instance, provideLocaleInfo());
      ViewInjector.injectRouter(instance, backupController());
      ViewInjector.injectTracker(instance, taskQueue.get());
      ThreadsListFragment2_MembersInjector.injectGlide(instance, dialogProvider.get());
      return instance;
    }

    /**
     * Same shared set, then the cached request manager as its request manager.
     */
    private MediaViewerPresenter injectMediaViewerPresenter(MediaViewerPresenter instance) {
      ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectSettings(instance, provideDestinationUnlinker());
      ViewInjector.injectRenderer(instance, provideSettingsState());
      ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectHelper(instance, provideDeviceInfo());
      ViewInjector.injectPresenter(instance, createArchiveRemover());
      ViewInjector.injectLoader(instance, provideTaskRunner());
      ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
      ViewInjector.injectFormatter(instance, provideLocaleInfo());
      ViewInjector.injectRouter(instance, backupController());
      ViewInjector.injectTracker(instance, taskQueue.get());
      MediaViewerPresenter_MembersInjector.injectRequestManager(instance, dialogProvider.get());
      return instance;
    }

    /**
     * Same shared set, then the cached request manager as its Glide member.
     */
    private ContactsFragment injectContactsFragment(ContactsFragment instance) {
      ViewInjector.injectConfig(instance, Preconditions.checkNotNull(module.getFileSystem(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectSettings(instance, provideDestinationUnlinker());
      ViewInjector.injectRenderer(instance, provideSettingsState());
      ViewInjector.injectAdapter(instance, Preconditions.checkNotNull(module.getCloudSession(), "Cannot return null from a non-@Nullable component method"));
      ViewInjector.injectHelper(instance, provideDeviceInfo());
      ViewInjector.injectPresenter(instance, createArchiveRemover());
      ViewInjector.injectLoader(instance, provideTaskRunner());
      ViewInjector.injectStore(instance, provideArchiveDeviceLoader());
      ViewInjector.injectFormatter(instance, provideLocaleInfo());
      ViewInjector.injectRouter(instance, backupController());
      ViewInjector.injectTracker(instance, taskQueue.get());
      ContactsFragment_MembersInjector.injectGlide(instance, dialogProvider.get());
      return instance;
    }

    @Override
    public void inject(MediaListPresenter mediaListPresenter) {
      injectMediaListPresenter(mediaListPresenter);
    }

    @Override
    public void inject(PhotoFragment photoFragment) {
      injectPhotoFragment(photoFragment);
    }

    @Override
    public void inject(ContactDetailsPresenter contactDetailsPresenter) {
      injectContactDetailsPresenter(contactDetailsPresenter);
    }

    @Override
    public void inject(MessagesListFragment messagesListFragment) {
      injectMessagesListFragment(messagesListFragment);
    }

    @Override
    public void inject(ThreadsListFragment2 threadsListFragment2) {
      injectThreadsListFragment2(threadsListFragment2);
    }

    @Override
    public void inject(MediaViewerPresenter mediaViewerPresenter) {
      injectMediaViewerPresenter(mediaViewerPresenter);
    }

    @Override
    public void inject(ContactsFragment contactsFragment) {
      injectContactsFragment(contactsFragment);
    }

    /**
     * Private, so plus is the only way to create one. initialize runs
     * before any inject method can be reached.
     */
    private SubcomponentImpl(DestinationItemHolder builder) {
      initialize(builder);
    }
  }
}
