/*
 * Derives the OAuth HTTP stack from the shared OkHttpClient. configureClient adds interceptors, a
 * hostname verifier, timeouts and optional fingerprint-based TLS, and provideRetrofit builds the
 * newApi Retrofit on that client with the network Gson. provideAuthenticatedClient and
 * buildRetrofitWithClient carry no @Provides, so they are called directly to add authentication to
 * a client and rebind a Retrofit to it.
 */
package app.di.factory

import app.archive.ResourceOriginStore
import app.network.DiscoveredInterceptor
import app.network.HeaderInterceptor
import app.network.JwtInterceptor
import app.network.OriginInterceptor
import app.network.TimeoutConfig
import app.network.TimeoutInterceptor
import app.network.TokenAuthenticator
import app.network.UserAgentInterceptor
import app.network.converter.StringConverterFactory
import app.network.converter.ValidatingConverterFactory
import app.sync.MessageDirection
import app.sync.MessageStatus
import app.sync.SimplePage
import com.ralrorel.mobile.domain.entity.mapper.message.MessageStateJsonMapper
import com.ralrorel.mobile.domain.entity.mapper.message.MessageTypeJsonMapper
import com.ralrorel.mobile.domain.wrm.entity.deserializer.PropertyMapTypeAdapter
import com.ralrorel.mobile.domain.wrm.entity.deserializer.ResourceCollectionDeserializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.net.ssl.HostnameVerifier
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import security.tls.FingerprintTrustManager
import security.tls.createSocketFactory

@Module
class NetworkSecurityModule(val urlPath: String, val timeouts: TimeoutConfig,
                            private val checkCertificateFingerprintOnly: Boolean,
                            private val checkCertificate: Boolean) {

    @Provides
    @Named("oauth")
    @AppScope
    fun configureClient(client: OkHttpClient, timeouts: TimeoutConfig,
                        @Named("oauth") originInterceptor: OriginInterceptor,
                        @Named("discovery") discoveredInterceptor: DiscoveredInterceptor,
                        @Named("TrustedCertHostnameVerifier") hostnameVerifier: HostnameVerifier,
                        @Named("timeout") timeoutInterceptor: TimeoutInterceptor,
                        @Named("user") userAgentInterceptor: UserAgentInterceptor,
                        serverStorage: ResourceOriginStore): OkHttpClient = client.newBuilder()
            .also {
                // Each insert at index 0 pushes the earlier ones back, so the order becomes
                // timeout, origin, discovery, then the client's existing interceptors. newBuilder
                // copies the lists, leaving the injected client unchanged.
                it.interceptors().add(0, discoveredInterceptor)
                it.interceptors().add(0, originInterceptor)
                it.interceptors().add(0, timeoutInterceptor)
                it.networkInterceptors().add(userAgentInterceptor)
                it.hostnameVerifier(hostnameVerifier)
                // These timeouts come from the injected TimeoutConfig parameter, not the
                // constructor field of the same name, and they replace any set earlier on this
                // builder.
                timeouts.applyTo(it)

                // Custom TLS is installed when only the fingerprint is to be checked or when
                // checking is off. For example, with checkCertificate true and
                // checkCertificateFingerprintOnly false, the block is skipped and the default
                // socket factory stays.
                if (checkCertificateFingerprintOnly || !checkCertificate) {
                    // When checking is off, or the store has no device info, the fingerprint
                    // passed on is null.
                    val fingerprint = if (checkCertificate) serverStorage.getDeviceInfo()?.fingerprint else null
                    val trustManager = FingerprintTrustManager.create(fingerprint)
                    it.sslSocketFactory(trustManager.createSocketFactory(), trustManager)
                }
            }.build()

    @Provides
    @Named("newApi")
    @AppScope
    fun provideRetrofit(
            @Named("oauth") client: OkHttpClient,
            @Named("network") gson: Gson,
            @Named("destinationUrl") baseUrl: String
    ): Retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(StringConverterFactory.create())
            .addConverterFactory(ValidatingConverterFactory(gson))
            .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
            .build()

    // adds the authenticator and the authentication and header interceptors to the client
    fun provideAuthenticatedClient(client: OkHttpClient, headerInterceptor: HeaderInterceptor,
                                   authenticationInterceptor: JwtInterceptor,
                                   authenticator: TokenAuthenticator): OkHttpClient = client.newBuilder()
            .authenticator(authenticator)
            .also {
                // The JWT interceptor goes ahead of the user-agent network interceptor, and the
                // header interceptor ahead of timeout and origin. The authenticator answers
                // authentication challenges.
                it.networkInterceptors().add(0, authenticationInterceptor)
                it.interceptors().add(0, headerInterceptor)
            }.build()

    /**
     * Only the exact Map<String, Object> type is routed through PropertyMapTypeAdapter, and the
     * enum and page types get their own adapters.
     */
    @Provides
    @Named("network")
    @AppScope
    fun provideGson(): Gson = GsonBuilder()
            .registerTypeAdapter(MessageDirection::class.java, MessageTypeJsonMapper())
            .registerTypeAdapter(MessageStatus::class.java, MessageStateJsonMapper())
            .registerTypeAdapter(SimplePage::class.java, ResourceCollectionDeserializer())
            .registerTypeAdapter(TypeToken.getParameterized(MutableMap::class.java, String::class.java, Any::class.java).type, PropertyMapTypeAdapter())
            .create()

    /**
     * Keeps the given Retrofit's base URL, converters and call adapters and swaps only its client,
     * for example one from provideAuthenticatedClient.
     */
    fun buildRetrofitWithClient(client: OkHttpClient, retrofit: Retrofit): Retrofit {
        return retrofit.newBuilder()
                .client(client)
                .build()
    }
}
