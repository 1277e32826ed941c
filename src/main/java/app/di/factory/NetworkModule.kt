/*
 * Builds the app-scoped HTTP stack for authentication calls: an OkHttpClient with a cookie jar, a
 * redacting logging interceptor and default timeouts, a plain Gson, and a Retrofit named auth. The
 * constructor's URL string is exposed as authApiUrl, so provideRetrofit receives its base URL
 * through injection.
 */
package app.di.factory

import android.content.Context
import logging.Logger
import app.network.ArchiveProvider
import app.network.BodyFieldMatcher
import app.network.LogRedactor
import app.network.PathKey
import app.network.PersistentCookieJar
import app.network.RequestMatcher
import app.network.defaultTimeouts
import app.network.converter.StringConverterFactory
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import javax.inject.Named
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
class NetworkModule(private val urlPath: String) {

    /** Content types to log */
    private val contentTypes = LinkedHashSet<String>().apply {
        add("application/json")
        add("application/x-www-form-urlencoded")
        add("text/plain")
        add("multipart/form-data")
    }

    @Provides
    @AppScope
    fun provideOkHttpClient(context: Context): OkHttpClient {
        // fields to redact in response body
        val fieldsToRedact = PathKey(setOf(
            listOf("id_token"),
            listOf("access_token"),
            listOf("refresh_token")))

        // Header names are given in lowercase. For request bodies, the v1 token call hides
        // password and refresh_token through BodyFieldMatcher, and the v2 call hides only
        // refresh_token. Registration masks the password path through PathKey, and responses from
        // both token calls mask the three token fields.
        val redactor = LogRedactor(
            filteredQueryHeaders = setOf("authorization", "cookie"),
            filteredQueryParameters = setOf("jwt"),
            requestBodyMaskingParameters = mapOf(
                RequestMatcher("/api/idp/v1/token", "POST") to BodyFieldMatcher(setOf("password", "refresh_token")),
                RequestMatcher("/api/2/idp/token", "POST") to BodyFieldMatcher(setOf("refresh_token")),
                RequestMatcher("/v2/auth/register", "POST") to PathKey(setOf(listOf("password")))),
            filteredResponseHeaders = setOf("set-cookie"),
            responseBodyMaskingParameters = mapOf(
                RequestMatcher("/api/idp/v1/token", "POST") to fieldsToRedact,
                RequestMatcher("/api/2/idp/token", "POST") to fieldsToRedact
            )
        )

        // Each log line goes through Logger after the tag is set to OkHttp.
        val interceptor = ArchiveProvider(contentTypes, redactor, { message ->
            Logger.setTag("OkHttp")
            Logger.log(message)
        })
        interceptor.level = ArchiveProvider.Level.BASIC
        // The client stores cookies from responses in this jar and sends them with later requests.
        val cookieJar = PersistentCookieJar.getInstance(context)

        val builder = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(interceptor)
        defaultTimeouts.applyTo(builder)

        return builder.build()
    }

    @Provides
    @AppScope
    fun provideGson(): Gson = Gson()

    /**
     * Retrofit tries StringConverterFactory before Gson for each type, and the RxJava2 adapter
     * lets service methods return reactive types.
     */
    @Provides
    @Named("auth")
    @AppScope
    fun provideRetrofit(client: OkHttpClient, gson: Gson, @Named("authApiUrl") baseUrl: String): Retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(StringConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
            .build()

    @Provides
    @AppScope
    @Named("authApiUrl")
    fun provideAuthUrlString(): String = urlPath
}
