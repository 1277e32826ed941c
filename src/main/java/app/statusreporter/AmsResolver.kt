package app.statusreporter

import app.backup.model2.withTrailingSlash
import app.retry.retryForBody
import cloud.ellazo.UserApi
import com.ralrorel.mobile.domain.entity.api.Usages
import com.ralrorel.mobile.domain.entity.api.User
import com.ralrorel.mobile.domain.exception.MissingPlatformUrlException
import java.net.URI

/**
 * Where the account management service (AMS) of the account is: the URL of its group's backup
 * console with the console's API prefix. The devices of the account, its user and its usages are
 * found there.
 */
class AmsResolver(
    private val platformResolver: PlatformResolver,
    private val userApi: UserApi
) {
    private var user: User? = null

    fun getAmsUrl(): URI {
        val console = platformResolver.resolve()
        val url = console.url?.takeIf { it.isNotBlank() }
            ?: throw MissingPlatformUrlException("AMS URL is null")
        val base = URI.create(url.withTrailingSlash())
        return if (console.apiPrefix.isEmpty()) base else base.resolve(console.apiPrefix.withTrailingSlash())
    }

    /**
     * Ends with a slash, so a device link resolves below it.
     */
    fun getDevicesUrl(): URI = getAmsUrl().resolve("devices/")

    @Synchronized
    fun getUser(refresh: Boolean): User {
        if (refresh) user = null
        return user ?: userApi.getUser(getAmsUrl().resolve("users/me").toString())
            .retryForBody()
            .also { user = it }
    }

    fun getUsages(tenantId: String): Usages =
        userApi.getUsages(getAmsUrl().resolve("tenants/$tenantId/usages").toString()).retryForBody()
}
