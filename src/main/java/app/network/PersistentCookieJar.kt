/*
 * Keeps OkHttp cookies across restarts through one shared instance. SharedPreferences holds a
 * string set of serialized cookies under each full response URL, while memory groups wrapped
 * cookies by host. The constructor loads disk into memory, saveFromResponse updates both, and
 * loadForRequest reads only memory. Memory keeps every cookie a response sets, but disk keeps only
 * persistent ones and archive-access-token ones, so the others last only as long as this instance.
 * Every method that touches the map runs under the instance lock.
 */
package app.network

import android.content.Context
import logging.Logger2
import app.backup.model2.executeUninterruptibly
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

class PersistentCookieJar private constructor(context: Context) : CookieJar {
    private val preferences = context.getSharedPreferences("Cookies", Context.MODE_PRIVATE)
    /**
     * Maps host to cookie set; wrapper equality lets a set hold one cookie per name, domain and
     * path.
     */
    private val cookiesByUrl: MutableMap<String, MutableSet<CookieWrapper>> = LinkedHashMap()

    /**
     * equals compares name and domain ignoring case but path exactly, while hashCode lowercases all three, so
     * equal wrappers always hash alike.
     */
    private class CookieWrapper(val cookie: Cookie) {
        override fun equals(other: Any?): Boolean {
            return other === this || (other is CookieWrapper && cookie.name.equals(other.cookie.name, true) && cookie.domain.equals(other.cookie.domain, true) && cookie.path == other.cookie.path)
        }

        override fun hashCode(): Int {
            var result = cookie.name.lowercase(Locale.US).hashCode()
            result = 31 * result + cookie.domain.lowercase(Locale.US).hashCode()
            result = 31 * result + cookie.path.lowercase(Locale.US).hashCode()
            return result
        }
    }

    init {
        loadCookies()
    }

    private fun Cookie.isExpired(): Boolean {
        return expiresAt < System.currentTimeMillis()
    }

    @Synchronized
    private fun loadCookies() {
        cookiesByUrl.clear()

        val cookieMap = preferences.all
        for (url in cookieMap.keys) {
            // Each preference key is a full URL, so several keys can share one host.
            val wall: HttpUrl = url.toHttpUrlOrNull()!!
            val cookies = preferences.getStringSet(url, HashSet())?.mapNotNull {
                Cookie.parse(wall, it)!!
                    .takeUnless { cookie -> cookie.isExpired() }
                    ?.let(::CookieWrapper)
            }?.takeUnless(List<*>::isEmpty)?.toMutableSet() ?: continue
            // Merges into the host's existing set; on equal wrappers the cookie from the current
            // key is kept, because it was added first.
            cookiesByUrl[wall.host]?.let(cookies::addAll)
            cookiesByUrl[wall.host] = cookies
        }
    }

    private fun saveCookies(url: HttpUrl, cookies: Collection<Cookie>) {
        // Only persistent cookies, or those whose name contains archive-access-token, reach disk.
        val persistentCookies =
            cookies.filter { cookie -> cookie.persistent || cookie.name.contains("archive-access-token") }

        // Every response cookie is wrapped, session ones included, so any of them evicts a stored
        // cookie with the same name, domain and path. Example: stored a=1 and b=2, with a response
        // of persistent b=3 and session c=4, gives the saved set a=1 and b=3.
        val newKeys = cookies.map(::CookieWrapper)
        val keptStrings = preferences.getStringSet(url.toString(), null).orEmpty()
            .mapNotNull { Cookie.parse(url, it) }
            .filter { !it.isExpired() && CookieWrapper(it) !in newKeys }
            .map { it.toString() }
        val cookieStrings = persistentCookies.mapTo(keptStrings.toMutableSet()) { it.toString() }
        val editor = preferences.edit()
        // The saved set for this URL keeps earlier cookies not replaced by this response; an empty
        // set removes the key so no stale entry remains.
        if (cookieStrings.isNotEmpty()) {
            editor.putStringSet(url.toString(), cookieStrings)
        } else {
            editor.remove(url.toString())
        }
        executeUninterruptibly { editor.apply() }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val host = url.host
        val cookies = LinkedHashSet<Cookie>()
        // Cookies under this host come first; every entry is pruned of expired cookies and adds
        // only those matching the URL.
        cookiesByUrl[host]?.let { value ->
            value.removeAll { it.cookie.isExpired() }
            value.filter { it.cookie.matches(url) }.mapTo(cookies, CookieWrapper::cookie)
        }
        for ((key, value) in cookiesByUrl) {
            if (key != host) {
                value.removeAll { it.cookie.isExpired() }
                // The !in check compares whole Cookie values, so a cookie already taken from this
                // host is not listed twice; other hosts contribute cookies whose domain matches
                // the URL.
                val additionalCookies = value.map(CookieWrapper::cookie)
                    .filter { it.matches(url) && it !in cookies }
                cookies += additionalCookies
            }
        }

        return cookies.toList()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val cookiesSet = cookiesByUrl.getOrPut(host) { LinkedHashSet() }
        val newCookies = cookies.map { CookieWrapper(it) }
        cookiesSet.apply {
            // Removal comes before adding because adding to a set leaves an existing equal element
            // in place. A cookie sent with a past expiry therefore replaces the stored one, and
            // the next loadForRequest prunes it.
            removeAll(newCookies.toSet())
            addAll(newCookies)
        }

        saveCookies(url, cookies)
    }

    @Synchronized
    fun clearArchiveAccessTokens(host: String) {
        Logger2.log("clearArchiveAccessTokens for host: $host")
        // Keys and hosts are matched by substring, so any key or host that contains the stripped
        // host is affected.
        val safeHost = host.replace("https://", "")
        val editor = preferences.edit()
        with(preferences.all) {
            for ((key, value) in this) {
                if (key.contains(safeHost) && value.toString()
                        .contains("archive-access-token")
                ) {
                    // This removes the whole stored set for that URL, other cookies in it
                    // included, while the in-memory step below drops only cookies whose name
                    // contains the token.
                    editor.remove(key)
                }
            }
        }
        executeUninterruptibly { editor.apply() }
        cookiesByUrl.forEach { (key, value) ->
            if (key.contains(safeHost)) value.removeAll {
                it.cookie.name
                    .contains("archive-access-token")
            }
        }
    }

    companion object {
        private var instance: PersistentCookieJar? = null

        fun getInstance(context: Context): PersistentCookieJar {
            synchronized(PersistentCookieJar::class.java) {
                // The instance is created once with the application context; later calls ignore
                // their context argument.
                return instance ?: PersistentCookieJar(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
