package app.di2;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import io.reactivex.Scheduler;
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
    private Provider<BackupScheduler> backupSchedulerProvider;
    private Provider<TimeProvider> timeProviderProvider;
    private Provider<DataCollector> dataCollectorProvider;
    private Provider<ContentResolver> contentResolverProvider;
    private Provider<Context> contextProvider;
    private Provider<AppComponent> componentProvider;
    private Provider<ComponentAccess> componentAccessProvider;
    private Provider<Scheduler> schedulerProvider;
    private Provider<Database> storageProvider;
    private Provider<CoreRepository> coreRepositoryProvider;
    private Provider<CoreManagerImpl> coreManagerProvider;
    private Provider<DeviceRepositoryImpl> deviceRepositoryImplProvider;
    private Provider<DeviceRepository> deviceRepositoryProvider;
    private Provider<DestinationSettingsState> settingsStateProvider;
    private Provider<FeedbackServiceImpl> feedbackServiceImplProvider;
    private Provider<FeedbackService> feedbackServiceProvider;
    private Provider<LogCollectorImpl> logCollectorImplProvider;
    private Provider<LogCollector> logCollectorProvider;
    private Provider<OkHttpClient> httpClientProvider;
    private Provider<Gson> gsonProvider;
    private Provider<String> baseUrlProvider;
    private Provider<Retrofit> retrofitProvider;
    private Provider<ReportApi> feedbackApiProvider;
    private Provider<LogUploaderImpl> logUploaderImplProvider;
    private Provider<LogUploader> logUploaderProvider;
    private Provider<AppSettingsImpl> appSettingsProvider;
    private Provider<AccountRepositoryImpl> accountRepositoryImplProvider;
    private Provider<AccountRepository> accountRepositoryProvider;
    private Provider<BackupStateRepository> backupStateRepositoryProvider;
    private Provider<HistoryRepository> historyRepositoryProvider;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The statement order is a dependency order. Each factory receives the current value of the
     * fields passed to it, so moving a line above the line that assigns one of its inputs would
     * pass null. New lines must go after everything they take.
     */
    private void initialize(ContextModule contextModule, DatabaseModule databaseModule, FeedbackModule feedbackModule, SchedulerModule schedulerModule, DataCollectorModule dataCollectorModule, NetworkModule networkModule) {
        this.contextProvider = DoubleCheck.provider(ContextFactory.create(contextModule));
        // The component hands itself to ComponentAccess while still inside its constructor. At
        // this point none of the fields assigned below hold a value yet.
        this.componentProvider = InstanceFactory.create(this);
        this.componentAccessProvider = DoubleCheck.provider(ComponentAccessFactory.create(this.componentProvider));
        this.schedulerProvider = DoubleCheck.provider(ClockProviderFactory.create(schedulerModule));
        this.storageProvider = DoubleCheck.provider(DatabaseFactory.create(databaseModule, this.contextProvider, this.schedulerProvider));
        this.coreRepositoryProvider = DoubleCheck.provider(CoreRepositoryFactory.create(this.componentAccessProvider, this.storageProvider));
        this.coreManagerProvider = DoubleCheck.provider(CoreManagerImplFactory.create(this.coreRepositoryProvider));
        // This unwrapped factory only builds deviceRepositoryProvider on the next line. Other
        // factories and deviceRepository() read that one instead.
        this.deviceRepositoryImplProvider = DeviceRepositoryImplFactory.create(this.contextProvider);
        this.deviceRepositoryProvider = DoubleCheck.provider(this.deviceRepositoryImplProvider);
        // coreManagerProvider is typed for CoreManagerImpl. The raw cast lets it fill a parameter
        // typed for another element type, and the compiler no longer checks that match; the same
        // cast recurs below. Unlike most fields here, settingsStateProvider is stored as its
        // factory returns it, without DoubleCheck.provider.
        this.settingsStateProvider = SettingsStateFactory.create((Provider) this.coreManagerProvider, this.deviceRepositoryProvider);
        this.feedbackServiceImplProvider = DoubleCheck.provider(FeedbackServiceImplFactory.create(this.contextProvider, this.settingsStateProvider));
        this.feedbackServiceProvider = DoubleCheck.provider(FeedbackModuleFeedbackServiceFactory.create(feedbackModule, this.feedbackServiceImplProvider));
        this.logCollectorImplProvider = DoubleCheck.provider(LogCollectorImplFactory.create(this.contextProvider, (Provider) this.coreManagerProvider));
        this.logCollectorProvider = DoubleCheck.provider(FeedbackModuleLogCollectorFactory.create(feedbackModule, this.logCollectorImplProvider));
        // These four network providers are stored as their factories return them. Within this
        // method only feedbackApiProvider consumes retrofitProvider. httpClientProvider is also
        // the base input for the cloud client that SubComponentImpl builds.
        this.httpClientProvider = HttpClientFactory.create(networkModule, this.contextProvider);
        this.gsonProvider = GsonFactory.create(networkModule);
        this.baseUrlProvider = BaseUrlFactory.create(networkModule);
        this.retrofitProvider = RetrofitFactory.create(networkModule, this.httpClientProvider, this.gsonProvider, this.baseUrlProvider);
        this.feedbackApiProvider = DoubleCheck.provider(CacheProviderFactory.create(feedbackModule, this.retrofitProvider));
        this.logUploaderImplProvider = DoubleCheck.provider(LogUploaderImplFactory.create(this.contextProvider, this.feedbackApiProvider));
        this.logUploaderProvider = DoubleCheck.provider(FeedbackModuleLogUploaderFactory.create(feedbackModule, this.logUploaderImplProvider));
        // appConfig(), appPreferences() and backupSettings() all read this single provider, so
        // AppSettingsImpl has to keep implementing all three return types.
        this.appSettingsProvider = DoubleCheck.provider(AppSettingsImplFactory.create(this.contextProvider, (Provider) this.coreManagerProvider, this.settingsStateProvider));
        // Same split as the device repository: the unwrapped factory only feeds
        // accountRepositoryProvider.
        this.accountRepositoryImplProvider = AccountRepositoryImplFactory.create(this.storageProvider);
        this.accountRepositoryProvider = DoubleCheck.provider(this.accountRepositoryImplProvider);
        this.backupStateRepositoryProvider = DoubleCheck.provider(BackupStateRepositoryFactory.create(this.storageProvider));
        this.historyRepositoryProvider = DoubleCheck.provider(HistoryRepositoryFactory.create(this.storageProvider));
        // Must follow backupStateRepositoryProvider, which it takes as input.
        this.backupSchedulerProvider = DoubleCheck.provider(BackupSchedulerFactory.create(this.contextProvider, this.backupStateRepositoryProvider));
        // No factory in this method uses this provider or the two that follow it. They are read by
        // accessors or by SubComponentImpl, which cannot be created until this constructor has
        // finished.
        this.timeProviderProvider = DoubleCheck.provider(TimeProviderFactory.create());
        this.dataCollectorProvider = DoubleCheck.provider(ApiFactory.create(dataCollectorModule));
        this.contentResolverProvider = DoubleCheck.provider(ContentResolverFactory.create(contextModule, this.contextProvider));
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
        Preconditions.checkNotNull(destinationModule);
        Preconditions.checkNotNull(cloudNetworkModule);
        Preconditions.checkNotNull(operationsModule);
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
         * always replaced by new instances. The other four modules are first passed to Preconditions.checkBuilderRequirement
         * together with their class.
         */
        public AppComponent build() {
            Preconditions.checkBuilderRequirement(this.appModule, ContextModule.class);
            Preconditions.checkBuilderRequirement(this.databaseModule, DatabaseModule.class);
            if (this.feedbackModule == null) {
                this.feedbackModule = new FeedbackModule();
            }
            if (this.schedulerModule == null) {
                this.schedulerModule = new SchedulerModule();
            }
            Preconditions.checkBuilderRequirement(this.dataCollectorModule, DataCollectorModule.class);
            Preconditions.checkBuilderRequirement(this.networkModule, NetworkModule.class);
            return new AppComponentImpl(this.appModule, this.databaseModule, this.feedbackModule, this.schedulerModule, this.dataCollectorModule, this.networkModule);
        }

        /**
         * The ContextModule is stored under the name appModule.
         */
        public Builder contextModule(ContextModule contextModule) {
            this.appModule = Preconditions.checkNotNull(contextModule);
            return this;
        }

        public Builder dataCollectorModule(DataCollectorModule dataCollectorModule) {
            this.dataCollectorModule = Preconditions.checkNotNull(dataCollectorModule);
            return this;
        }

        public Builder databaseModule(DatabaseModule databaseModule) {
            this.databaseModule = Preconditions.checkNotNull(databaseModule);
            return this;
        }

        public Builder networkModule(NetworkModule networkModule) {
            this.networkModule = Preconditions.checkNotNull(networkModule);
            return this;
        }
    }

    /**
     * Per-destination graph created by componentHolder. Its initialize reads the outer providers
     * through AppComponentImpl.this. All of those are assigned before any SubComponentImpl can
     * exist.
     */
    private final class SubComponentImpl implements ComponentHolder {
        private Provider<ClientHandler> clientHandlerProvider;
        private Provider<OperationHandler<?>> clientHandlerBindingProvider;
        private Provider<AuthorizationHandler> authorizationHandlerProvider;
        private Provider<OkHttpClient> authorizedHttpClientProvider;
        private Provider<Retrofit> authorizedRetrofitProvider;
        private Provider<ArchiveApi> archiveApiProvider;
        private Provider<ResourceApi> backupApiProvider;
        private Provider<ArchiveManager> archiveManagerProvider;
        private Provider<ArchiveLoader> archiveLoaderProvider;
        private Provider<ResourceApi> resourceApiProvider;
        private Provider<ProgressCache> progressCacheProvider;
        private Provider<ProgressRepositoryImpl> progressRepositoryImplProvider;
        private Provider<ProgressRepository> progressRepositoryProvider;
        private Provider<BackupProgressTracker> backupProgressTrackerProvider;
        private Provider<ArchiveService> archiveServiceProvider;
        private Provider<BackupOperation> backupOperationProvider;
        private Provider<Operation> backupOperationBindingProvider;
        private Provider<RestoreOperation> restoreOperationProvider;
        private Provider<Operation> restoreOperationBindingProvider;
        private Provider<ScheduleRepositoryImpl> scheduleRepositoryImplProvider;
        private Provider<ScheduleRepository> scheduleRepositoryProvider;
        private Provider<GatewayApi> gatewayApiProvider;
        private Provider<OverviewLoader> overviewLoaderProvider;
        private Provider<PortalApi> portalApiProvider;
        private Provider<MainController> mainControllerProvider;
        private Provider<StatusRepository> statusRepositoryProvider;
        private Provider<CleanupRepository> cleanupRepositoryProvider;
        private Provider<String> destinationIdProvider;
        private Provider<ConnectionChecker> connectionCheckerProvider;
        private Provider<CoreSettings> coreSettingsProvider;
        private Provider<OperationCallbackAdapter> operationCallbackAdapterProvider;
        private Provider<String> baseUrlProvider;
        private Provider<OperationCallback> operationCallbackProvider;
        private Provider<Map<String, String>> headersProvider;
        private Provider<CoreListener> coreListenerProvider;
        private Provider<String> apiKeyProvider;
        private Provider<StatusUpdater> statusUpdaterProvider;
        private Provider<DestinationRepositoryImpl> destinationRepositoryImplProvider;
        private Provider<BackupRecordRepositoryImpl> backupRecordRepositoryImplProvider;
        private Provider<DestinationRepository> destinationRepositoryProvider;
        private Provider<BackupRecordRepository> backupRecordRepositoryProvider;
        private Provider<TimeoutInterceptor> timeoutInterceptorProvider;
        private Provider<SyncManager> syncManagerProvider;
        private Provider<TokenInterceptor> tokenInterceptorProvider;
        private Provider<StateMonitor> stateMonitorProvider;
        private Provider<HeaderInterceptor> headerInterceptorProvider;
        private Provider<AccountApi> accountApiProvider;
        private Provider<UserAgentInterceptor> userAgentInterceptorProvider;
        private Provider<ArchiveFacade> archiveFacadeProvider;
        private Provider<RetryInterceptor> retryInterceptorProvider;
        private Provider<ErrorInterceptor> errorInterceptorProvider;
        private Provider<OkHttpClient> httpClientProvider;
        private Provider<Gson> gsonProvider;
        private Provider<String> cloudBaseUrlProvider;
        private Provider<Retrofit> retrofitProvider;
        private Provider<DestinationApi> destinationApiProvider;
        private Provider<DestinationClient> destinationClientProvider;
        private Provider<ItemRepositoryImpl> itemRepositoryImplProvider;
        private Provider<ItemRepository> itemRepositoryProvider;
        private Provider<TokenAuthenticator> tokenAuthenticatorProvider;
        private Provider<CacheInterceptor> cacheInterceptorProvider;
        private Provider<ItemHandler> itemHandlerProvider;
        private Provider<OperationHandler<?>> itemHandlerBindingProvider;
        /**
         * apiModule is created here rather than passed to componentHolder, so every holder builds
         * its own.
         */
        private final ApiModule apiModule = new ApiModule();

        private void initialize(DestinationModule destinationModule, CloudNetworkModule cloudNetworkModule, OperationsModule operationsModule) {
            // The five destinationModule values come first because most factories below take at
            // least one of them.
            this.destinationIdProvider = DoubleCheck.provider(DestinationModuleDestinationIdFactory.create(destinationModule));
            this.coreSettingsProvider = DoubleCheck.provider(DestinationModuleCoreSettingsFactory.create(destinationModule));
            this.baseUrlProvider = DoubleCheck.provider(DestinationModuleBaseUrlFactory.create(destinationModule));
            this.headersProvider = DoubleCheck.provider(DestinationModuleHeadersFactory.create(destinationModule));
            this.apiKeyProvider = DoubleCheck.provider(DestinationModuleApiKeyFactory.create(destinationModule));
            // Combines this destination's id with the shared outer storage. The item, progress,
            // schedule and backup record repositories below follow the same pattern.
            this.destinationRepositoryImplProvider = DoubleCheck.provider(DestinationRepositoryImplFactory.create(this.destinationIdProvider, AppComponentImpl.this.storageProvider));
            this.destinationRepositoryProvider = DoubleCheck.provider(DestinationModuleDestinationRepositoryFactory.create(destinationModule, this.destinationRepositoryImplProvider));
            this.timeoutInterceptorProvider = DoubleCheck.provider(CloudNetworkModuleTimeoutInterceptorFactory.create(cloudNetworkModule));
            this.tokenInterceptorProvider = DoubleCheck.provider(TokenInterceptorFactory.create(this.destinationRepositoryProvider));
            this.headerInterceptorProvider = DoubleCheck.provider(HeaderInterceptorFactory.create(AppComponentImpl.this.contextProvider, this.destinationRepositoryProvider, AppComponentImpl.this.timeProviderProvider));
            this.userAgentInterceptorProvider = DoubleCheck.provider(UserAgentInterceptorFactory.create(this.coreSettingsProvider));
            this.retryInterceptorProvider = DoubleCheck.provider(RetryInterceptorFactory.create());
            this.errorInterceptorProvider = DoubleCheck.provider(ErrorInterceptorFactory.create());
            // The cloud client takes the outer httpClientProvider as its base, plus the
            // interceptors assigned just above. All of its inputs, including the raw-cast user
            // agent provider, must be assigned before this line.
            this.httpClientProvider = DoubleCheck.provider(CloudNetworkModuleHttpClientFactory.create(cloudNetworkModule, AppComponentImpl.this.httpClientProvider, this.timeoutInterceptorProvider, this.tokenInterceptorProvider, this.headerInterceptorProvider, (Provider) this.userAgentInterceptorProvider, this.retryInterceptorProvider, this.errorInterceptorProvider, this.destinationRepositoryProvider));
            this.gsonProvider = DoubleCheck.provider(CloudNetworkModuleGsonFactory.create(cloudNetworkModule));
            this.cloudBaseUrlProvider = DoubleCheck.provider(CloudNetworkModuleBaseUrlFactory.create(cloudNetworkModule));
            // Neither this retrofitProvider nor the client under it is given the
            // TokenAuthenticator, CacheInterceptor or AuthorizationHandler. The destination API,
            // ItemHandler and ClientHandler are built on this plain pair.
            this.retrofitProvider = DoubleCheck.provider(CloudNetworkModuleRetrofitFactory.create(cloudNetworkModule, this.httpClientProvider, this.gsonProvider, this.cloudBaseUrlProvider));
            this.destinationApiProvider = DoubleCheck.provider(DestinationModuleDestinationApiFactory.create(destinationModule, this.retrofitProvider));
            this.destinationClientProvider = DoubleCheck.provider(DestinationModuleDestinationClientFactory.create(destinationModule, this.destinationRepositoryProvider, this.destinationApiProvider));
            this.itemRepositoryImplProvider = DoubleCheck.provider(ItemRepositoryImplFactory.create(this.destinationIdProvider, AppComponentImpl.this.storageProvider, AppComponentImpl.this.contextProvider));
            this.itemRepositoryProvider = DoubleCheck.provider(DestinationModuleItemRepositoryFactory.create(destinationModule, this.itemRepositoryImplProvider));
            this.tokenAuthenticatorProvider = DoubleCheck.provider(TokenAuthenticatorFactory.create(this.destinationRepositoryProvider));
            this.cacheInterceptorProvider = DoubleCheck.provider(CacheInterceptorFactory.create(this.itemRepositoryProvider));
            this.itemHandlerProvider = DoubleCheck.provider(ItemHandlerFactory.create(this.itemRepositoryProvider, this.destinationRepositoryProvider, this.retrofitProvider));
            this.itemHandlerBindingProvider = OperationsModuleItemHandlerFactory.create(operationsModule, this.itemHandlerProvider);
            this.clientHandlerProvider = DoubleCheck.provider(ClientHandlerFactory.create(this.destinationClientProvider, this.itemRepositoryProvider, this.destinationRepositoryProvider, this.retrofitProvider));
            this.clientHandlerBindingProvider = OperationsModuleClientHandlerFactory.create(operationsModule, this.clientHandlerProvider);
            // AuthorizationHandler depends on the item and client handlers, and the authorized
            // client depends on AuthorizationHandler. Building either handler on
            // authorizedRetrofitProvider instead of retrofitProvider would close a loop that this
            // assignment order cannot satisfy.
            this.authorizationHandlerProvider = DoubleCheck.provider(AuthorizationHandlerFactory.create(this.itemHandlerBindingProvider, this.clientHandlerBindingProvider));
            // The authorized client is layered over httpClientProvider. The authorized Retrofit on
            // the next line takes both this client and the plain retrofitProvider. The archive,
            // backup, resource, gateway, portal and account APIs all use the authorized pair.
            this.authorizedHttpClientProvider = DoubleCheck.provider(CloudNetworkModuleAuthorizedHttpClientFactory.create(cloudNetworkModule, this.httpClientProvider, this.tokenAuthenticatorProvider, this.cacheInterceptorProvider, this.authorizationHandlerProvider));
            this.authorizedRetrofitProvider = DoubleCheck.provider(CloudNetworkModuleAuthorizedRetrofitFactory.create(cloudNetworkModule, this.authorizedHttpClientProvider, this.retrofitProvider));
            this.archiveApiProvider = DoubleCheck.provider(DestinationModuleArchiveApiFactory.create(destinationModule, this.authorizedRetrofitProvider));
            this.backupApiProvider = DoubleCheck.provider(DestinationModuleBackupApiFactory.create(destinationModule, this.authorizedRetrofitProvider));
            // archiveManager, archiveLoader and restoreOperation are stored as their factories
            // return them, without DoubleCheck.provider.
            this.archiveManagerProvider = ArchiveManagerFactory.create(this.destinationRepositoryProvider, this.archiveApiProvider, this.backupApiProvider);
            this.archiveLoaderProvider = ArchiveLoaderFactory.create(this.archiveManagerProvider, this.authorizedHttpClientProvider, this.authorizedRetrofitProvider, AppComponentImpl.this.dataCollectorProvider);
            this.resourceApiProvider = DoubleCheck.provider(DestinationModuleResourceApiFactory.create(destinationModule, this.authorizedRetrofitProvider));
            this.progressCacheProvider = DoubleCheck.provider(ProgressCacheFactory.create(this.coreSettingsProvider, this.destinationIdProvider, AppComponentImpl.this.coreManagerProvider));
            this.progressRepositoryImplProvider = DoubleCheck.provider(ProgressRepositoryImplFactory.create(this.destinationIdProvider, AppComponentImpl.this.storageProvider));
            this.progressRepositoryProvider = DoubleCheck.provider(DestinationModuleProgressRepositoryFactory.create(destinationModule, this.progressRepositoryImplProvider));
            // This one tracker provider fills parameters of several types: it is raw-cast for some
            // consumers and passed into two slots of StatusUpdaterFactory.
            this.backupProgressTrackerProvider = DoubleCheck.provider(BackupProgressTrackerFactory.create(this.progressCacheProvider, this.destinationIdProvider, AppComponentImpl.this.coreManagerProvider, AppComponentImpl.this.accountRepositoryProvider, this.progressRepositoryProvider));
            this.archiveServiceProvider = DoubleCheck.provider(ArchiveServiceFactory.create(this.destinationIdProvider, this.coreSettingsProvider, this.archiveManagerProvider, this.archiveLoaderProvider, this.resourceApiProvider, this.backupProgressTrackerProvider, AppComponentImpl.this.accountRepositoryProvider, AppComponentImpl.this.feedbackServiceProvider, AppComponentImpl.this.coreManagerProvider));
            this.backupOperationProvider = DoubleCheck.provider(BackupOperationFactory.create(this.destinationClientProvider, this.destinationRepositoryProvider, this.itemRepositoryProvider, this.destinationApiProvider, this.archiveManagerProvider, this.gsonProvider, this.archiveServiceProvider, AppComponentImpl.this.coreManagerProvider));
            this.backupOperationBindingProvider = OperationsModuleBackupOperationFactory.create(operationsModule, this.backupOperationProvider);
            this.restoreOperationProvider = RestoreOperationFactory.create(this.destinationClientProvider, this.destinationRepositoryProvider, this.itemRepositoryProvider, this.destinationApiProvider, this.archiveManagerProvider, this.archiveServiceProvider, AppComponentImpl.this.coreManagerProvider);
            this.restoreOperationBindingProvider = OperationsModuleRestoreOperationFactory.create(operationsModule, this.restoreOperationProvider);
            this.scheduleRepositoryImplProvider = DoubleCheck.provider(ScheduleRepositoryImplFactory.create(this.destinationIdProvider, AppComponentImpl.this.storageProvider, AppComponentImpl.this.contextProvider));
            this.scheduleRepositoryProvider = DoubleCheck.provider(DestinationModuleScheduleRepositoryFactory.create(destinationModule, this.scheduleRepositoryImplProvider));
            this.gatewayApiProvider = DoubleCheck.provider(ApiModuleGatewayApiFactory.create(this.apiModule, this.authorizedRetrofitProvider));
            this.overviewLoaderProvider = DoubleCheck.provider(OverviewLoaderFactory.create(this.destinationIdProvider, this.coreSettingsProvider, this.backupOperationBindingProvider, this.archiveManagerProvider, this.authorizedHttpClientProvider, this.gatewayApiProvider, AppComponentImpl.this.dataCollectorProvider));
            this.portalApiProvider = DoubleCheck.provider(ApiModulePortalApiFactory.create(this.apiModule, this.authorizedRetrofitProvider));
            // The main controller is wired through a delegate because some of its dependencies refer back to it.
            this.mainControllerProvider = new DelegateFactory<>();
            this.statusRepositoryProvider = DoubleCheck.provider(StatusRepositoryFactory.create(AppComponentImpl.this.backupStateRepositoryProvider, this.scheduleRepositoryProvider, this.progressRepositoryProvider, this.overviewLoaderProvider, this.portalApiProvider, this.gatewayApiProvider, this.destinationIdProvider, this.mainControllerProvider, (Provider) this.backupProgressTrackerProvider));
            this.cleanupRepositoryProvider = DoubleCheck.provider(CleanupRepositoryFactory.create(this.archiveLoaderProvider, this.authorizedHttpClientProvider, this.authorizedRetrofitProvider, this.mainControllerProvider));
            this.connectionCheckerProvider = DoubleCheck.provider(ConnectionCheckerFactory.create(this.authorizedHttpClientProvider, this.gatewayApiProvider));
            this.operationCallbackAdapterProvider = OperationCallbackAdapterFactory.create(this.cleanupRepositoryProvider);
            this.operationCallbackProvider = DoubleCheck.provider(DestinationModuleOperationCallbackFactory.create(destinationModule, this.operationCallbackAdapterProvider));
            this.coreListenerProvider = DoubleCheck.provider(DestinationModuleCoreListenerFactory.create(destinationModule, this.mainControllerProvider));
            this.statusUpdaterProvider = DoubleCheck.provider(StatusUpdaterFactory.create(this.destinationIdProvider, AppComponentImpl.this.backupStateRepositoryProvider, this.gatewayApiProvider, this.backupProgressTrackerProvider, this.backupProgressTrackerProvider, this.statusRepositoryProvider, this.coreListenerProvider));
            this.backupRecordRepositoryImplProvider = DoubleCheck.provider(BackupRecordRepositoryImplFactory.create(this.destinationIdProvider, AppComponentImpl.this.storageProvider));
            this.backupRecordRepositoryProvider = DoubleCheck.provider(DestinationModuleBackupRecordRepositoryFactory.create(destinationModule, this.backupRecordRepositoryImplProvider));
            // SyncManager is the only consumer of the outer contentResolverProvider.
            this.syncManagerProvider = DoubleCheck.provider(SyncManagerFactory.create((Provider) this.backupProgressTrackerProvider, this.gatewayApiProvider, this.portalApiProvider, AppComponentImpl.this.contentResolverProvider, AppComponentImpl.this.feedbackServiceProvider, this.backupRecordRepositoryProvider, this.statusRepositoryProvider, this.mainControllerProvider));
            this.stateMonitorProvider = DoubleCheck.provider(StateMonitorFactory.create(this.statusRepositoryProvider, this.cleanupRepositoryProvider, AppComponentImpl.this.contextProvider, (Provider) this.backupProgressTrackerProvider, AppComponentImpl.this.settingsStateProvider));
            this.accountApiProvider = DoubleCheck.provider(DestinationModuleAccountApiFactory.create(destinationModule, this.authorizedRetrofitProvider));
            this.archiveFacadeProvider = DoubleCheck.provider(DestinationModuleArchiveFacadeFactory.create(destinationModule, this.backupOperationBindingProvider, AppComponentImpl.this.feedbackServiceProvider, this.archiveLoaderProvider, this.archiveManagerProvider, this.accountApiProvider));
            DelegateFactory.setDelegate(this.mainControllerProvider,
                    DoubleCheck.provider(MainControllerFactory.create(this.destinationIdProvider, this.coreSettingsProvider, this.baseUrlProvider, this.headersProvider, this.apiKeyProvider, AppComponentImpl.this.coreManagerProvider, AppComponentImpl.this.feedbackServiceProvider, this.backupOperationBindingProvider, this.restoreOperationBindingProvider, this.statusRepositoryProvider, this.cleanupRepositoryProvider, (Provider) this.connectionCheckerProvider, this.operationCallbackProvider, this.headerInterceptorProvider,
                    this.authorizedHttpClientProvider, AppComponentImpl.this.backupSchedulerProvider, this.statusUpdaterProvider, this.syncManagerProvider, (Provider) this.stateMonitorProvider, (Provider) this.backupProgressTrackerProvider, this.archiveFacadeProvider, this.destinationClientProvider, AppComponentImpl.this.backupStateRepositoryProvider, this.backupRecordRepositoryProvider, this.destinationRepositoryProvider, this.progressRepositoryProvider, this.scheduleRepositoryProvider,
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
