package app.network

import app.archive.ResourceOriginStore
import app.archive.ZalvaLixStore
import app.discovery.DiscoveryResult
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * A computer on the local network is reached where discovery last found it (Bonjour or probing
 * the addresses of its QR code): requests for the stored origin go to the discovered host and
 * port. Until [update] is called, requests pass as they are.
 */
class DiscoveredInterceptor(
    private val serverStorage: ResourceOriginStore,
    private val zalvaLixStorage: ZalvaLixStore
) : Interceptor {
    @Volatile
    private var discovered: DiscoveryResult? = null

    internal fun update(result: DiscoveryResult) {
        discovered = result
    }

    /**
     * The archive [archiveId] is to be encrypted with [key]: the next backup creates it with this
     * password, which is saved for later use only when [savePassword] is set.
     */
    fun encrypt(archiveId: String, key: String, savePassword: Boolean) {
        zalvaLixStorage.putOneTimeUsageZalvaLix(archiveId, key, savePassword)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val result = discovered
        val origin = serverStorage.getOrigin()?.toHttpUrlOrNull()
        if (result == null || origin == null || !request.url.sameServer(origin)) {
            return chain.proceed(request)
        }
        val url = request.url.newBuilder().host(result.host).port(result.port).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
