package app.di2;

import android.content.ContentResolver;
import android.content.Context;

import com.ralrorel.mobile.domain.storage.Database;
import com.google.gson.Gson;

import app.adapter.OperationCallbackAdapter;
import app.adapter.OperationCallbackAdapterFactory;

import app.api2.ReportApi;

import app.archive.ArchiveFacade;
import app.archive.ArchiveLoader;
import app.archive.ArchiveLoaderFactory;
import app.archive.ArchiveManager;
import app.archive.ArchiveManagerFactory;
import app.archive.ArchiveService;
import app.archive.ArchiveServiceFactory;

import app.backup.BackupRecordRepository;
import app.backup.BackupRecordRepositoryImpl;
import app.backup.BackupRecordRepositoryImplFactory;
import app.backup.BackupScheduler;
import app.backup.BackupSchedulerFactory;
import app.archive.BackupSettings;
import app.backup.BackupStateRepository;
import app.backup.BackupStateRepositoryFactory;

import app.collector.DataCollector;

import app.component.ApiModule;
import app.component.ApiModuleGatewayApiFactory;
import app.component.ApiModulePortalApiFactory;
import api2.ComponentHolder;

import app.config.AppConfig;

import app.core.ComponentAccess;
import app.core.ComponentAccessFactory;
import app.core.CoreListener;
import app.core.CoreManager;
import app.core.CoreManagerImpl;
import app.core.CoreManagerImplFactory;
import app.core.CoreSettings;

import app.data.AccountRepository;
import app.data.AccountRepositoryImpl;
import app.data.AccountRepositoryImplFactory;
import app.data.CleanupRepository;
import app.data.CleanupRepositoryFactory;
import app.data.CoreRepository;
import app.data.CoreRepositoryFactory;
import app.di.DestinationRepository;
import app.di.DestinationRepositoryImpl;
import app.data.DestinationRepositoryImplFactory;
import app.data.DeviceRepository;
import app.data.DeviceRepositoryImpl;
import app.data.DeviceRepositoryImplFactory;
import app.data.HistoryRepository;
import app.data.HistoryRepositoryFactory;
import app.data.ItemRepository;
import app.data.ItemRepositoryImpl;
import app.data.ItemRepositoryImplFactory;
import app.data.ProgressRepository;
import app.data.ProgressRepositoryImpl;
import app.data.ProgressRepositoryImplFactory;
import app.data.ScheduleRepository;
import app.data.ScheduleRepositoryImpl;
import app.data.ScheduleRepositoryImplFactory;
import app.data.StatusRepository;
import app.data.StatusRepositoryFactory;

import app.di.factory.CloudNetworkModule;
import app.di.factory.CloudNetworkModuleAuthorizedHttpClientFactory;
import app.di.factory.CloudNetworkModuleAuthorizedRetrofitFactory;
import app.di.factory.CloudNetworkModuleBaseUrlFactory;
import app.di.factory.CloudNetworkModuleGsonFactory;
import app.di.factory.CloudNetworkModuleHttpClientFactory;
import app.di.factory.CloudNetworkModuleRetrofitFactory;
import app.di.factory.CloudNetworkModuleTimeoutInterceptorFactory;
import app.di.factory.ContextModule;
import app.di.factory.ContentResolverFactory;
import app.di.factory.ContextFactory;
import app.di.factory.DataCollectorModule;
import app.di.factory.ApiFactory;
import app.di.factory.DatabaseModule;
import app.di.factory.DatabaseFactory;
import app.di.factory.DestinationModule;
import app.di.factory.DestinationModuleAccountApiFactory;
import app.di.factory.DestinationModuleApiKeyFactory;
import app.di.factory.DestinationModuleArchiveApiFactory;
import app.di.factory.DestinationModuleArchiveFacadeFactory;
import app.di.factory.DestinationModuleBackupApiFactory;
import app.di.factory.DestinationModuleBackupRecordRepositoryFactory;
import app.di.factory.DestinationModuleBaseUrlFactory;
import app.di.factory.DestinationModuleCoreListenerFactory;
import app.di.factory.DestinationModuleCoreSettingsFactory;
import app.di.factory.DestinationModuleDestinationApiFactory;
import app.di.factory.DestinationModuleDestinationClientFactory;
import app.di.factory.DestinationModuleDestinationIdFactory;
import app.di.factory.DestinationModuleDestinationRepositoryFactory;
import app.di.factory.DestinationModuleHeadersFactory;
import app.di.factory.DestinationModuleItemRepositoryFactory;
import app.di.factory.DestinationModuleOperationCallbackFactory;
import app.di.factory.DestinationModuleProgressRepositoryFactory;
import app.di.factory.DestinationModuleResourceApiFactory;
import app.di.factory.DestinationModuleScheduleRepositoryFactory;
import app.di.factory.FeedbackModule;
import app.di.factory.CacheProviderFactory;
import app.di.factory.FeedbackModuleFeedbackServiceFactory;
import app.di.factory.FeedbackModuleLogCollectorFactory;
import app.di.factory.FeedbackModuleLogUploaderFactory;
import app.di.factory.NetworkModule;
import app.di.factory.BaseUrlFactory;
import app.di.factory.GsonFactory;
import app.di.factory.HttpClientFactory;
import app.di.factory.RetrofitFactory;
import app.di.factory.OperationsModule;
import app.di.factory.OperationsModuleBackupOperationFactory;
import app.di.factory.OperationsModuleClientHandlerFactory;
import app.di.factory.OperationsModuleItemHandlerFactory;
import app.di.factory.OperationsModuleRestoreOperationFactory;
import app.di.factory.SchedulerModule;
import app.di.factory.ClockProviderFactory;

import app.feedback.FeedbackService;
import app.feedback.FeedbackServiceImpl;
import app.feedback.FeedbackServiceImplFactory;

import app.gateway.GatewayApi;

import app.logs.LogCollector;
import app.logs.LogCollectorImpl;
import app.logs.LogCollectorImplFactory;
import app.logs.LogUploader;
import app.logs.LogUploaderImpl;
import app.logs.LogUploaderImplFactory;

import app.main.ConnectionChecker;
import app.main.ConnectionCheckerFactory;
import app.main.MainController;
import app.main.MainControllerFactory;
import app.main.StatusUpdater;
import app.main.StatusUpdaterFactory;

import app.monitor.StateMonitor;
import app.monitor.StateMonitorFactory;

import app.network.AuthorizationHandler;
import app.network.AuthorizationHandlerFactory;
import app.network.CacheInterceptor;
import app.network.CacheInterceptorFactory;
import app.network.ErrorInterceptor;
import app.network.ErrorInterceptorFactory;
import app.network.HeaderInterceptor;
import app.network.HeaderInterceptorFactory;
import app.network.RetryInterceptor;
import app.network.RetryInterceptorFactory;
import app.network.TimeoutInterceptor;
import app.network.TokenAuthenticator;
import app.network.TokenAuthenticatorFactory;
import app.network.TokenInterceptor;
import app.network.TokenInterceptorFactory;
import app.network.UserAgentInterceptor;
import app.network.UserAgentInterceptorFactory;

import app.operations.BackupOperation;
import app.operations.BackupOperationFactory;
import app.operations.ClientHandler;
import app.operations.ClientHandlerFactory;
import app.operations.DestinationClient;
import app.operations.ItemHandler;
import app.operations.ItemHandlerFactory;
import app.operations.Operation;
import app.operations.OperationCallback;
import app.operations.OperationHandler;
import app.operations.RestoreOperation;
import app.operations.RestoreOperationFactory;

import app.overview.OverviewLoader;
import app.overview.OverviewLoaderFactory;

import app.portal.PortalApi;

import app.preferences.AppPreferences;

import app.api3.AccountApi;
import app.remote.ArchiveApi;
import app.wrm.api.ResourceApi;

import analysis.DestinationApi;

import app.settings.AppSettingsImpl;
import app.settings.AppSettingsImplFactory;

import app.archive2.DestinationSettingsState;
import app.state.SettingsStateFactory;

import app.sync.SyncManager;
import app.sync.SyncManagerFactory;

import app.backup.dashboard.BackupProgressTracker;
import app.tracking.BackupProgressTrackerFactory;
import app.tracking.ProgressCache;
import app.tracking.ProgressCacheFactory;

import app.util.TimeProvider;
import app.util.TimeProviderFactory;

import java.util.Map;

/**
 * Root component. Every provider is built once in initialize. The per-destination providers live
 * in SubComponentImpl, which reads back into these fields.
 */
public final class AppComponentImpl implements AppComponent {
    private ve.a_2<BackupScheduler> backupSchedulerProvider;
    private ve.a_2<TimeProvider> timeProviderProvider;
    private ve.a_2<DataCollector> dataCollectorProvider;
    private ve.a_2<ContentResolver> contentResolverProvider;
    private ve.a_2<Context> contextProvider;
    private ve.a_2<AppComponent> componentProvider;
    private ve.a_2<ComponentAccess> componentAccessProvider;
    private ve.a_2<ud.s_2> schedulerProvider;
    private ve.a_2<Database> storageProvider;
    private ve.a_2<CoreRepository> coreRepositoryProvider;
    private ve.a_2<CoreManagerImpl> coreManagerProvider;
    private ve.a_2<DeviceRepositoryImpl> deviceRepositoryImplProvider;
    private ve.a_2<DeviceRepository> deviceRepositoryProvider;
    private ve.a_2<DestinationSettingsState> settingsStateProvider;
    private ve.a_2<FeedbackServiceImpl> feedbackServiceImplProvider;
    private ve.a_2<FeedbackService> feedbackServiceProvider;
    private ve.a_2<LogCollectorImpl> logCollectorImplProvider;
    private ve.a_2<LogCollector> logCollectorProvider;
    private ve.a_2<li.z_2> httpClientProvider;
    private ve.a_2<Gson> gsonProvider;
    private ve.a_2<String> baseUrlProvider;
    private ve.a_2<fj.t_2> retrofitProvider;
    private ve.a_2<ReportApi> feedbackApiProvider;
    private ve.a_2<LogUploaderImpl> logUploaderImplProvider;
    private ve.a_2<LogUploader> logUploaderProvider;
    private ve.a_2<AppSettingsImpl> appSettingsProvider;
    private ve.a_2<AccountRepositoryImpl> accountRepositoryImplProvider;
    private ve.a_2<AccountRepository> accountRepositoryProvider;
    private ve.a_2<BackupStateRepository> backupStateRepositoryProvider;
    private ve.a_2<HistoryRepository> historyRepositoryProvider;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The statement order is a dependency order. Each factory receives the current value of the
     * fields passed to it, so moving a line above the line that assigns one of its inputs would
     * pass null. New lines must go after everything they take.
     */
    private void initialize(ContextModule contextModule, DatabaseModule databaseModule, FeedbackModule feedbackModule, SchedulerModule schedulerModule, DataCollectorModule dataCollectorModule, NetworkModule networkModule) {
        this.contextProvider = td.b_2.b(ContextFactory.create(contextModule));
        // The component hands itself to ComponentAccess while still inside its constructor. At
        // this point none of the fields assigned below hold a value yet.
        this.componentProvider = td.d_2.a(this);
        this.componentAccessProvider = td.b_2.b(ComponentAccessFactory.create(this.componentProvider));
        this.schedulerProvider = td.b_2.b(ClockProviderFactory.create(schedulerModule));
        this.storageProvider = td.b_2.b(DatabaseFactory.create(databaseModule, this.contextProvider, this.schedulerProvider));
        this.coreRepositoryProvider = td.b_2.b(CoreRepositoryFactory.create(this.componentAccessProvider, this.storageProvider));
        this.coreManagerProvider = td.b_2.b(CoreManagerImplFactory.create(this.coreRepositoryProvider));
        // This unwrapped factory only builds deviceRepositoryProvider on the next line. Other
        // factories and deviceRepository() read that one instead.
        this.deviceRepositoryImplProvider = DeviceRepositoryImplFactory.create(this.contextProvider);
        this.deviceRepositoryProvider = td.b_2.b(this.deviceRepositoryImplProvider);
        // coreManagerProvider is typed for CoreManagerImpl. The raw cast lets it fill a parameter
        // typed for another element type, and the compiler no longer checks that match; the same
        // cast recurs below. Unlike most fields here, settingsStateProvider is stored as its
        // factory returns it, without td.b_2.b.
        this.settingsStateProvider = SettingsStateFactory.create((ve.a_2) this.coreManagerProvider, this.deviceRepositoryProvider);
        this.feedbackServiceImplProvider = td.b_2.b(FeedbackServiceImplFactory.create(this.contextProvider, this.settingsStateProvider));
        this.feedbackServiceProvider = td.b_2.b(FeedbackModuleFeedbackServiceFactory.create(feedbackModule, this.feedbackServiceImplProvider));
        this.logCollectorImplProvider = td.b_2.b(LogCollectorImplFactory.create(this.contextProvider, (ve.a_2) this.coreManagerProvider));
        this.logCollectorProvider = td.b_2.b(FeedbackModuleLogCollectorFactory.create(feedbackModule, this.logCollectorImplProvider));
        // These four network providers are stored as their factories return them. Within this
        // method only feedbackApiProvider consumes retrofitProvider. httpClientProvider is also
        // the base input for the cloud client that SubComponentImpl builds.
        this.httpClientProvider = HttpClientFactory.create(networkModule, this.contextProvider);
        this.gsonProvider = GsonFactory.create(networkModule);
        this.baseUrlProvider = BaseUrlFactory.create(networkModule);
        this.retrofitProvider = RetrofitFactory.create(networkModule, this.httpClientProvider, this.gsonProvider, this.baseUrlProvider);
        this.feedbackApiProvider = td.b_2.b(CacheProviderFactory.create(feedbackModule, this.retrofitProvider));
        this.logUploaderImplProvider = td.b_2.b(LogUploaderImplFactory.create(this.contextProvider, this.feedbackApiProvider));
        this.logUploaderProvider = td.b_2.b(FeedbackModuleLogUploaderFactory.create(feedbackModule, this.logUploaderImplProvider));
        // appConfig(), appPreferences() and backupSettings() all read this single provider, so
        // AppSettingsImpl has to keep implementing all three return types.
        this.appSettingsProvider = td.b_2.b(AppSettingsImplFactory.create(this.contextProvider, (ve.a_2) this.coreManagerProvider, this.settingsStateProvider));
        // Same split as the device repository: the unwrapped factory only feeds
        // accountRepositoryProvider.
        this.accountRepositoryImplProvider = AccountRepositoryImplFactory.create(this.storageProvider);
        this.accountRepositoryProvider = td.b_2.b(this.accountRepositoryImplProvider);
        this.backupStateRepositoryProvider = td.b_2.b(BackupStateRepositoryFactory.create(this.storageProvider));
        this.historyRepositoryProvider = td.b_2.b(HistoryRepositoryFactory.create(this.storageProvider));
        // Must follow backupStateRepositoryProvider, which it takes as input.
        this.backupSchedulerProvider = td.b_2.b(BackupSchedulerFactory.create(this.contextProvider, this.backupStateRepositoryProvider));
        // No factory in this method uses this provider or the two that follow it. They are read by
        // accessors or by SubComponentImpl, which cannot be created until this constructor has
        // finished.
        this.timeProviderProvider = td.b_2.b(TimeProviderFactory.create());
        this.dataCollectorProvider = td.b_2.b(ApiFactory.create(dataCollectorModule));
        this.contentResolverProvider = td.b_2.b(ContentResolverFactory.create(contextModule, this.contextProvider));
    }

    @Override
    public Context context() {
        return this.contextProvider.get();
    }

    @Override
    public FeedbackService feedbackService() {
        return this.feedbackServiceProvider.get();
    }

    @Override
    public AppConfig appConfig() {
        return this.appSettingsProvider.get();
    }

    @Override
    public TimeProvider timeProvider() {
        return this.timeProviderProvider.get();
    }

    @Override
    public ComponentHolder componentHolder(DestinationModule destinationModule, CloudNetworkModule cloudNetworkModule, OperationsModule operationsModule) {
        td.e_2.b(destinationModule);
        td.e_2.b(cloudNetworkModule);
        td.e_2.b(operationsModule);
        // Each call builds a new SubComponentImpl with its own provider fields, so nothing held in
        // those fields is shared between two holders. Only the outer providers are common to all
        // of them.
        return new SubComponentImpl(destinationModule, cloudNetworkModule, operationsModule);
    }

    @Override
    public DeviceRepository deviceRepository() {
        return this.deviceRepositoryProvider.get();
    }

    @Override
    public LogUploader logUploader() {
        return this.logUploaderProvider.get();
    }

    @Override
    public AppPreferences appPreferences() {
        return this.appSettingsProvider.get();
    }

    @Override
    public CoreManager coreManager() {
        return this.coreManagerProvider.get();
    }

    @Override
    public AccountRepository accountRepository() {
        return this.accountRepositoryProvider.get();
    }

    @Override
    public LogCollector logCollector() {
        return this.logCollectorProvider.get();
    }

    @Override
    public BackupSettings backupSettings() {
        return this.appSettingsProvider.get();
    }

    /**
     * Instances come only from Builder.build, which settles every module before initialize runs.
     */
    private AppComponentImpl(ContextModule contextModule, DatabaseModule databaseModule, FeedbackModule feedbackModule, SchedulerModule schedulerModule, DataCollectorModule dataCollectorModule, NetworkModule networkModule) {
        initialize(contextModule, databaseModule, feedbackModule, schedulerModule, dataCollectorModule, networkModule);
    }

    public static final class Builder {
        private ContextModule appModule;
        private DatabaseModule databaseModule;
        private FeedbackModule feedbackModule;
        private SchedulerModule schedulerModule;
        private DataCollectorModule dataCollectorModule;
        private NetworkModule networkModule;

        private Builder() {
        }

        /**
         * feedbackModule and schedulerModule have no setters, so they are always null here and are
         * always replaced by new instances. The other four modules are first passed to td.e_2.a
         * together with their class.
         */
        public AppComponent build() {
            td.e_2.a(this.appModule, ContextModule.class);
            td.e_2.a(this.databaseModule, DatabaseModule.class);
            if (this.feedbackModule == null) {
                this.feedbackModule = new FeedbackModule();
            }
            if (this.schedulerModule == null) {
                this.schedulerModule = new SchedulerModule();
            }
            td.e_2.a(this.dataCollectorModule, DataCollectorModule.class);
            td.e_2.a(this.networkModule, NetworkModule.class);
            return new AppComponentImpl(this.appModule, this.databaseModule, this.feedbackModule, this.schedulerModule, this.dataCollectorModule, this.networkModule);
        }

        /**
         * The ContextModule is stored under the name appModule.
         */
        public Builder contextModule(ContextModule contextModule) {
            this.appModule = td.e_2.b(contextModule);
            return this;
        }

        public Builder dataCollectorModule(DataCollectorModule dataCollectorModule) {
            this.dataCollectorModule = td.e_2.b(dataCollectorModule);
            return this;
        }

        public Builder databaseModule(DatabaseModule databaseModule) {
            this.databaseModule = td.e_2.b(databaseModule);
            return this;
        }

        public Builder networkModule(NetworkModule networkModule) {
            this.networkModule = td.e_2.b(networkModule);
            return this;
        }
    }

    /**
     * Per-destination graph created by componentHolder. Its initialize reads the outer providers
     * through AppComponentImpl.this. All of those are assigned before any SubComponentImpl can
     * exist.
     */
    private final class SubComponentImpl implements ComponentHolder {
        private ve.a_2<ClientHandler> clientHandlerProvider;
        private ve.a_2<OperationHandler<?>> clientHandlerBindingProvider;
        private ve.a_2<AuthorizationHandler> authorizationHandlerProvider;
        private ve.a_2<li.z_2> authorizedHttpClientProvider;
        private ve.a_2<fj.t_2> authorizedRetrofitProvider;
        private ve.a_2<ArchiveApi> archiveApiProvider;
        private ve.a_2<ResourceApi> backupApiProvider;
        private ve.a_2<ArchiveManager> archiveManagerProvider;
        private ve.a_2<ArchiveLoader> archiveLoaderProvider;
        private ve.a_2<ResourceApi> resourceApiProvider;
        private ve.a_2<ProgressCache> progressCacheProvider;
        private ve.a_2<ProgressRepositoryImpl> progressRepositoryImplProvider;
        private ve.a_2<ProgressRepository> progressRepositoryProvider;
        private ve.a_2<BackupProgressTracker> backupProgressTrackerProvider;
        private ve.a_2<ArchiveService> archiveServiceProvider;
        private ve.a_2<BackupOperation> backupOperationProvider;
        private ve.a_2<Operation> backupOperationBindingProvider;
        private ve.a_2<RestoreOperation> restoreOperationProvider;
        private ve.a_2<Operation> restoreOperationBindingProvider;
        private ve.a_2<ScheduleRepositoryImpl> scheduleRepositoryImplProvider;
        private ve.a_2<ScheduleRepository> scheduleRepositoryProvider;
        private ve.a_2<GatewayApi> gatewayApiProvider;
        private ve.a_2<OverviewLoader> overviewLoaderProvider;
        private ve.a_2<PortalApi> portalApiProvider;
        private ve.a_2<MainController> mainControllerProvider;
        private ve.a_2<StatusRepository> statusRepositoryProvider;
        private ve.a_2<CleanupRepository> cleanupRepositoryProvider;
        private ve.a_2<String> destinationIdProvider;
        private ve.a_2<ConnectionChecker> connectionCheckerProvider;
        private ve.a_2<CoreSettings> coreSettingsProvider;
        private ve.a_2<OperationCallbackAdapter> operationCallbackAdapterProvider;
        private ve.a_2<String> baseUrlProvider;
        private ve.a_2<OperationCallback> operationCallbackProvider;
        private ve.a_2<Map<String, String>> headersProvider;
        private ve.a_2<CoreListener> coreListenerProvider;
        private ve.a_2<String> apiKeyProvider;
        private ve.a_2<StatusUpdater> statusUpdaterProvider;
        private ve.a_2<DestinationRepositoryImpl> destinationRepositoryImplProvider;
        private ve.a_2<BackupRecordRepositoryImpl> backupRecordRepositoryImplProvider;
        private ve.a_2<DestinationRepository> destinationRepositoryProvider;
        private ve.a_2<BackupRecordRepository> backupRecordRepositoryProvider;
        private ve.a_2<TimeoutInterceptor> timeoutInterceptorProvider;
        private ve.a_2<SyncManager> syncManagerProvider;
        private ve.a_2<TokenInterceptor> tokenInterceptorProvider;
        private ve.a_2<StateMonitor> stateMonitorProvider;
        private ve.a_2<HeaderInterceptor> headerInterceptorProvider;
        private ve.a_2<AccountApi> accountApiProvider;
        private ve.a_2<UserAgentInterceptor> userAgentInterceptorProvider;
        private ve.a_2<ArchiveFacade> archiveFacadeProvider;
        private ve.a_2<RetryInterceptor> retryInterceptorProvider;
        private ve.a_2<ErrorInterceptor> errorInterceptorProvider;
        private ve.a_2<li.z_2> httpClientProvider;
        private ve.a_2<Gson> gsonProvider;
        private ve.a_2<String> cloudBaseUrlProvider;
        private ve.a_2<fj.t_2> retrofitProvider;
        private ve.a_2<DestinationApi> destinationApiProvider;
        private ve.a_2<DestinationClient> destinationClientProvider;
        private ve.a_2<ItemRepositoryImpl> itemRepositoryImplProvider;
        private ve.a_2<ItemRepository> itemRepositoryProvider;
        private ve.a_2<TokenAuthenticator> tokenAuthenticatorProvider;
        private ve.a_2<CacheInterceptor> cacheInterceptorProvider;
        private ve.a_2<ItemHandler> itemHandlerProvider;
        private ve.a_2<OperationHandler<?>> itemHandlerBindingProvider;
        /**
         * apiModule is created here rather than passed to componentHolder, so every holder builds
         * its own.
         */
        private final ApiModule apiModule = new ApiModule();

        private void initialize(DestinationModule destinationModule, CloudNetworkModule cloudNetworkModule, OperationsModule operationsModule) {
            // The five destinationModule values come first because most factories below take at
            // least one of them.
            this.destinationIdProvider = td.b_2.b(DestinationModuleDestinationIdFactory.create(destinationModule));
            this.coreSettingsProvider = td.b_2.b(DestinationModuleCoreSettingsFactory.create(destinationModule));
            this.baseUrlProvider = td.b_2.b(DestinationModuleBaseUrlFactory.create(destinationModule));
            this.headersProvider = td.b_2.b(DestinationModuleHeadersFactory.create(destinationModule));
            this.apiKeyProvider = td.b_2.b(DestinationModuleApiKeyFactory.create(destinationModule));
            // Combines this destination's id with the shared outer storage. The item, progress,
            // schedule and backup record repositories below follow the same pattern.
            this.destinationRepositoryImplProvider = td.b_2.b(DestinationRepositoryImplFactory.create(this.destinationIdProvider, AppComponentImpl.this.storageProvider));
            this.destinationRepositoryProvider = td.b_2.b(DestinationModuleDestinationRepositoryFactory.create(destinationModule, this.destinationRepositoryImplProvider));
            this.timeoutInterceptorProvider = td.b_2.b(CloudNetworkModuleTimeoutInterceptorFactory.create(cloudNetworkModule));
            this.tokenInterceptorProvider = td.b_2.b(TokenInterceptorFactory.create(this.destinationRepositoryProvider));
            this.headerInterceptorProvider = td.b_2.b(HeaderInterceptorFactory.create(AppComponentImpl.this.contextProvider, this.destinationRepositoryProvider, AppComponentImpl.this.timeProviderProvider));
            this.userAgentInterceptorProvider = td.b_2.b(UserAgentInterceptorFactory.create(this.coreSettingsProvider));
            this.retryInterceptorProvider = td.b_2.b(RetryInterceptorFactory.create());
            this.errorInterceptorProvider = td.b_2.b(ErrorInterceptorFactory.create());
            // The cloud client takes the outer httpClientProvider as its base, plus the
            // interceptors assigned just above. All of its inputs, including the raw-cast user
            // agent provider, must be assigned before this line.
            this.httpClientProvider = td.b_2.b(CloudNetworkModuleHttpClientFactory.create(cloudNetworkModule, AppComponentImpl.this.httpClientProvider, this.timeoutInterceptorProvider, this.tokenInterceptorProvider, this.headerInterceptorProvider, (ve.a_2) this.userAgentInterceptorProvider, this.retryInterceptorProvider, this.errorInterceptorProvider, this.destinationRepositoryProvider));
            this.gsonProvider = td.b_2.b(CloudNetworkModuleGsonFactory.create(cloudNetworkModule));
            this.cloudBaseUrlProvider = td.b_2.b(CloudNetworkModuleBaseUrlFactory.create(cloudNetworkModule));
            // Neither this retrofitProvider nor the client under it is given the
            // TokenAuthenticator, CacheInterceptor or AuthorizationHandler. The destination API,
            // ItemHandler and ClientHandler are built on this plain pair.
            this.retrofitProvider = td.b_2.b(CloudNetworkModuleRetrofitFactory.create(cloudNetworkModule, this.httpClientProvider, this.gsonProvider, this.cloudBaseUrlProvider));
            this.destinationApiProvider = td.b_2.b(DestinationModuleDestinationApiFactory.create(destinationModule, this.retrofitProvider));
            this.destinationClientProvider = td.b_2.b(DestinationModuleDestinationClientFactory.create(destinationModule, this.destinationRepositoryProvider, this.destinationApiProvider));
            this.itemRepositoryImplProvider = td.b_2.b(ItemRepositoryImplFactory.create(this.destinationIdProvider, AppComponentImpl.this.storageProvider, AppComponentImpl.this.contextProvider));
            this.itemRepositoryProvider = td.b_2.b(DestinationModuleItemRepositoryFactory.create(destinationModule, this.itemRepositoryImplProvider));
            this.tokenAuthenticatorProvider = td.b_2.b(TokenAuthenticatorFactory.create(this.destinationRepositoryProvider));
            this.cacheInterceptorProvider = td.b_2.b(CacheInterceptorFactory.create(this.itemRepositoryProvider));
            this.itemHandlerProvider = td.b_2.b(ItemHandlerFactory.create(this.itemRepositoryProvider, this.destinationRepositoryProvider, this.retrofitProvider));
            this.itemHandlerBindingProvider = OperationsModuleItemHandlerFactory.create(operationsModule, this.itemHandlerProvider);
            this.clientHandlerProvider = td.b_2.b(ClientHandlerFactory.create(this.destinationClientProvider, this.itemRepositoryProvider, this.destinationRepositoryProvider, this.retrofitProvider));
            this.clientHandlerBindingProvider = OperationsModuleClientHandlerFactory.create(operationsModule, this.clientHandlerProvider);
            // AuthorizationHandler depends on the item and client handlers, and the authorized
            // client depends on AuthorizationHandler. Building either handler on
            // authorizedRetrofitProvider instead of retrofitProvider would close a loop that this
            // assignment order cannot satisfy.
            this.authorizationHandlerProvider = td.b_2.b(AuthorizationHandlerFactory.create(this.itemHandlerBindingProvider, this.clientHandlerBindingProvider));
            // The authorized client is layered over httpClientProvider. The authorized Retrofit on
            // the next line takes both this client and the plain retrofitProvider. The archive,
            // backup, resource, gateway, portal and account APIs all use the authorized pair.
            this.authorizedHttpClientProvider = td.b_2.b(CloudNetworkModuleAuthorizedHttpClientFactory.create(cloudNetworkModule, this.httpClientProvider, this.tokenAuthenticatorProvider, this.cacheInterceptorProvider, this.authorizationHandlerProvider));
            this.authorizedRetrofitProvider = td.b_2.b(CloudNetworkModuleAuthorizedRetrofitFactory.create(cloudNetworkModule, this.authorizedHttpClientProvider, this.retrofitProvider));
            this.archiveApiProvider = td.b_2.b(DestinationModuleArchiveApiFactory.create(destinationModule, this.authorizedRetrofitProvider));
            this.backupApiProvider = td.b_2.b(DestinationModuleBackupApiFactory.create(destinationModule, this.authorizedRetrofitProvider));
            // archiveManager, archiveLoader and restoreOperation are stored as their factories
            // return them, without td.b_2.b.
            this.archiveManagerProvider = ArchiveManagerFactory.create(this.destinationRepositoryProvider, this.archiveApiProvider, this.backupApiProvider);
            this.archiveLoaderProvider = ArchiveLoaderFactory.create(this.archiveManagerProvider, this.authorizedHttpClientProvider, this.authorizedRetrofitProvider, AppComponentImpl.this.dataCollectorProvider);
            this.resourceApiProvider = td.b_2.b(DestinationModuleResourceApiFactory.create(destinationModule, this.authorizedRetrofitProvider));
            this.progressCacheProvider = td.b_2.b(ProgressCacheFactory.create(this.coreSettingsProvider, this.destinationIdProvider, AppComponentImpl.this.coreManagerProvider));
            this.progressRepositoryImplProvider = td.b_2.b(ProgressRepositoryImplFactory.create(this.destinationIdProvider, AppComponentImpl.this.storageProvider));
            this.progressRepositoryProvider = td.b_2.b(DestinationModuleProgressRepositoryFactory.create(destinationModule, this.progressRepositoryImplProvider));
            // This one tracker provider fills parameters of several types: it is raw-cast for some
            // consumers and passed into two slots of StatusUpdaterFactory.
            this.backupProgressTrackerProvider = td.b_2.b(BackupProgressTrackerFactory.create(this.progressCacheProvider, this.destinationIdProvider, AppComponentImpl.this.coreManagerProvider, AppComponentImpl.this.accountRepositoryProvider, this.progressRepositoryProvider));
            this.archiveServiceProvider = td.b_2.b(ArchiveServiceFactory.create(this.destinationIdProvider, this.coreSettingsProvider, this.archiveManagerProvider, this.archiveLoaderProvider, this.resourceApiProvider, this.backupProgressTrackerProvider, AppComponentImpl.this.accountRepositoryProvider, AppComponentImpl.this.feedbackServiceProvider, AppComponentImpl.this.coreManagerProvider));
            this.backupOperationProvider = td.b_2.b(BackupOperationFactory.create(this.destinationClientProvider, this.destinationRepositoryProvider, this.itemRepositoryProvider, this.destinationApiProvider, this.archiveManagerProvider, this.gsonProvider, this.archiveServiceProvider, AppComponentImpl.this.coreManagerProvider));
            this.backupOperationBindingProvider = OperationsModuleBackupOperationFactory.create(operationsModule, this.backupOperationProvider);
            this.restoreOperationProvider = RestoreOperationFactory.create(this.destinationClientProvider, this.destinationRepositoryProvider, this.itemRepositoryProvider, this.destinationApiProvider, this.archiveManagerProvider, this.archiveServiceProvider, AppComponentImpl.this.coreManagerProvider);
            this.restoreOperationBindingProvider = OperationsModuleRestoreOperationFactory.create(operationsModule, this.restoreOperationProvider);
            this.scheduleRepositoryImplProvider = td.b_2.b(ScheduleRepositoryImplFactory.create(this.destinationIdProvider, AppComponentImpl.this.storageProvider, AppComponentImpl.this.contextProvider));
            this.scheduleRepositoryProvider = td.b_2.b(DestinationModuleScheduleRepositoryFactory.create(destinationModule, this.scheduleRepositoryImplProvider));
            this.gatewayApiProvider = td.b_2.b(ApiModuleGatewayApiFactory.create(this.apiModule, this.authorizedRetrofitProvider));
            this.overviewLoaderProvider = td.b_2.b(OverviewLoaderFactory.create(this.destinationIdProvider, this.coreSettingsProvider, this.backupOperationBindingProvider, this.archiveManagerProvider, this.authorizedHttpClientProvider, this.gatewayApiProvider, AppComponentImpl.this.dataCollectorProvider));
            this.portalApiProvider = td.b_2.b(ApiModulePortalApiFactory.create(this.apiModule, this.authorizedRetrofitProvider));
            // The main controller is wired through a delegate because some of its dependencies refer back to it.
            this.mainControllerProvider = new td.a_2<>();
            this.statusRepositoryProvider = td.b_2.b(StatusRepositoryFactory.create(AppComponentImpl.this.backupStateRepositoryProvider, this.scheduleRepositoryProvider, this.progressRepositoryProvider, this.overviewLoaderProvider, this.portalApiProvider, this.gatewayApiProvider, this.destinationIdProvider, this.mainControllerProvider, (ve.a_2) this.backupProgressTrackerProvider));
            this.cleanupRepositoryProvider = td.b_2.b(CleanupRepositoryFactory.create(this.archiveLoaderProvider, this.authorizedHttpClientProvider, this.authorizedRetrofitProvider, this.mainControllerProvider));
            this.connectionCheckerProvider = td.b_2.b(ConnectionCheckerFactory.create(this.authorizedHttpClientProvider, this.gatewayApiProvider));
            this.operationCallbackAdapterProvider = OperationCallbackAdapterFactory.create(this.cleanupRepositoryProvider);
            this.operationCallbackProvider = td.b_2.b(DestinationModuleOperationCallbackFactory.create(destinationModule, this.operationCallbackAdapterProvider));
            this.coreListenerProvider = td.b_2.b(DestinationModuleCoreListenerFactory.create(destinationModule, this.mainControllerProvider));
            this.statusUpdaterProvider = td.b_2.b(StatusUpdaterFactory.create(this.destinationIdProvider, AppComponentImpl.this.backupStateRepositoryProvider, this.gatewayApiProvider, this.backupProgressTrackerProvider, this.backupProgressTrackerProvider, this.statusRepositoryProvider, this.coreListenerProvider));
            this.backupRecordRepositoryImplProvider = td.b_2.b(BackupRecordRepositoryImplFactory.create(this.destinationIdProvider, AppComponentImpl.this.storageProvider));
            this.backupRecordRepositoryProvider = td.b_2.b(DestinationModuleBackupRecordRepositoryFactory.create(destinationModule, this.backupRecordRepositoryImplProvider));
            // SyncManager is the only consumer of the outer contentResolverProvider.
            this.syncManagerProvider = td.b_2.b(SyncManagerFactory.create((ve.a_2) this.backupProgressTrackerProvider, this.gatewayApiProvider, this.portalApiProvider, AppComponentImpl.this.contentResolverProvider, AppComponentImpl.this.feedbackServiceProvider, this.backupRecordRepositoryProvider, this.statusRepositoryProvider, this.mainControllerProvider));
            this.stateMonitorProvider = td.b_2.b(StateMonitorFactory.create(this.statusRepositoryProvider, this.cleanupRepositoryProvider, AppComponentImpl.this.contextProvider, (ve.a_2) this.backupProgressTrackerProvider, AppComponentImpl.this.settingsStateProvider));
            this.accountApiProvider = td.b_2.b(DestinationModuleAccountApiFactory.create(destinationModule, this.authorizedRetrofitProvider));
            this.archiveFacadeProvider = td.b_2.b(DestinationModuleArchiveFacadeFactory.create(destinationModule, this.backupOperationBindingProvider, AppComponentImpl.this.feedbackServiceProvider, this.archiveLoaderProvider, this.archiveManagerProvider, this.accountApiProvider));
            td.a_2.a(this.mainControllerProvider,
                    td.b_2.b(MainControllerFactory.create(this.destinationIdProvider, this.coreSettingsProvider, this.baseUrlProvider, this.headersProvider, this.apiKeyProvider, AppComponentImpl.this.coreManagerProvider, AppComponentImpl.this.feedbackServiceProvider, this.backupOperationBindingProvider, this.restoreOperationBindingProvider, this.statusRepositoryProvider, this.cleanupRepositoryProvider, (ve.a_2) this.connectionCheckerProvider, this.operationCallbackProvider, this.headerInterceptorProvider,
                    this.authorizedHttpClientProvider, AppComponentImpl.this.backupSchedulerProvider, this.statusUpdaterProvider, this.syncManagerProvider, (ve.a_2) this.stateMonitorProvider, (ve.a_2) this.backupProgressTrackerProvider, this.archiveFacadeProvider, this.destinationClientProvider, AppComponentImpl.this.backupStateRepositoryProvider, this.backupRecordRepositoryProvider, this.destinationRepositoryProvider, this.progressRepositoryProvider, this.scheduleRepositoryProvider,
                    AppComponentImpl.this.accountRepositoryProvider, this.archiveServiceProvider)));
        }

        @Override
        public MainController mainController() {
            return this.mainControllerProvider.get();
        }

        private SubComponentImpl(DestinationModule destinationModule, CloudNetworkModule cloudNetworkModule, OperationsModule operationsModule) {
            initialize(destinationModule, cloudNetworkModule, operationsModule);
        }
    }
}
