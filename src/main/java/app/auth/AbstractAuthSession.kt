/*
 * Shared session lifecycle for the concrete login flows: logging out, checking login state,
 * revoking the token and wrapping a login attempt. The two stores and DestinationRepository are
 * the shared state. runLogin runs a subclass's login block, then either notifies destinations of
 * the change or undoes the login through logout. logout calls revokeToken before clearing storage,
 * because the revoke request reads the stored JWT and platform URL.
 */
package app.auth

import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.exception.BackupPermissionException
import app.api3.AccountApi
import app.archive.CredentialStore
import app.archive.ResourceOriginStore
import app.di.DestinationRepository
import logging.Logger
import app.retry.retry
import app.statusreporter.PlatformResolver
import app.statusreporter.StatusReporter
import java.net.URI

abstract class AbstractAuthSession(
    val authResolver: AuthResolver,
    val serverStorage: ResourceOriginStore,
    val tokenStorage: CredentialStore,
    val authApi: AccountApi,
    private val platformResolver: PlatformResolver,
    private val statusReporter: StatusReporter,
    private val destinationManager: DestinationRepository
) : AuthSession {

    override fun logout() {
        // Revoke failures of any type are only logged, so local credentials are still cleared
        // below.
        try {
            revokeToken()
        } catch (e: Exception) {
            Logger.warn("Revoke token exception: $e")
        }
        tokenStorage.clear()
        serverStorage.setPlatform("")
        serverStorage.setFrom("")
        destinationManager.notifyChanged()
    }

    override fun invalidateToken() {
        tokenStorage.setJwtToken(".")
    }

    /**
     * All five stored values must be non-null and non-empty. A missing origin alone yields false,
     * and logout's clearing of platform and from makes this false afterwards.
     */
    override fun isLoggedIn(): Boolean {
        return listOf(
            serverStorage.getPlatform(),
            serverStorage.getFrom(),
            serverStorage.getOrigin(),
            tokenStorage.getJwtToken(),
            tokenStorage.getRefreshToken()
        )
            .all {
                it?.isNotEmpty() == true
            }
    }

    /**
     * Only HttpResponseException is caught; any other failure reaches the caller.
     */
    override fun revokeToken() {
        try {
            val token = tokenStorage.getJwtToken() ?: return
            authApi.revokeToken(
                URI
                    .create(serverStorage.getPlatform())
                    .resolve("/api/2/idp/revoke_token")
                    .toString(), token, "YOUR_OAUTH_CLIENT_ID"
            ).retry()
        } catch (e: HttpResponseException) {
            Logger.warn("Revoke token exception: $e")
        }
    }

    fun runLogin(login: String, block: () -> Unit) {
        Logger.debug("Starting logging into $login")

        // Only an HttpResponseException from the block triggers logout; other exceptions propagate
        // and leave whatever the block already stored. A failing logout is attached as suppressed,
        // so the caller sees the original error.
        try {
            block()
        } catch (e: HttpResponseException) {
            try {
                logout()
            } catch (logoutError: Exception) {
                e.addSuppressed(logoutError)
            }
            throw e
        }

        // Only these platform kinds are allowed to proceed; any other kind lacks backup permission
        when (platformResolver.resolve(true).kind) {
            50,
            40,
            -1 -> {
                destinationManager.notifyChanged()
            }
            else -> {
                val exception = BackupPermissionException(login)
                try {
                    logout()
                } catch (e: Exception) {
                    exception.addSuppressed(e)
                }
                throw exception
            }
        }
    }
}
