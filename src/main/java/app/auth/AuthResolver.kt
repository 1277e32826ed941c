/*
 * Finds which server a login belongs to, exchanges an access token for a scoped JWT, and picks the
 * session type by server version. resolveServerLogin feeds both fetchVersions and
 * DefaultOAuthSession. fetchJwt is shared by the OAuth login and by token refresh. Every remote
 * call goes through AccountApi followed by retryForBody.
 */
package app.auth

import com.ralrorel.mobile.domain.entity.ServerData
import com.ralrorel.mobile.domain.entity.Versions
import com.ralrorel.mobile.exception.AuthorizeException
import app.api3.AccountApi
import app.archive.ResourceOriginStore
import app.backup.model2.AppConfig
import app.di.DestinationItem
import logging.Logger
import app.retry.retryForBody
import java.net.URI

class AuthResolver(
    private val serverStorage: ResourceOriginStore,
    private val authApi: AccountApi
) {

    /**
     * A serverUrl of exactly "/" counts as absent and falls back to the stored origin. The login
     * comparison ignores case, and the returned pair carries the server's spelling of the login,
     * so "Bob@x" with data.login "bob@x" yields (server, "bob@x").
     */
    private fun resolveServer(login: String, data: ServerData): Pair<String, String> {

        val server = data.serverUrl.let { server ->
            if (server == "/") {
                return@let null
            }
            server
        } ?: serverStorage.getOrigin()

        if (!login.equals(data.login, true)) {
            throw AuthorizeException(200, "Logins mismatch")
        }
        if (server.isNullOrBlank()) {
            throw AuthorizeException(200, "Server URL is null")
        }
        return server to data.login
    }

    fun fetchJwt(host: String, token: String): String {
        // The JWT scope depends on the account's customer type, so a first request fetches that
        // type. For example, customerType 2 gives "smalloffice" and a JWT URL ending in
        // "?scope=smalloffice".
        val scope =
            CustomerType
                .toScope(
                    authApi
                        .getGroupsSelf(
                            URI(host).resolve("/api/1/groups/self").toString(),
                            "Bearer $token"
                        )
                        .retryForBody()
                        .customerType
                )
        return authApi
            .getTokenChange(
                URI(host).resolve("/api/1/admins/self/jwt?scope=$scope").toString(),
                "Bearer $token"
            )
            .retryForBody()
            .jwt
    }

    fun resolveServerLogin(login: String): Pair<String, String> {
        val data = authApi.getServerData(login).retryForBody()
        resolveServer(login, data)
        val result = resolveServer(login, data)

        Logger.info("Result: $result")
        return result
    }

    private object CustomerType {
        /**
         * Unknown and missing types both fall back to "enterprise".
         */
        fun toScope(customerType: Int?): String = when (customerType) {
            0 -> "enterprise"
            1 -> "consumer"
            2 -> "smalloffice"
            null -> "enterprise"
            else -> "enterprise"
        }
    }

    /**
     * Picks the OAuth session for servers reporting version 8 or later, and otherwise the
     * credentials session.
     */
    fun selectDestination(destinationItem: DestinationItem, login: String): AuthSession {
        return if (isVersion8OrLater(login)) {
            destinationItem.oauthAuthorization
        } else {
            destinationItem.credentials
        }
    }

    /**
     * The server is only asked when AppConfig.isExperimentalFeatureEnabled is set. A version that is not a plain
     * number, e.g. "8.1.2", parses as 0.0 and gives false; "8.0" gives true and "7.9" gives false.
     */
    fun isVersion8OrLater(login: String): Boolean {
        if (AppConfig.isExperimentalFeatureEnabled) {
            val master = fetchVersions(login).application.version
            val ver = master.toDoubleOrNull() ?: 0.0
            if (ver >= 8.0) {
                return true
            }
        }
        return false
    }

    /**
     * The login's server is resolved first, so each call makes the server-data request plus the
     * versions request.
     */
    fun fetchVersions(login: String): Versions {
        return authApi.getVersions(
            URI.create(resolveServerLogin(login).first).resolve("/api/2/versions").toString()
        ).retryForBody()
    }

}
