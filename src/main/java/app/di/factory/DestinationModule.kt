/*
 * Supplies the destination-scoped graph for one backup destination: Retrofit service interfaces,
 * storage bindings, and resolvers for account and archive access. Most API interfaces are created
 * from the Retrofit named destination, while BackupPermissionApi comes from the one named
 * amsRetrofit. Storage providers bind database-backed implementations to their interfaces by
 * returning the injected instance. The constructor fields identify the destination and carry its
 * metadata.
 */
package app.di.factory

import app.archive.ZalvaLixStore
import app.archive.BackupInfoRepository
import app.archive.CredentialStore
import app.archive.DatabaseZalvaLixStore
import app.archive.DatabaseBackupInfoRepository
import app.archive.DatabaseOriginStore
import app.archive.DefaultCredentialStore
import app.archive.ResourceOriginStore
import app.api3.AccountApi
import app.auth.AuthResolver
import app.auth.AuthSession
import app.auth.EncryptedArchiveOpener
import app.welrolix.ZalvaLixSetter
import app.destination.cloud.CloudDestinationItem
import app.di.Destination
import app.di.DestinationType
import app.statusreporter.AccountInfoResolver
import app.statusreporter.AmsResolver
import app.statusreporter.PlatformResolver
import analysis.StatisticsDataSource
import cloud.ellazo.BackupPermissionApi
import cloud.ellazo.DeviceStatusApi
import cloud.ellazo.GroupsApi
import cloud.ellazo.UserApi
import analysis.StatisticsRepository
import dagger.Provides
import device.DeviceInfo
import javax.inject.Named
import retrofit2.Retrofit

class DestinationModule(
        /**
         * Destination item id.
         */
        val destinationItemId: String,
        /**
         * Destination item archive id.
         */
        val destinationItemArchiveId: String,
        /**
         * Type of destination.
         */
        val destinationType: DestinationType,
        /**
         * Origin of the destination.
         */
        val origin: String,
        /**
         * Destination's metadata mapping.
         */
        private val rawMetadata: Map<String, String>?
) {

    /**
     * Callers never receive null here: a module built with null metadata reads as an empty map, so
     * a lookup such as metadata[key] just yields null.
     */
    val metadata: Map<String, String>
        get() = rawMetadata ?: emptyMap()

    @DestinationScope
    @Provides
    fun provideAuthorizationApi(
            @Named("destination") retrofit: Retrofit): AccountApi {
        // Retrofit generates the AccountApi implementation from its annotations, bound to the
        // destination client and base URL.
        return retrofit.create(AccountApi::class.java)
    }

    @DestinationScope
    @Provides
    fun provideAuthorization(serverStorage: ResourceOriginStore,
                             authApi: AccountApi): AuthResolver {
        // AuthResolver is constructed here from the origin store and the AccountApi provided
        // above.
        return AuthResolver(serverStorage, authApi)
    }

    @DestinationScope
    @Provides
    fun provideTokenDataStorage(tokenDataStorageRoom: DefaultCredentialStore): CredentialStore {
        return tokenDataStorageRoom
    }

    @DestinationScope
    @Provides
    fun provideServerStorage(serverStorageRoom: DatabaseOriginStore): ResourceOriginStore {
        return serverStorageRoom
    }

    @DestinationScope
    @Provides
    fun providePlatformApi(@Named("destination") retrofit: Retrofit): GroupsApi {
        return retrofit.create(GroupsApi::class.java)
    }

    @DestinationScope
    @Provides
    fun providePlatformApiV2(@Named("destination") retrofit: Retrofit): UserApi {
        return retrofit.create(UserApi::class.java)
    }

    @DestinationScope
    @Provides
    fun provideConverterApi(@Named("destination") retrofit: Retrofit): DeviceStatusApi {
        return retrofit.create(DeviceStatusApi::class.java)
    }

    /**
     * Unlike the other API providers, this one takes the Retrofit named amsRetrofit, so its calls
     * use that instance's base URL and client rather than the destination's.
     */
    @DestinationScope
    @Provides
    fun provideAmsDeviceApi(@Named("amsRetrofit") retrofit: Retrofit): BackupPermissionApi {
        return retrofit.create(BackupPermissionApi::class.java)
    }

    @DestinationScope
    @Provides
    fun provideBackupInfoStorage(backupInfoStorageRoom: DatabaseBackupInfoRepository): BackupInfoRepository {
        return backupInfoStorageRoom
    }

    @DestinationScope
    @Provides
    fun provideZalvaLixStorage(zalvaLixStorageRoom: DatabaseZalvaLixStore): ZalvaLixStore {
        return zalvaLixStorageRoom
    }

    @DestinationScope
    @Provides
    fun provideAnalyzeResultStorage(analyzeResultStorage: StatisticsDataSource): StatisticsRepository =
            analyzeResultStorage

    @DestinationScope
    @Provides
    fun provideOperation(authorization: AuthSession,
                         device: DeviceInfo,
                         amsResolver: AmsResolver,
                         platformResolver: PlatformResolver,
                         amsDeviceApi: BackupPermissionApi) : AccountInfoResolver {
        // Combines the AuthSession binding, device info, both resolvers and the permission API
        // from provideAmsDeviceApi into one AccountInfoResolver per destination scope.
        return AccountInfoResolver(
                authorization,
                device,
                amsResolver,
                platformResolver,
                amsDeviceApi
        )
    }

    /**
     * Within this scope, EncryptedArchiveOpener resolves to ZalvaLixSetter.
     */
    @DestinationScope
    @Provides
    fun provideCloudDesktopArchiveAuthorizer(cloudDesktopArchiveAuthorizer: ZalvaLixSetter) : EncryptedArchiveOpener = cloudDesktopArchiveAuthorizer

    /**
     * Code injecting Destination in this scope receives the CloudDestinationItem.
     */
    @DestinationScope
    @Provides
    fun provideDestinationItem(cloudDestinationItem: CloudDestinationItem) : Destination = cloudDestinationItem
}
