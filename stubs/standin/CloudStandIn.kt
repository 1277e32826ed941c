/*
 * Stand-in for the cloud the app signs in to and backs up to, which can't be had here: a plain
 * server for its sign-in parts (account lookup api/1/accounts, the password and OAuth token
 * endpoints, OAuth authorize, groups/self, admins/self/jwt, revoke_token, the account service's
 * register and password reset), the platform's group data (backup console, brand, data storages),
 * the AMS (user, usages, devices with their status and backup permission, web restore link,
 * resources), the web restore's listing of the account's computers (see computers) and a small
 * WRM storage (see WrmStore). It serves the accounts that a test or the
 * start creates, with the data they are given, and decides nothing the app checks.
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

open class CloudStandIn : StandInServer() {

    /**
     * An account and what the cloud says about it: the kind and customer type of its group, the
     * AMS shard, whether a device asking for a backup permission gets one, and its quotas (null
     * for none) and storage use.
     */
    class Account(
        val login: String,
        @Volatile var password: String,
        @Volatile var kind: Int = 40,
        val customerType: Int = 1,
        val shard: String = "standin-shard",
        @Volatile var grantsBackupPermission: Boolean = true,
        val storageQuota: Long? = null,
        val storageUsed: Long = 0,
        val deviceQuota: Long? = null,
    ) {
        val id: Int = ids.incrementAndGet()
        val tenantId: String get() = "tenant-$id"
    }

    /** A device the AMS knows, under its id (the archive id). */
    class Device(val id: String, val login: String) {
        @Volatile var status: JsonObject? = null
        @Volatile var shard: String? = null
        @Volatile var acquired: Boolean = false
    }

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, String>()
    private val serial = AtomicInteger()

    /** Tokens revoked through revoke_token, in order. */
    val revoked: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Logins a password reset was asked for, in order. */
    val passwordResets: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val devices = ConcurrentHashMap<String, Device>()

    /** The version api/2/versions reports. */
    @Volatile var applicationVersion: String = "7.0"

    val wrm = WrmStore("/wrm/")

    /** Where the AMS's web-restore link (links/welrolix) points: the stand-in's own path unless set (e.g. to a DesktopStandIn's URL, which serves mobile/v3). */
    @Volatile var welroLixUrl: String? = null

    fun addAccount(account: Account): Account = account.also { accounts[it.login.lowercase()] = it }

    fun account(login: String): Account? = accounts[login.lowercase()]

    /** Makes every token issued to the account so far unknown, as if they had expired. */
    fun expireTokens(login: String) {
        tokens.entries.removeIf { it.value.equals(login, true) }
    }

    /** Ends the account's sessions: its tokens and refresh tokens are no longer known. */
    fun endSessions(login: String) {
        expireTokens(login)
        refreshTokens.entries.removeIf { it.value.equals(login, true) }
    }

    override fun handle(request: Received): Reply {
        val path = request.path
        return when {
            path == "/api/1/accounts" -> lookup(request)
            path == "/api/idp/v1/token" || path == "/api/2/idp/token" -> token(request)
            path == "/api/2/idp/authorize" -> authorize(request)
            path == "/api/2/idp/revoke_token" -> revoke(request)
            path == "/api/2/versions" ->
                Reply.json("""{"application":{"edition":"standin","name":"cloud","version":"$applicationVersion"},"components":[]}""")
            path == "/v2/auth/register" -> register(request)
            path == "/v2/auth/password/reset" -> reset(request)
            else -> {
                val account = request.bearer?.let { tokens[it] }?.let { account(it) }
                    ?: return Reply.json("""{"message":"Unauthorized"}""", 401)
                authorized(request, account)
            }
        }
    }

    private fun lookup(request: Received): Reply {
        val account = request.query["login"]?.let { account(it) } ?: return Reply.json("""{"message":"Not found"}""", 404)
        return Reply.json(JsonObject().apply {
            addProperty("id", account.id)
            addProperty("server_url", url)
            addProperty("login", account.login)
        })
    }

    private fun issue(login: String, accessToken: String? = null, oidcIdToken: String? = null): Reply {
        val n = serial.incrementAndGet()
        val idToken = oidcIdToken ?: "id-$n"
        val access = accessToken ?: "access-$n"
        val refresh = "refresh-$n"
        tokens[idToken] = login
        tokens[access] = login
        refreshTokens[refresh] = login
        return Reply.json(JsonObject().apply {
            addProperty("id_token", idToken)
            addProperty("access_token", access)
            addProperty("refresh_token", refresh)
            addProperty("token_type", "bearer")
        })
    }

    private fun token(request: Received): Reply {
        val form = request.form
        val denied = Reply.json("""{"error":"invalid_grant"}""", 401)
        return when (form["grant_type"]) {
            "password" -> {
                val account = form["username"]?.let { account(it) }
                if (account == null || account.password != form["password"]) denied else issue(account.login)
            }
            "refresh_token" -> form["refresh_token"]?.let { refreshTokens.remove(it) }?.let { issue(it) } ?: denied
            "authorization_code" -> form["code"]?.let { code -> codes.remove(code)?.let { issue(it, oidcIdToken = idToken(it, form["client_id"], nonces.remove(code))) } } ?: denied
            else -> Reply.json("""{"error":"unsupported_grant_type"}""", 400)
        }
    }

    private fun authorize(request: Received): Reply {
        val account = request.query["login_hint"]?.let { account(it) } ?: return Reply.json("""{"message":"Unknown login"}""", 400)
        val redirect = request.query["redirect_uri"] ?: return Reply.json("""{"message":"No redirect_uri"}""", 400)
        val code = "code-${serial.incrementAndGet()}"
        codes[code] = account.login
        request.query["nonce"]?.let { nonces[code] = it }
        val state = request.query["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return Reply(302, headers = mapOf("Location" to "$redirect?code=$code$state"))
    }

    /** The authorization codes' nonces (OpenID Connect), handed back in the ID token. */
    private val nonces = ConcurrentHashMap<String, String>()

    /**
     * The OpenID Connect ID token the code grant returns, as a client such as AppAuth parses and checks it: an
     * unsigned JWT (the client checks no signature) naming this server, the login, the client, its times and the
     * authorization request's nonce.
     */
    private fun idToken(login: String, clientId: String?, nonce: String?): String {
        val now = System.currentTimeMillis() / 1000
        val claims = JsonObject().apply {
            addProperty("iss", url.removeSuffix("/"))
            addProperty("sub", login)
            addProperty("aud", clientId)
            addProperty("iat", now)
            addProperty("exp", now + 3600)
            nonce?.let { addProperty("nonce", it) }
        }
        fun part(json: String) = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        return part("""{"alg":"none"}""") + "." + part(claims.toString()) + "."
    }

    private fun revoke(request: Received): Reply {
        val token = request.form["token"] ?: return Reply.json("""{"error":"invalid_request"}""", 400)
        tokens.remove(token)
        refreshTokens.remove(token)
        revoked += token
        return Reply.empty(200)
    }

    private fun register(request: Received): Reply {
        val body = request.json?.asJsonObject ?: return Reply.json("""{"message":"No body"}""", 400)
        val email = body["email"]?.asString.orEmpty()
        if (account(email) != null) {
            return Reply.json("""{"message":"The given data was invalid.","errors":{"email":["The email has already been taken."]}}""", 422)
        }
        addAccount(Account(email, body["password"]?.asString.orEmpty()))
        return Reply.empty(201)
    }

    private fun reset(request: Received): Reply {
        val email = request.json?.asJsonObject?.get("email")?.asString.orEmpty()
        if (account(email) == null) {
            return Reply.json("""{"errors":{"email":[{"rule":"exists","message":"The selected email is invalid.","parameters":[]}]}}""", 400)
        }
        passwordResets += email
        return Reply.empty(200)
    }

    private fun authorized(request: Received, account: Account): Reply {
        val path = request.path
        return when {
            path == "/api/1/groups/self" -> Reply.json(JsonObject().apply {
                addProperty("id", account.id)
                addProperty("name", account.login)
                addProperty("kind", account.kind)
                addProperty("customer_type", account.customerType)
                add("storage", JsonObject().apply { addProperty("id", 1); addProperty("name", "standin") })
            })
            path == "/api/1/admins/self/jwt" -> {
                val jwt = "jwt-${serial.incrementAndGet()}"
                tokens[jwt] = account.login
                Reply.json(JsonObject().apply { addProperty("jwt", jwt) })
            }
            path == "/api/1/groups/self/backupconsole" -> Reply.json(JsonObject().apply {
                addProperty("url", url + "ams/")
                addProperty("api_prefix", "v1")
                addProperty("shard", account.shard)
                addProperty("kind", account.kind)
                addProperty("customer_type", account.customerType)
            })
            path == "/api/1/groups/self/brand" -> Reply.json(JsonObject().apply {
                addProperty("id", account.id)
                addProperty("company_name", "Stand-in cloud")
                addProperty("service_name", "Stand-in backup")
                addProperty("support_url", url + "support")
                addProperty("support_phone", "+15550100")
            })
            path == "/api/1/groups/self/storages" -> Reply.json(JsonObject().apply {
                add("items", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("id", 1)
                        addProperty("name", "standin")
                        addProperty("content_mobile_url", url.removeSuffix("/") + wrm.root)
                    })
                })
            })
            path.startsWith("/ams/v1/") -> ams(request, account, path.removePrefix("/ams/v1/"))
            path.startsWith(wrm.root) -> wrm.handle(request)
            path.startsWith("/welrolix/mobile/v3/") -> webRestore(request, path.removePrefix("/welrolix/mobile/v3/"))
            else -> Reply.json("""{"message":"Not found"}""", 404)
        }
    }

    /**
     * The computers that back up to the account, as the cloud's web restore (welrolix, the desktop-archive API
     * mobile/v3 that the AMS's links/welrolix names) serves them: their archives, backups and files, answered by
     * the computer's own stand-in. Null: the account has no computers.
     */
    @Volatile var computers: standin.desktop.DesktopStandIn? = null

    private fun webRestore(request: Received, path: String): Reply = computers?.answerArchives(request, path)
        // No computers: no locations (a page of none).
        ?: if (path == "locations") Reply.json("""{"url":"${url}welrolix/mobile/v3/locations","data":[],"total":0}""")
        else Reply.json("""{"message":"Not found"}""", 404)

    private fun ams(request: Received, account: Account, path: String): Reply {
        val segments = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        return when {
            path == "users/me" -> Reply.json(JsonObject().apply {
                addProperty("id", "user-${account.id}")
                addProperty("login", account.login)
                addProperty("tenant_id", account.tenantId)
                addProperty("personal_tenant_id", account.tenantId)
                addProperty("enabled", true)
                addProperty("activated", true)
                addProperty("language", "en")
            })
            segments.size == 3 && segments[0] == "tenants" && segments[2] == "usages" -> Reply.json(usages(account))
            path == "links/welrolix" -> Reply.json(JsonObject().apply { addProperty("url", welroLixUrl ?: (url + "welrolix/")) })
            path == "resources" -> Reply.json("""{"data":[]}""")
            segments.firstOrNull() == "devices" -> devices(request, account, segments.drop(1))
            else -> Reply.json("""{"message":"Not found"}""", 404)
        }
    }

    private fun usages(account: Account) = JsonObject().apply {
        fun usage(name: String, unit: String, used: Long, quota: Long?) = JsonObject().apply {
            addProperty("tenant_uuid", account.tenantId)
            addProperty("tenant_id", account.id)
            addProperty("type", "backup")
            addProperty("application_id", "standin")
            addProperty("name", name)
            addProperty("usage_name", name)
            addProperty("range_start", "2024-01-01")
            addProperty("value", used)
            addProperty("measurement_unit", unit)
            addProperty("infra_id", "standin")
            if (quota != null) {
                add("offering_item", JsonObject().apply {
                    addProperty("status", 1)
                    add("quota", JsonObject().apply { addProperty("value", quota); addProperty("overage", 0); addProperty("version", 1) })
                })
            }
        }
        val acquired = devices.values.count { it.login == account.login && it.acquired }.toLong()
        add("items", JsonArray().apply {
            add(usage("storage", "bytes", account.storageUsed, account.storageQuota))
            add(usage("mobiles", "quantity", acquired, account.deviceQuota))
        })
    }

    private fun devices(request: Received, account: Account, segments: List<String>): Reply {
        if (segments.isEmpty() && request.method == "POST") {
            val body = request.json?.asJsonObject ?: return Reply.json("""{"message":"No body"}""", 400)
            val id = body["id"]?.asString ?: return Reply.json("""{"message":"No id"}""", 400)
            val device = devices.getOrPut(id) { Device(id, account.login) }
            device.shard = request.header("Shard")
            if (body.size() > 1) device.status = body
            val link = URLEncoder.encode(id, "UTF-8") + "/"
            return Reply.json("""{"link":"$link","backupPermission":{"link":"${link}backup_permission"}}""", 201)
        }
        val device = segments.firstOrNull()?.let { devices[it] } ?: return Reply.json("""{"message":"Not found"}""", 404)
        return when {
            segments.size == 1 && request.method == "PUT" -> {
                device.shard = request.header("Shard")
                device.status = request.json?.asJsonObject
                Reply.empty()
            }
            segments.size == 1 && request.method == "DELETE" -> {
                devices.remove(device.id)
                Reply.empty()
            }
            segments.size == 2 && segments[1] == "backup_permission" -> {
                if (request.method == "PUT" && request.json?.asJsonObject?.get("acquire")?.asBoolean == true) {
                    device.acquired = device.acquired || account.grantsBackupPermission
                }
                Reply.json("""{"acquired":${device.acquired}}""")
            }
            else -> Reply.json("""{"message":"Not found"}""", 404)
        }
    }

    companion object {
        private val ids = AtomicInteger()
    }
}
