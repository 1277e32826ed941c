package standin

import android.content.Context
import app.api3.AccountApi
import app.archive.DatabaseOriginStore
import app.archive.DefaultCredentialStore
import app.auth.AbstractAuthSession
import app.auth.AuthResolver
import app.auth.RefreshTokenHandler
import app.auth.TokenRefresher
import app.backup.dashboard.BackupDashboard
import app.backup.dashboard.BackupProgress
import app.backup.model2.AppConfig
import app.di.Destination
import app.di.DestinationRepository
import app.di.DestinationType
import app.archive.BackupRepositoryImpl
import app.model.DeviceClass
import app.network.HeaderInterceptor
import app.network.JwtInterceptor
import app.network.TokenAuthenticator
import app.network.converter.StringConverterFactory
import app.retry.retryForBody
import app.statusreporter.AccountInfoResolver
import app.statusreporter.AmsResolver
import app.statusreporter.PlatformResolver
import app.statusreporter.StatusReporter
import cloud.ellazo.BackupPermissionApi
import cloud.ellazo.DeviceStatusApi
import cloud.ellazo.GroupsApi
import cloud.ellazo.UserApi
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralrorel.mobile.domain.entity.LoginData
import com.ralrorel.mobile.domain.storage.Database
import device.DeviceInfo
import io.reactivex.Flowable
import java.lang.reflect.Proxy
import java.net.URI
import java.util.Collections
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val DESTINATION_ID = "00000000-0000-4000-8000-00000000d001"
const val ARCHIVE_ID = "00000000-0000-4000-8000-00000000a001"

/**
 * One cloud destination's objects, built the way the app's modules build them (DestinationModule,
 * NetworkModule, NetworkSecurityModule.provideAuthenticatedClient), against the cloud stand-in.
 */
class CloudGraph(val cloud: CloudStandIn, context: Context, db: Database, refresher: ((CloudGraph) -> TokenRefresher<*>)? = null) {
    init {
        StandInServers.pointAt(cloud)
    }

    val credentials = DefaultCredentialStore(DESTINATION_ID, db, context)
    val origins = DatabaseOriginStore(DESTINATION_ID, db).apply { setOrigin(AppConfig.baseUrl) }
    val client = OkHttpClient()
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(AppConfig.baseUrl)
        .client(client)
        .addConverterFactory(StringConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(Gson()))
        .build()
    val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
    val authResolver = AuthResolver(origins, accountApi)
    val tokenRefresher = refresher?.invoke(this) ?: RefreshTokenHandler(credentials, origins, retrofit)
    val authorizedClient: OkHttpClient = client.newBuilder()
        .authenticator(TokenAuthenticator(tokenRefresher))
        .also {
            it.networkInterceptors().add(0, JwtInterceptor(credentials))
            it.interceptors().add(0, HeaderInterceptor(context))
        }.build()
    val authorized: Retrofit = retrofit.newBuilder().client(authorizedClient).build()
    val platformResolver = PlatformResolver(origins, authorized.create(GroupsApi::class.java))
    val amsResolver = AmsResolver(platformResolver, authorized.create(UserApi::class.java))

    /** The destinations' notifyChanged calls. */
    val changes: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val destinations: DestinationRepository = proxy { name, _ ->
        when (name) {
            "notifyChanged" -> changes += name
            "getDestinationById" -> proxy<Destination> { getter, _ -> if (getter == "getPath") ARCHIVE_ID else null }
            else -> null
        }
    }

    val statusReporter = StatusReporter(
        DESTINATION_ID, DestinationType.LOCAL, platformResolver, amsResolver,
        authorized.create(DeviceStatusApi::class.java), IdleDashboard(), BackupRepositoryImpl(db), TestDevice, destinations
    )

    val accountInfo = AccountInfoResolver(
        proxy { _, _ -> null }, TestDevice, amsResolver, platformResolver, authorized.create(BackupPermissionApi::class.java)
    )

    /** A password session as AuthServiceImpl and DefaultOAuthSession build on it. */
    val session = object : AbstractAuthSession(authResolver, origins, credentials, accountApi, platformResolver, statusReporter, destinations) {}

    /** What AuthServiceImpl's password log-in stores: the tokens, the login and the platform. */
    fun passwordLogin(login: String, password: String) {
        val (server, fixedLogin) = authResolver.resolveServerLogin(login)
        val tokens = accountApi.loginWithToken(
            URI.create(server).resolve("/api/idp/v1/token").toString(),
            LoginData(fixedLogin, password).getFieldMap()
        ).retryForBody()
        credentials.setJwtToken(tokens.idToken)
        credentials.setRefreshToken(tokens.refreshToken)
        credentials.setPasswordMethod()
        origins.setFrom(fixedLogin)
        origins.setPlatform(server)
    }
}

@Suppress("UNCHECKED_CAST")
inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>?) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        answer(method.name, args)
    } as T

object TestDevice : DeviceInfo {
    override val id = ARCHIVE_ID
    override val name = "Test phone"
    override val model = "Pixel"
    override val release = "15"
    override val hardware = "ranchu"
    override val versionName = "6.3.1"
    override val osOrdinal = 35
    override val deviceType = DeviceClass.PHONE
}

/** A dashboard with nothing running: idle process, no progress yet (the streams stay open). */
class IdleDashboard : BackupDashboard() {
    private val idle = ProcessMonitor(ProcessType.IDLE, ProcessState.IDLE)
    override fun observeByTag(tag: String): Pair<Flowable<ProcessMonitor>, Flowable<BackupProgress>> =
        Flowable.just(idle).concatWith(Flowable.never()) to
            Flowable.just(BackupProgress(BackupProgress.OperationType.UNKNOWN, this)).concatWith(Flowable.never())
    override val currentProcess get() = idle
    override val processes get() = listOf(idle)
    override fun setTag(processTag: String) {}
    override fun newProgress(type: BackupProgress.OperationType) = TODO()
    override fun getAccountInfo(refresh: Boolean, accountInfoResolver: AccountInfoResolver) = TODO()
    override val resourceSizes get() = TODO()
    override fun getSelfBrand(refresh: Boolean, accountInfoResolver: AccountInfoResolver) = TODO()
    override fun reset() = TODO()
    override fun cancel() = TODO()
    override fun setLimit(maxItems: Long) = TODO()
    override val timestamp get() = TODO()
    override fun updateProgress(progress: BackupProgress) = TODO()
    override fun observeAccountInfo(accountInfoResolver: AccountInfoResolver) = TODO()
    override fun release() = TODO()
    override fun onCancel() = TODO()
    override fun onFatal(throwable: Throwable) = TODO()
    override fun onWarning(throwable: Throwable) = TODO()
    override fun onDone() = TODO()
    override fun onIdle2() = TODO()
    override fun onFailure2(throwable: Throwable) = TODO()
    override fun onComplete() = TODO()
    override fun onFatalError(throwable: Throwable) = TODO()
    override fun onIdle() = TODO()
    override fun onCancel2() = TODO()
    override fun onNonFatalError(throwable: Throwable) = TODO()
    override fun onProgress(progress: BackupProgress) = TODO()
    override fun onStart() = TODO()
    override fun onError(throwable: Throwable, isPermissions: Boolean) = TODO()
    override fun onStop() = TODO()
    override fun onProgress2(progress: BackupProgress) = TODO()
    override fun onStart2() = TODO()
    override fun onFailure(throwable: Throwable) = TODO()
    override fun onFinish() = TODO()
    override fun onError(throwable: Throwable) = TODO()
}

/**
 * Puts what a client left in the cloud stand-in's storage as its request would (a POST to a collection, a PUT of a
 * resource, a backup's commit), e.g. an earlier installation's or another phone's backup; the stored resource, if any.
 */
fun CloudStandIn.store(method: String, path: String, json: String = "{}"): JsonObject? =
    String(wrm.handle(Received(method, path, emptyMap(), mapOf("content-type" to "application/json"), json.toByteArray())).body)
        .takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(it).asJsonObject }
