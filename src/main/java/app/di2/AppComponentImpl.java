/*
 * Implements AppComponent as a graph of Provider fields built with Dagger's DoubleCheck and
 * Preconditions helpers. Builder collects six modules, and the private constructor runs
 * initialize, which assigns each field in dependency order; the getters then read those fields.
 * Most fields are wrapped in DoubleCheck.provider, so the first get() builds the object and later
 * calls return that same instance. SwitchingProvider constructs the root classes by numeric id and
 * reads its inputs lazily. createCloudComponent builds one SubComponentImpl per destination, which
 * layers stores, HTTP clients, APIs and sessions over the outer storage, context and repositories.
 */
package app.di2;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;
import retrofit2.Retrofit;
import io.reactivex.Scheduler;
import android.content.ContentResolver;
import android.content.Context;

import com.ralrorel.mobile.domain.storage.Database;
import com.google.gson.Gson;

import analysis.DestinationApi;
import analysis.DestinationResourceStore;
import analysis.ResourceAnalyzer;
import analysis.StatisticsDataSource;
import analysis.StatisticsRepository;

import api2.ComponentHolder;

import app.api.EntityApi;
import app.api2.ReportApi;
import app.api3.AccountApi;

import app.archive.BackupInfoRepository;
import app.archive.BackupRepository;
import app.archive.BackupRepositoryImpl;
import app.archive.AppSettings;
import app.archive.BackupSettings;
import app.archive.CloudArchiveCache;
import app.archive.CredentialStore;
import app.archive.DatabaseBackupInfoRepository;
import app.archive.DatabaseOriginStore;
import app.archive.DatabaseZalvaLixStore;
import app.archive.DefaultCredentialStore;
import app.archive.ResourceOriginStore;
import app.archive.WelroLixRepository;
import app.archive.ZalvaLixStore;

import app.archive2.DestinationSettingsState;
import app.archive2.DestinationSettingsStateFactory;

import app.auth.AuthApiTokenRefresher;
import app.auth.AuthResolver;
import app.auth.AuthServiceImpl;
import app.auth.AuthSession;
import app.auth.DefaultOAuthSession;
import app.auth.EncryptedArchiveOpener;
import app.auth.RefreshTokenHandler;
import app.auth.TokenRefresher;

import app.backup.dashboard.AccountInfoLoader;
import app.backup.dashboard.BackupProgressTracker;
import app.backup2.ContentBackup;

import app.connectivity.OperationScheduler;

import app.destination.cloud.ArchiveEncryptionSetter;
import app.destination.cloud.CloudDestinationItem;
import app.destination.cloud.HashUpdater;

import app.di.Destination;
import app.di.DestinationRepository;
import app.di.DestinationFactory;
import app.di.DocumentSourceFactory;
import app.archive.DestinationItemRepository;
import app.di.DestinationType;
import app.di.factory.ApiClientFactory;
import app.di.factory.ApiFactory;
import app.di.factory.ApiKeyFactory;
import app.di.factory.AuthModule;
import app.di.factory.AuthenticatorFactory;
import app.di.factory.BaseUrlFactory;
import app.di.factory.BindingFactory;
import app.di.factory.CacheFactory;
import app.di.factory.CacheProviderFactory;
import app.di.factory.ChannelFactory;
import app.di.factory.ClockProviderFactory;
import app.di.factory.ConfigProviderFactory;
import app.di.factory.ContentResolverFactory;
import app.di.factory.ContextFactory;
import app.di.factory.ContextModule;
import app.di.factory.DaoFactory;
import app.di.factory.DataCollectorModule;
import app.di.factory.DataStoreFactory;
import app.di.factory.DatabaseFactory;
import app.di.factory.DatabaseModule;
import app.di.factory.DecoderProviderFactory;
import app.di.factory.DestinationModule;
import app.di.factory.EncoderProviderFactory;
import app.di.factory.ExecutorProviderFactory;
import app.di.factory.FeedbackModule;
import app.di.factory.GsonConverterFactory;
import app.di.factory.GsonFactory;
import app.di.factory.HeadersFactory;
import app.di.factory.HttpClientFactory;
import app.di.factory.ImageLoaderProviderFactory;
import app.di.factory.InterceptedClientFactory;
import app.di.factory.ListenerFactory;
import app.di.factory.ListenerProviderFactory;
import app.di.factory.MapperFactory;
import app.di.factory.NetworkModule;
import app.di.factory.NetworkSecurityModule;
import app.di.factory.OkHttpClientFactory;
import app.di.factory.ProxyFactory;
import app.di.factory.ReporterFactory;
import app.di.factory.RepositoryBindingFactory;
import app.di.factory.RepositoryFactory;
import app.di.factory.RequestProviderFactory;
import app.di.factory.RetrofitFactory;
import app.di.factory.SchedulerModule;
import app.di.factory.ScopeProviderFactory;
import app.di.factory.ServerUrlFactory;
import app.di.factory.ServiceFactory;
import app.di.factory.ServiceGraphFactory;
import app.di.factory.StringProviderFactory;
import app.di.factory.TokenFactory;
import app.di.factory.TransformProviderFactory;
import app.di.factory.UseCaseFactory;

import app.discovery.ServiceDiscovery;

import app.feedback.DeviceLogsProvider;
import app.feedback.FeedbackLoginProvider;
import app.feedback.FeedbackLogsProvider;
import app.feedback.FeedbackSessionFactory;

import app.network.DiscoveredInterceptor;
import app.network.HeaderInterceptor;
import app.network.JwtInterceptor;
import app.network.OriginInterceptor;
import app.network.TimeoutConfig;
import app.network.TimeoutInterceptor;
import app.network.TokenAuthenticator;
import app.network.UserAgentInterceptor;

import app.restore2.RestoreManager;

import app.statusreporter.AccountInfoResolver;
import app.statusreporter.AmsResolver;
import app.statusreporter.PlatformResolver;
import app.statusreporter.ResourceResolver;
import app.statusreporter.StatusReporter;

import app.sync2.DestinationSync;
import app.welrolix.ZalvaLixSetter;
import app.wrm.api.ResourceApi;

import cloud.ellazo.BackupPermissionApi;
import cloud.ellazo.DeviceStatusApi;
import cloud.ellazo.GroupsApi;
import cloud.ellazo.UserApi;

import collector.DataCollector;
import device.AndroidDeviceInfo;
import device.DeviceInfo;
import restore.TaskRunner;
import storage.StorageArchiveResolver;

import java.util.Map;

/**
 * Each instance keeps its own DoubleCheck caches, so two components built from two Builders never
 * hand out each other's memoized objects.
 */
public final class AppComponentImpl implements AppComponent {
    private Provider<OperationScheduler> backupSchedulerProvider;
    private Provider<DataCollector> dataCollectorProvider;
    private Provider<ContentResolver> contentResolverProvider;
    private Provider<Context> contextProvider;
    private Provider<Scheduler> schedulerProvider;
    /**
     * One Database provider per component; every SubComponentImpl's stores read this same
     * provider, so all destinations of a component share the one memoized storage.
     */
    private Provider<Database> storageProvider;
    private Provider<DestinationRepository> destinationRepositoryProvider;
    private Provider<AndroidDeviceInfo> deviceRepositoryImplProvider;
    private Provider<DeviceInfo> deviceRepositoryProvider;
    private Provider<DestinationSettingsState> settingsStateProvider;
    private Provider<FeedbackSessionFactory> feedbackServiceImplProvider;
    private Provider<FeedbackLoginProvider> feedbackServiceProvider;
    private Provider<DeviceLogsProvider> logCollectorImplProvider;
    private Provider<FeedbackLogsProvider> logCollectorProvider;
    /**
     * The outer HTTP stack. SubComponentImpl declares httpClientProvider, gsonProvider and
     * retrofitProvider too, and inside its code those names mean its own fields; it reaches this
     * client only as AppComponentImpl.this.httpClientProvider.
     */
    private Provider<OkHttpClient> httpClientProvider;
    private Provider<Gson> gsonProvider;
    private Provider<String> baseUrlProvider;
    private Provider<Retrofit> retrofitProvider;
    private Provider<ReportApi> feedbackApiProvider;
    private Provider<BackupSettings> appSettingsProvider;
    private Provider<BackupRepositoryImpl> accountRepositoryImplProvider;
    private Provider<BackupRepository> accountRepositoryProvider;
    private Provider<ServiceDiscovery> serviceDiscoveryProvider;

    /**
     * Starts an empty builder. build() fails unless the context, database, data collector and
     * network modules have all been set.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The statement order is a dependency order. Each factory receives the current value of the
     * fields passed to it, so moving a line above the line that assigns one of its inputs would
     * pass null. New lines must go after everything they take. A SwitchingProvider reads its
     * inputs only when asked, so it may stand anywhere.
     */
    private void initialize(ContextModule contextModule, DatabaseModule databaseModule, FeedbackModule feedbackModule, SchedulerModule schedulerModule, DataCollectorModule dataCollectorModule, NetworkModule networkModule) {
        // Context comes first because the database factory, the content resolver and most
        // SwitchingProvider cases read it.
        this.contextProvider = DoubleCheck.provider(ContextFactory.create(contextModule));
        // Built from the SchedulerModule that build() creates itself, since the builder has no
        // setter for it.
        this.schedulerProvider = DoubleCheck.provider(ClockProviderFactory.create(schedulerModule));
        // Storage takes the two providers assigned just above. DoubleCheck is what makes the
        // database one shared instance; without it each get() would go through the factory again.
        this.storageProvider = DoubleCheck.provider(DatabaseFactory.create(databaseModule, this.contextProvider, this.schedulerProvider));
        // Case 0 builds the repository from the storage. Its order is free, because nothing in
        // this method calls get() directly.
        this.destinationRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DestinationRepository>(0));
        // backupSettings() and the settings state both read this single provider.
        this.appSettingsProvider = DoubleCheck.provider(new SwitchingProvider<BackupSettings>(1));
        // Unlike most fields here, settingsStateProvider is stored as its factory returns it,
        // without DoubleCheck.provider.
        this.settingsStateProvider = DestinationSettingsStateFactory.create(this.destinationRepositoryProvider, this.appSettingsProvider);
        // This unwrapped provider only builds deviceRepositoryProvider on the next line. Other
        // factories and getAppSettings() read that one instead.
        this.deviceRepositoryImplProvider = new SwitchingProvider<AndroidDeviceInfo>(2);
        // getAppSettings() and several SubSwitchingProvider cases read this wrapped provider. Its
        // first get() builds AndroidDeviceInfo through case 2, which pulls the settings state, so
        // destinationRepositoryProvider and appSettingsProvider must be assigned by then.
        this.deviceRepositoryProvider = DoubleCheck.provider(DecoderProviderFactory.create(feedbackModule, this.deviceRepositoryImplProvider));
        // These four network providers are stored as their factories return them. Within this
        // method only feedbackApiProvider consumes retrofitProvider. httpClientProvider is also
        // the base input for the destination client that SubComponentImpl builds.
        this.httpClientProvider = HttpClientFactory.create(networkModule, this.contextProvider);
        // In this class the outer Gson and base URL are read only by the Retrofit built two lines
        // below.
        this.gsonProvider = GsonFactory.create(networkModule);
        this.baseUrlProvider = BaseUrlFactory.create(networkModule);
        this.retrofitProvider = RetrofitFactory.create(networkModule, this.httpClientProvider, this.gsonProvider, this.baseUrlProvider);
        // The feedback API is memoized here. Case 3 reads it when the feedback session factory is
        // first requested.
        this.feedbackApiProvider = DoubleCheck.provider(CacheProviderFactory.create(feedbackModule, this.retrofitProvider));
        this.feedbackServiceImplProvider = DoubleCheck.provider(new SwitchingProvider<FeedbackSessionFactory>(3));
        // getPreferences() returns what the feedback module derives from the memoized
        // FeedbackSessionFactory; this wrapper makes repeated calls return one instance.
        this.feedbackServiceProvider = DoubleCheck.provider(TransformProviderFactory.create(feedbackModule, this.feedbackServiceImplProvider));
        this.logCollectorImplProvider = DoubleCheck.provider(new SwitchingProvider<DeviceLogsProvider>(4));
        // The log collector needs the destination repository through case 4, and the feedback
        // module wraps it the same way as the session factory.
        this.logCollectorProvider = DoubleCheck.provider(EncoderProviderFactory.create(feedbackModule, this.logCollectorImplProvider));
        // Same split as the device info: the unwrapped provider only feeds
        // accountRepositoryProvider. The raw cast lets the implementation's provider fill the
        // interface-typed field.
        this.accountRepositoryImplProvider = new SwitchingProvider<BackupRepositoryImpl>(5);
        // Case 5 builds a new BackupRepositoryImpl on every get(), so this wrapper is what lets
        // getCloudSession() and every SubComponentImpl share one repository.
        this.accountRepositoryProvider = DoubleCheck.provider((Provider) this.accountRepositoryImplProvider);
        // One scheduler serves getAnalytics(), getTaskRunner() and getDatabase(), so
        // OperationScheduler has to keep implementing all three return types.
        this.backupSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<OperationScheduler>(6));
        // ServiceDiscovery has no inputs (case 7), so this line could stand anywhere; DoubleCheck
        // keeps one instance for getDiscoverySource().
        this.serviceDiscoveryProvider = DoubleCheck.provider(new SwitchingProvider<ServiceDiscovery>(7));
        // No factory in this method uses the next two providers. They are read by SubComponentImpl,
        // which cannot be created until this constructor has finished.
        this.dataCollectorProvider = DoubleCheck.provider(ApiFactory.create(dataCollectorModule));
        this.contentResolverProvider = DoubleCheck.provider(ContentResolverFactory.create(contextModule, this.contextProvider));
    }

    /**
     * Returns the context the ContextModule factory produced on the first call; later calls get
     * the same object.
     */
    @Override
    public Context getContext() {
        return this.contextProvider.get();
    }

    /**
     * Returns the DeviceInfo held by deviceRepositoryProvider, which is the feedback module's
     * wrapping of the case-2 AndroidDeviceInfo.
     */
    @Override
    public DeviceInfo getAppSettings() {
        return this.deviceRepositoryProvider.get();
    }

    @Override
    public DestinationSync getAnalytics() {
        return this.backupSchedulerProvider.get();
    }

    @Override
    public ServiceDiscovery getDiscoverySource() {
        return this.serviceDiscoveryProvider.get();
    }

    /**
     * The same BackupSettings instance the settings state and the OperationScheduler were given.
     */
    @Override
    public BackupSettings getBackupStorage() {
        return this.appSettingsProvider.get();
    }

    @Override
    public FeedbackLoginProvider getPreferences() {
        return this.feedbackServiceProvider.get();
    }

    @Override
    public TaskRunner getTaskRunner() {
        return this.backupSchedulerProvider.get();
    }

    /**
     * The same repository instance the SwitchingProvider cases and every per-destination graph
     * receive.
     */
    @Override
    public DestinationRepository getFileSystem() {
        return this.destinationRepositoryProvider.get();
    }

    @Override
    public BackupRepository getCloudSession() {
        return this.accountRepositoryProvider.get();
    }

    @Override
    public FeedbackLogsProvider getStorage() {
        return this.logCollectorProvider.get();
    }

    @Override
    public DestinationApi getDatabase() {
        return this.backupSchedulerProvider.get();
    }

    /**
     * Each call builds a new holder with its own memoized stores, clients and sessions; only the
     * outer providers are shared between holders. A null module makes checkNotNull throw
     * NullPointerException before anything is built.
     */
    @Override
    public ComponentHolder createCloudComponent(DestinationModule destinationModule, NetworkSecurityModule networkSecurityModule, AuthModule authModule) {
        Preconditions.checkNotNull(destinationModule);
        Preconditions.checkNotNull(networkSecurityModule);
        Preconditions.checkNotNull(authModule);
        return new SubComponentImpl(destinationModule, networkSecurityModule, authModule);
    }

    /**
     * Private, so a component comes only from Builder.build(), which has already checked or
     * defaulted every module.
     */
    private AppComponentImpl(ContextModule contextModule, DatabaseModule databaseModule, FeedbackModule feedbackModule, SchedulerModule schedulerModule, DataCollectorModule dataCollectorModule, NetworkModule networkModule) {
        initialize(contextModule, databaseModule, feedbackModule, schedulerModule, dataCollectorModule, networkModule);
    }

    /**
     * Setters may be called in any order and again to replace a module. build() may run more than
     * once, giving a new component each time; after the first run it reuses the FeedbackModule and
     * SchedulerModule it created.
     */
    public static final class Builder {
        /**
         * Holds the ContextModule. Its setter is contextModule(), although the field is named
         * appModule.
         */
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
            // checkBuilderRequirement throws IllegalStateException naming the class when a module
            // is still null, so a missing context module stops the build on this line.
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

        public Builder contextModule(ContextModule contextModule) {
            // checkNotNull makes a null argument fail here with NullPointerException instead of
            // later in build().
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
     * Builds the constructor-injected root bindings by id. Inputs are read from the component's
     * fields at get() time.
     */
    private final class SwitchingProvider<T> implements Provider<T> {
        /**
         * Picks the case in get(). The ids 0 to 7 used in initialize must match the cases, and any
         * other id throws AssertionError.
         */
        private final int id;

        SwitchingProvider(int id) {
            this.id = id;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get() {
            // Every get() runs a constructor again. Memoizing comes from the DoubleCheck wrappers
            // in initialize, not from this class. Cases 2 and 5 are stored unwrapped, but each is
            // read only by the factory or DoubleCheck that wraps it.
            switch (id) {
                // The lambda provider is handed to DocumentSourceFactory, and that result is read
                // once here. The repository receives a DestinationFactory holding this component,
                // together with the memoized storage.
                case 0: return (T) DocumentSourceFactory.create(() -> new DestinationItemRepository(new DestinationFactory(AppComponentImpl.this), storageProvider.get())).get();
                case 1: return (T) new AppSettings(contextProvider.get());
                case 2: return (T) new AndroidDeviceInfo(contextProvider.get(), settingsStateProvider.get());
                case 3: return (T) new FeedbackSessionFactory(contextProvider.get(), feedbackApiProvider.get());
                case 4: return (T) new DeviceLogsProvider(contextProvider.get(), destinationRepositoryProvider.get());
                case 5: return (T) new BackupRepositoryImpl(storageProvider.get());
                // The scheduler asks settingsStateProvider for its state separately from case 2.
                // This class does not memoize that provider, so whether both get one object
                // depends on DestinationSettingsStateFactory.
                case 6: return (T) new OperationScheduler(contextProvider.get(), destinationRepositoryProvider.get(), settingsStateProvider.get());
                case 7: return (T) new ServiceDiscovery();
                default: throw new AssertionError(id);
            }
        }
    }

    /**
     * Per-destination graph created by createCloudComponent. Its initialize reads the outer
     * providers through AppComponentImpl.this. All of those are assigned before any
     * SubComponentImpl can exist.
     */
    private final class SubComponentImpl implements ComponentHolder {
        /**
         * Passed with the shared storage to cases 0 to 4 and to most destination-scoped objects.
         */
        private Provider<String> destinationIdProvider;
        private Provider<String> archiveIdProvider;
        private Provider<Map<String, String>> headersProvider;
        private Provider<String> originProvider;
        /**
         * Read by useOAuth() to choose the session, and passed to several cases.
         */
        private Provider<DestinationType> destinationTypeProvider;
        private Provider<String> cloudBaseUrlProvider;
        private Provider<TimeoutConfig> timeoutsProvider;
        /**
         * Inside SubComponentImpl and SubSwitchingProvider this name means this field, not the
         * outer one, so case 23 gets the Gson from NetworkSecurityModule rather than the
         * NetworkModule one.
         */
        private Provider<Gson> gsonProvider;
        private Provider<ResourceOriginStore> serverStorageProvider;
        private Provider<ZalvaLixStore> zalvaLixStorageProvider;
        private Provider<BackupInfoRepository> backupInfoStorageProvider;
        private Provider<StatisticsRepository> analyzeResultStorageProvider;
        private Provider<CredentialStore> tokenDataStorageProvider;
        private Provider<DestinationResourceStore> analyzerStorageProvider;
        private Provider<TimeoutInterceptor> timeoutInterceptorProvider;
        private Provider<UserAgentInterceptor> userAgentInterceptorProvider;
        private Provider<OriginInterceptor> originInterceptorProvider;
        private Provider<DiscoveredInterceptor> discoveredInterceptorProvider;
        private Provider<HostnameVerifier> hostnameVerifierProvider;
        /**
         * The plain destination client. Because it has the outer field's name, initialize must
         * write AppComponentImpl.this.httpClientProvider to reach the outer client.
         */
        private Provider<OkHttpClient> httpClientProvider;
        /**
         * The plain Retrofit. Cases 13 and 14 read this one rather than the outer Retrofit,
         * because the name resolves to this field first.
         */
        private Provider<Retrofit> retrofitProvider;
        private Provider<HeaderInterceptor> headerInterceptorProvider;
        private Provider<JwtInterceptor> jwtInterceptorProvider;
        private Provider<AccountApi> accountApiProvider;
        private Provider<AuthResolver> authResolverProvider;
        private Provider<TokenRefresher<?>> passwordTokenRefresherProvider;
        private Provider<TokenRefresher<?>> oauthTokenRefresherProvider;
        private Provider<TokenAuthenticator> tokenAuthenticatorProvider;
        /**
         * The authorized pair behind the entity, resource, groups, user, device status and
         * permission APIs, and behind cases 26, 29, 30 and 36.
         */
        private Provider<OkHttpClient> authorizedHttpClientProvider;
        private Provider<Retrofit> authorizedRetrofitProvider;
        private Provider<EntityApi> entityApiProvider;
        private Provider<ResourceApi> resourceApiProvider;
        private Provider<GroupsApi> groupsApiProvider;
        private Provider<UserApi> userApiProvider;
        private Provider<DeviceStatusApi> deviceStatusApiProvider;
        private Provider<BackupPermissionApi> backupPermissionApiProvider;
        private Provider<PlatformResolver> platformResolverProvider;
        private Provider<AmsResolver> amsResolverProvider;
        private Provider<BackupProgressTracker> dashboardProvider;
        private Provider<StatusReporter> statusReporterProvider;
        private Provider<AuthSession> passwordAuthorizationProvider;
        private Provider<AuthSession> oauthAuthorizationProvider;
        private Provider<AuthSession> authorizationProvider;
        private Provider<AccountInfoResolver> accountInfoResolverProvider;
        private Provider<CloudArchiveCache> archiveCacheProvider;
        private Provider<WelroLixRepository> desktopArchiveCacheProvider;
        private Provider<EncryptedArchiveOpener> desktopArchiveAuthorizerProvider;
        private Provider<CloudDestinationItem> cloudDestinationItemProvider;
        private Provider<Destination> destinationProvider;
        /**
         * apiModule is created here rather than passed to createCloudComponent, so every holder
         * builds its own.
         */
        private final api2.ApiFactory apiModule = new api2.ApiFactory();

        /**
         * SubSwitchingProviders read their fields at get() time, so only the factories' direct
         * arguments constrain the order below.
         */
        private void initialize(DestinationModule destinationModule, NetworkSecurityModule networkSecurityModule, AuthModule authModule) {
            // The destinationModule values come first because most factories below take at least
            // one of them.
            this.destinationIdProvider = DoubleCheck.provider(TokenFactory.create(destinationModule));
            this.archiveIdProvider = DoubleCheck.provider(ApiKeyFactory.create(destinationModule));
            this.headersProvider = DoubleCheck.provider(HeadersFactory.create(destinationModule));
            this.originProvider = DoubleCheck.provider(StringProviderFactory.create(destinationModule));
            this.destinationTypeProvider = DoubleCheck.provider(ExecutorProviderFactory.create(destinationModule));
            // These three networkSecurityModule values (base URL, timeouts and Gson) feed the
            // plain client and the plain Retrofit further down.
            this.cloudBaseUrlProvider = DoubleCheck.provider(ServerUrlFactory.create(networkSecurityModule));
            this.timeoutsProvider = DoubleCheck.provider(AuthenticatorFactory.create(networkSecurityModule));
            this.gsonProvider = DoubleCheck.provider(GsonConverterFactory.create(networkSecurityModule));
            // Combines this destination's id with the shared outer storage. The zalvaLix, backup
            // info, statistics and token stores below follow the same pattern.
            this.serverStorageProvider = DoubleCheck.provider(RequestProviderFactory.create(destinationModule, new SubSwitchingProvider<DatabaseOriginStore>(0)));
            this.zalvaLixStorageProvider = DoubleCheck.provider(DaoFactory.create(destinationModule, new SubSwitchingProvider<DatabaseZalvaLixStore>(1)));
            this.backupInfoStorageProvider = DoubleCheck.provider(DataStoreFactory.create(destinationModule, new SubSwitchingProvider<DatabaseBackupInfoRepository>(2)));
            this.analyzeResultStorageProvider = DoubleCheck.provider(CacheFactory.create(destinationModule, new SubSwitchingProvider<StatisticsDataSource>(3)));
            this.tokenDataStorageProvider = DoubleCheck.provider(ScopeProviderFactory.create(destinationModule, new SubSwitchingProvider<DefaultCredentialStore>(4)));
            // Unlike the stores above, case 5 gets only the storage and no destination id; each
            // holder still keeps its own instance.
            this.analyzerStorageProvider = DoubleCheck.provider(new SubSwitchingProvider<DestinationResourceStore>(5));
            this.timeoutInterceptorProvider = DoubleCheck.provider(new SubSwitchingProvider<TimeoutInterceptor>(6));
            this.userAgentInterceptorProvider = DoubleCheck.provider(new SubSwitchingProvider<UserAgentInterceptor>(7));
            this.originInterceptorProvider = DoubleCheck.provider(new SubSwitchingProvider<OriginInterceptor>(8));
            this.discoveredInterceptorProvider = DoubleCheck.provider(new SubSwitchingProvider<DiscoveredInterceptor>(9));
            // Case 10 returns OkHttp's shared OkHostnameVerifier.INSTANCE, so every holder gets
            // the same verifier object.
            this.hostnameVerifierProvider = DoubleCheck.provider(new SubSwitchingProvider<HostnameVerifier>(10));
            // The destination client takes the outer httpClientProvider as its base, plus the
            // interceptors assigned just above. All of its inputs must be assigned before this line.
            this.httpClientProvider = DoubleCheck.provider(OkHttpClientFactory.create(networkSecurityModule, AppComponentImpl.this.httpClientProvider, this.timeoutsProvider, this.originInterceptorProvider, this.discoveredInterceptorProvider, this.hostnameVerifierProvider, this.timeoutInterceptorProvider, this.userAgentInterceptorProvider, this.serverStorageProvider));
            // Neither this retrofitProvider nor the client under it is given the
            // TokenAuthenticator or the JwtInterceptor. The account API and the token refreshers
            // are built on this plain pair.
            this.retrofitProvider = DoubleCheck.provider(ServiceFactory.create(networkSecurityModule, this.httpClientProvider, this.gsonProvider, this.cloudBaseUrlProvider));
            // The header and JWT interceptors go only into the authorized client. The JWT one
            // reads the credential store (case 12).
            this.headerInterceptorProvider = DoubleCheck.provider(new SubSwitchingProvider<HeaderInterceptor>(11));
            this.jwtInterceptorProvider = DoubleCheck.provider(new SubSwitchingProvider<JwtInterceptor>(12));
            this.accountApiProvider = DoubleCheck.provider(MapperFactory.create(destinationModule, this.retrofitProvider));
            // Joins the origin store with the account API on the plain Retrofit. The OAuth
            // refresher, both sessions, the status path and the destination item read it.
            this.authResolverProvider = DoubleCheck.provider(RepositoryFactory.create(destinationModule, this.serverStorageProvider, this.accountApiProvider));
            this.passwordTokenRefresherProvider = DoubleCheck.provider(ListenerFactory.create(authModule, new SubSwitchingProvider<RefreshTokenHandler>(13)));
            this.oauthTokenRefresherProvider = DoubleCheck.provider(ChannelFactory.create(authModule, new SubSwitchingProvider<AuthApiTokenRefresher>(14)));
            // TokenAuthenticator takes both refreshers (case 15), so both fields must be assigned
            // before its first get().
            this.tokenAuthenticatorProvider = DoubleCheck.provider(new SubSwitchingProvider<TokenAuthenticator>(15));
            // The authorized client is layered over httpClientProvider. The authorized Retrofit on
            // the next line takes both this client and the plain retrofitProvider.
            this.authorizedHttpClientProvider = DoubleCheck.provider(InterceptedClientFactory.create(networkSecurityModule, this.httpClientProvider, this.headerInterceptorProvider, this.jwtInterceptorProvider, this.tokenAuthenticatorProvider));
            this.authorizedRetrofitProvider = DoubleCheck.provider(ProxyFactory.create(networkSecurityModule, this.authorizedHttpClientProvider, this.retrofitProvider));
            // Cases 16 and 17 build these APIs through this holder's own apiModule, from the
            // authorized Retrofit.
            this.entityApiProvider = DoubleCheck.provider(new SubSwitchingProvider<EntityApi>(16));
            this.resourceApiProvider = DoubleCheck.provider(new SubSwitchingProvider<ResourceApi>(17));
            // The groups, user, device status and permission APIs are all built on the authorized
            // Retrofit, whose client was given the header, JWT and authenticator pieces.
            this.groupsApiProvider = DoubleCheck.provider(ImageLoaderProviderFactory.create(destinationModule, this.authorizedRetrofitProvider));
            this.userApiProvider = DoubleCheck.provider(ConfigProviderFactory.create(destinationModule, this.authorizedRetrofitProvider));
            this.deviceStatusApiProvider = DoubleCheck.provider(ListenerProviderFactory.create(destinationModule, this.authorizedRetrofitProvider));
            this.backupPermissionApiProvider = DoubleCheck.provider(ApiClientFactory.create(destinationModule, this.authorizedRetrofitProvider));
            this.platformResolverProvider = DoubleCheck.provider(new SubSwitchingProvider<PlatformResolver>(18));
            this.amsResolverProvider = DoubleCheck.provider(new SubSwitchingProvider<AmsResolver>(19));
            // Id 20 has no field. Case 21 builds its AccountInfoLoader inline, once per tracker.
            this.dashboardProvider = DoubleCheck.provider(new SubSwitchingProvider<BackupProgressTracker>(21));
            this.statusReporterProvider = DoubleCheck.provider(new SubSwitchingProvider<StatusReporter>(22));
            this.passwordAuthorizationProvider = DoubleCheck.provider(RepositoryBindingFactory.create(authModule, new SubSwitchingProvider<AuthServiceImpl>(23)));
            this.oauthAuthorizationProvider = DoubleCheck.provider(BindingFactory.create(authModule, new SubSwitchingProvider<DefaultOAuthSession>(24)));
            // Left unwrapped, so each get() checks useOAuth() again. It still returns one of the
            // two memoized sessions above and never builds a third.
            this.authorizationProvider = new SubSwitchingProvider<AuthSession>(25);
            // The resolver receives the switching provider itself, not a session, so which session
            // it sees is decided whenever it calls get().
            this.accountInfoResolverProvider = DoubleCheck.provider(ServiceGraphFactory.create(destinationModule, this.authorizationProvider, AppComponentImpl.this.deviceRepositoryProvider, this.amsResolverProvider, this.platformResolverProvider, this.backupPermissionApiProvider));
            // The caches below and the destination item refer to each other; the caches take the
            // item as a Provider or Lazy and ask for it only after it is built.
            this.cloudDestinationItemProvider = DoubleCheck.provider(new SubSwitchingProvider<CloudDestinationItem>(36));
            // Hands the memoized item to the destination module. HashUpdater takes this provider
            // lazily (case 33).
            this.destinationProvider = DoubleCheck.provider(ReporterFactory.create(destinationModule, this.cloudDestinationItemProvider));
            this.archiveCacheProvider = DoubleCheck.provider(new SubSwitchingProvider<CloudArchiveCache>(27));
            this.desktopArchiveCacheProvider = DoubleCheck.provider(new SubSwitchingProvider<WelroLixRepository>(29));
            // ZalvaLixSetter (case 31) takes the WelroLix repository held by
            // desktopArchiveCacheProvider.
            this.desktopArchiveAuthorizerProvider = DoubleCheck.provider(UseCaseFactory.create(destinationModule, new SubSwitchingProvider<ZalvaLixSetter>(31)));
        }

        @Override
        public CloudDestinationItem getComponent() {
            // The first call builds the destination item through case 36, and with it most of this
            // graph; later calls return that same item.
            return this.cloudDestinationItemProvider.get();
        }

        private SubComponentImpl(DestinationModule destinationModule, NetworkSecurityModule networkSecurityModule, AuthModule authModule) {
            initialize(destinationModule, networkSecurityModule, authModule);
        }

        /**
         * The sessions in use follow the destination's type, as DestinationFactory builds
         * AuthModule: OAuth for the cloud, password for a computer. The token authenticator has
         * both refreshers and uses the one of the session the destination's credentials hold.
         */
        private boolean useOAuth() {
            // destinationTypeProvider is memoized, so the answer never changes for a holder. Any
            // type other than CLOUD selects the password session.
            return this.destinationTypeProvider.get() == DestinationType.CLOUD;
        }

        /**
         * Builds the constructor-injected per-destination bindings by id, reading their inputs
         * from this subcomponent's and the outer component's fields at get() time.
         */
        private final class SubSwitchingProvider<T> implements Provider<T> {
            /**
             * Ids run from 0 to 36. Ids 20, 26, 28, 30 and 32 to 35 are only created inline by
             * other cases, and an unknown id throws AssertionError.
             */
            private final int id;

            SubSwitchingProvider(int id) {
                this.id = id;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                // Unqualified names resolve to SubComponentImpl's fields first, then to
                // AppComponentImpl's. So storageProvider and contextProvider here are outer, while
                // retrofitProvider, gsonProvider and httpClientProvider are this holder's. A new
                // SubComponentImpl field named like an outer one would change what these cases
                // read.
                switch (id) {
                    // Cases 0 to 4 pair this destination's id with the one Database shared by all
                    // holders.
                    case 0: return (T) new DatabaseOriginStore(destinationIdProvider.get(), storageProvider.get());
                    case 1: return (T) new DatabaseZalvaLixStore(destinationIdProvider.get(), storageProvider.get(), contextProvider.get());
                    case 2: return (T) new DatabaseBackupInfoRepository(destinationIdProvider.get(), storageProvider.get());
                    case 3: return (T) new StatisticsDataSource(destinationIdProvider.get(), storageProvider.get());
                    case 4: return (T) new DefaultCredentialStore(destinationIdProvider.get(), storageProvider.get(), contextProvider.get());
                    case 5: return (T) new DestinationResourceStore(storageProvider.get());
                    case 6: return (T) new TimeoutInterceptor();
                    case 7: return (T) new UserAgentInterceptor();
                    // Case 8 combines this holder's base URL from NetworkSecurityModule with the
                    // origin store.
                    case 8: return (T) new OriginInterceptor(cloudBaseUrlProvider.get(), serverStorageProvider.get());
                    case 9: return (T) new DiscoveredInterceptor(serverStorageProvider.get(), zalvaLixStorageProvider.get());
                    case 10: return (T) OkHostnameVerifier.INSTANCE;
                    case 11: return (T) new HeaderInterceptor(contextProvider.get());
                    case 12: return (T) new JwtInterceptor(tokenDataStorageProvider.get());
                    // Both refreshers take the plain Retrofit. The authorized client depends on
                    // the authenticator that holds these refreshers, so giving them the authorized
                    // Retrofit would make each depend on itself during construction.
                    case 13: return (T) new RefreshTokenHandler(tokenDataStorageProvider.get(), serverStorageProvider.get(), retrofitProvider.get());
                    case 14: return (T) new AuthApiTokenRefresher(authResolverProvider.get(), tokenDataStorageProvider.get(), serverStorageProvider.get(), retrofitProvider.get());
                    case 15: return (T) new TokenAuthenticator(passwordTokenRefresherProvider.get(), oauthTokenRefresherProvider.get());
                    case 16: return (T) apiModule.provideWebserverApi(authorizedRetrofitProvider.get());
                    case 17: return (T) apiModule.provideBackupApi(authorizedRetrofitProvider.get());
                    case 18: return (T) new PlatformResolver(serverStorageProvider.get(), groupsApiProvider.get());
                    case 19: return (T) new AmsResolver(platformResolverProvider.get(), userApiProvider.get());
                    case 20: return (T) new AccountInfoLoader(destinationTypeProvider.get(), destinationIdProvider.get(), destinationRepositoryProvider.get());
                    // Case 20 runs inline, so each BackupProgressTracker gets its own
                    // AccountInfoLoader. dashboardProvider memoizes the tracker, so this happens
                    // once per holder.
                    case 21: return (T) new BackupProgressTracker(new SubSwitchingProvider<AccountInfoLoader>(20).get(), destinationIdProvider.get(), destinationRepositoryProvider.get(), accountRepositoryProvider.get(), backupInfoStorageProvider.get());
                    case 22: return (T) new StatusReporter(destinationIdProvider.get(), destinationTypeProvider.get(), platformResolverProvider.get(), amsResolverProvider.get(), deviceStatusApiProvider.get(), dashboardProvider.get(), accountRepositoryProvider.get(), deviceRepositoryProvider.get(), destinationRepositoryProvider.get());
                    case 23: return (T) new AuthServiceImpl(authResolverProvider.get(), serverStorageProvider.get(), tokenDataStorageProvider.get(), accountApiProvider.get(), platformResolverProvider.get(), gsonProvider.get(), statusReporterProvider.get(), destinationRepositoryProvider.get());
                    case 24: return (T) new DefaultOAuthSession(authResolverProvider.get(), serverStorageProvider.get(), tokenDataStorageProvider.get(), accountApiProvider.get(), platformResolverProvider.get(), statusReporterProvider.get(), destinationRepositoryProvider.get());
                    // Returns whichever memoized session matches the destination type; this case
                    // does not build the other one.
                    case 25: return (T) (useOAuth() ? oauthAuthorizationProvider.get() : passwordAuthorizationProvider.get());
                    // The resolver also takes the outer dataCollectorProvider, whose value comes
                    // from DataCollectorModule.
                    case 26: return (T) new StorageArchiveResolver(destinationIdProvider.get(), destinationTypeProvider.get(), authorizationProvider.get(), platformResolverProvider.get(), authorizedHttpClientProvider.get(), entityApiProvider.get(), dataCollectorProvider.get());
                    // The case-26 resolver is built fresh for this cache alone.
                    // archiveCacheProvider memoizes the cache, so that happens once per holder.
                    case 27: return (T) new CloudArchiveCache(analyzerStorageProvider.get(), zalvaLixStorageProvider.get(), backupInfoStorageProvider.get(), new SubSwitchingProvider<StorageArchiveResolver>(26).get(), resourceApiProvider.get(), entityApiProvider.get(), destinationIdProvider.get(), cloudDestinationItemProvider, dashboardProvider.get());
                    case 28: return (T) new ResourceResolver(amsResolverProvider.get(), authorizedRetrofitProvider.get());
                    // The case-28 ResourceResolver is built inline for this repository alone.
                    case 29: return (T) new WelroLixRepository(new SubSwitchingProvider<ResourceResolver>(28).get(), authorizedHttpClientProvider.get(), authorizedRetrofitProvider.get(), DoubleCheck.lazy(cloudDestinationItemProvider));
                    case 30: return (T) new ArchiveEncryptionSetter(authorizedHttpClientProvider.get(), entityApiProvider.get());
                    case 31: return (T) new ZalvaLixSetter(desktopArchiveCacheProvider.get());
                    case 32: return (T) new ResourceAnalyzer(contextProvider.get(), analyzerStorageProvider.get());
                    // The tracker is passed twice, and both arguments are the same memoized
                    // BackupProgressTracker.
                    case 33: return (T) new HashUpdater(destinationIdProvider.get(), analyzerStorageProvider.get(), entityApiProvider.get(), dashboardProvider.get(), dashboardProvider.get(), archiveCacheProvider.get(), DoubleCheck.lazy(destinationProvider));
                    // Uses the outer contentResolverProvider, which initialize assigns last.
                    case 34: return (T) new ContentBackup(dashboardProvider.get(), entityApiProvider.get(), resourceApiProvider.get(), contentResolverProvider.get(), deviceRepositoryProvider.get(), analyzeResultStorageProvider.get(), archiveCacheProvider.get(), cloudDestinationItemProvider);
                    case 35: return (T) new RestoreManager(archiveCacheProvider.get(), desktopArchiveCacheProvider.get(), contextProvider.get(), dashboardProvider.get(), settingsStateProvider.get());
                    // The item takes nearly every binding in the holder. Its first get() builds
                    // both sessions whatever the destination type, together with the caches, the
                    // status reporter and cases 30 and 32 to 35, which are created only here.
                    case 36: return (T) new CloudDestinationItem(destinationIdProvider.get(), destinationTypeProvider.get(), originProvider.get(), headersProvider.get(), archiveIdProvider.get(), destinationRepositoryProvider.get(), deviceRepositoryProvider.get(), passwordAuthorizationProvider.get(), oauthAuthorizationProvider.get(), archiveCacheProvider.get(), desktopArchiveCacheProvider.get(), new SubSwitchingProvider<ArchiveEncryptionSetter>(30).get(), desktopArchiveAuthorizerProvider.get(), discoveredInterceptorProvider.get(), authorizedHttpClientProvider.get(), new SubSwitchingProvider<ResourceAnalyzer>(32).get(), new SubSwitchingProvider<HashUpdater>(33).get(), new SubSwitchingProvider<ContentBackup>(34).get(), new SubSwitchingProvider<RestoreManager>(35).get(), dashboardProvider.get(), accountInfoResolverProvider.get(), authResolverProvider.get(), analyzerStorageProvider.get(), analyzeResultStorageProvider.get(), serverStorageProvider.get(), backupInfoStorageProvider.get(), zalvaLixStorageProvider.get(), accountRepositoryProvider.get(), settingsStateProvider.get(), statusReporterProvider.get());
                    default: throw new AssertionError(id);
                }
            }
        }
    }
}
