/*
 * Stand-in for the cloud's WRM storage (the archive, backup and resource API the app browses and
 * uploads to), which can't be had here. A plain store of JSON resources and raw bodies by path:
 * a POST to a collection creates a resource there, a PUT stores a resource or a body, a GET reads
 * one or lists a collection as a page ({"items": [...], "nextPageToken": ...}, the items also as "data"), a DELETE removes a
 * resource with what lies below it, and "?action=delete"/"?action=complete" act on the ids posted
 * (or, without ids, on the resource itself). A backups collection read as one backup gives the newest;
 * an incremental backup starts with a copy of the previous one. A resource created with data to come (an attachment)
 * and never completed is left out of its backup at the commit and out of the next backup's copy.
 * Every resource carries its own "link" and "links" ({name, href} with absolute paths) to the
 * collections below it that the app follows, and each attachment it declares (vcard, image,
 * content, thumbnail) a "links" object with the "body" its data is put to.
 * An archive created with a password ({"encryption": {"password"}}) is encrypted: its data is read and written only in a
 * session (the request's bearer token) that opened it, by creating it or by a PUT of {"encryption": {"password"}} to its
 * session link; a wrong password and any other access answer 403 with its {"archiveID"}. The archive itself, its
 * backups' listing and each backup's own record stay open; the password is never sent back. Every archive states
 * {"encryption": {"encrypted"}}: false for one created without a password.
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger

class WrmStore(val root: String) {
    private val resources = LinkedHashMap<String, JsonObject>()
    private val bodies = HashMap<String, ByteArray>()
    private val serial = AtomicInteger()
    /** Per session (bearer token), the encrypted archives (their links) it has opened. */
    private val opened = HashMap<String, MutableSet<String>>()

    /** Items per page of a collection listing. */
    @Volatile var pageSize: Int = 100

    /** Archives live here; the storage root's version 2 links to it. */
    val archivesPath: String get() = root + "v2/archives/"

    /** The resource stored at path ("/wrm/v2/archives/x/"), or null. */
    @Synchronized
    fun resource(path: String): JsonObject? = resources[path]

    /** The body stored at path, or null. */
    @Synchronized
    fun body(path: String): ByteArray? = bodies[path]

    /** The resources directly below the collection at path. */
    @Synchronized
    fun children(path: String): List<JsonObject> =
        resources.filterKeys { it.startsWith(path) && it != path && !it.removePrefix(path).trimEnd('/').contains('/') }
            .values.toList()

    @Synchronized
    fun handle(request: Received): Reply {
        val path = request.path
        encryptedArchive(path)?.let { (archive, password) -> locked(request, archive, password)?.let { return it } }
        return when {
            path == root && request.method == "GET" -> Reply.json(JsonObject().apply {
                add("links", JsonObject().apply { addProperty("archives", "archives/") })
                add("version", JsonObject().apply { addProperty("server", "standin") })
                add("versions", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("version", 2)
                        add("links", JsonArray().apply { add(link("root", root + "v2/")) })
                    })
                })
            })
            request.query["action"] != null -> action(path, request)
            request.method == "GET" -> get(path, request)
            request.method == "POST" -> post(path, request)
            request.method == "PUT" -> put(path, request)
            request.method == "DELETE" -> {
                val below = if (path.endsWith("/")) path else "$path/"
                resources.keys.removeIf { it == path || it.startsWith(below) }
                bodies.keys.removeIf { it == path || it.startsWith(below) }
                Reply.empty()
            }
            else -> Reply.json("""{"message":"Method not allowed"}""", 405)
        }
    }

    /** The encrypted archive (its link and password) that [path] lies in, or null. */
    private fun encryptedArchive(path: String): Pair<String, String>? {
        if (!path.startsWith(archivesPath) || path == archivesPath) return null
        val archive = archivesPath + path.removePrefix(archivesPath).substringBefore('/') + "/"
        val password = (resources[archive]?.get("encryption") as? JsonObject)?.get("password")?.takeIf { it.isJsonPrimitive } ?: return null
        return archive to password.asString
    }

    /** The answer to a request into an encrypted archive that its session may not make, or null when it may. */
    private fun locked(request: Received, archive: String, password: String): Reply? {
        val session = opened.getOrPut(request.bearer.orEmpty()) { mutableSetOf() }
        val below = request.path.removePrefix(archive)
        val refused = Reply.json(JsonObject().apply { addProperty("archiveID", resources[archive]!!["id"].asString) }, 403)
        if (below.trimEnd('/') == "session" && request.method == "PUT") {
            val given = ((request.json as? JsonObject)?.get("encryption") as? JsonObject)?.get("password")?.asString
            if (given != password) return refused
            session += archive
            return Reply.json(JsonObject())
        }
        val open = below.isEmpty() || request.method == "GET" && below.matches(Regex("backups/([^/]+/)?"))
        return if (open || archive in session) null else refused
    }

    /** A resource as the server tells it: an archive's password stays with the server. */
    private fun told(resource: JsonObject, request: Received): JsonObject {
        val shown = withEmbedded(resource, request)
        if ((shown["encryption"] as? JsonObject)?.has("password") != true) return shown
        return shown.deepCopy().apply { (get("encryption") as JsonObject).remove("password") }
    }

    private fun get(path: String, request: Received): Reply {
        resources[path]?.let { return Reply.json(told(it, request)) }
        bodies[path]?.let { return Reply.bytes(it) }
        val name = request.query["name"]
        val all = children(path).filter { name == null || it["id"]?.asString == name || it["name"]?.asString == name }
        val offset = request.query["offset"]?.toIntOrNull() ?: 0
        val page = all.drop(offset).take(pageSize)
        val next = if (offset + pageSize < all.size) {
            (request.query - "offset" + ("offset" to "${offset + pageSize}")).entries
                .joinToString("&", "?") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        } else null
        return Reply.json(JsonObject().apply {
            add("items", JsonArray().apply { page.forEach { add(told(it, request)) } })
            // The backup's raw reader (isEmptyDataArray, for the folders a backup empties) reads the page as "data".
            add("data", get("items").deepCopy())
            addProperty("nextPageToken", next)
        }.also { withLastBackup(path, it) })
    }

    /**
     * The archive's last-backup lookup reads its "backups" collection as one backup
     * (MobileArchiveItem.getLastBackup): the listing carries the newest backup's fields (id, link,
     * links, times, device) beside its page; without backups it has no id, which the caller takes
     * for "no backups yet".
     */
    private fun withLastBackup(path: String, page: JsonObject) {
        if (!path.endsWith("/backups/") || !path.startsWith(archivesPath)) return
        val last = children(path).lastOrNull() ?: return
        last.entrySet().forEach { (k, v) -> page.add(k, v.deepCopy()) }
        resources[last["link"].asString + "device/"]?.let { page.add("device", it.deepCopy()) }
    }

    private fun post(path: String, request: Received): Reply {
        if (path.trimEnd('/').endsWith("/commit")) {
            val backup = path.trimEnd('/').removeSuffix("commit")
            val unfinished = unfinished(backup)
            resources.keys.removeIf { key -> unfinished.any { key.startsWith(it) } }
            bodies.keys.removeIf { key -> unfinished.any { key.startsWith(it) } }
            resources[backup]?.apply {
                addProperty("committed", true)
                addProperty("commitTime", isoTime(java.time.Instant.now()))
            }
            return Reply.empty()
        }
        return when (val body = request.json) {
            is JsonArray -> Reply.json(JsonArray().apply { body.forEach { add(create(path, it)) } })
            is JsonObject -> Reply.json(told(create(path, body).also {
                inherit(path, body, it)
                // The session that creates an encrypted archive gave its password.
                if (path == archivesPath && encryptedArchive(it["link"].asString) != null) opened.getOrPut(request.bearer.orEmpty()) { mutableSetOf() } += it["link"].asString
            }, request), 201)
            else -> Reply.json(create(path, JsonObject()), 201)
        }
    }

    /**
     * An incremental backup (MobileArchiveItem.createBackup posts {"inherit": 1, "type": "INCREMENTAL"})
     * starts with what the archive's previous backup holds; the app then sends only what changed.
     */
    private fun inherit(path: String, request: JsonObject, created: JsonObject) {
        if (!path.endsWith("/backups/") || request["inherit"]?.asInt != 1 || request["type"]?.asString != "INCREMENTAL") return
        val own = created["link"].asString
        val previous = children(path).lastOrNull { it["link"].asString != own }?.get("link")?.asString ?: return
        val unfinished = unfinished(previous)
        resources.filterKeys { it.startsWith(previous) && it != previous && unfinished.none(it::startsWith) }.forEach { (key, resource) ->
            resources[own + key.removePrefix(previous)] = JsonParser.parseString(resource.toString().replace(previous, own)).asJsonObject
        }
        bodies.filterKeys { it.startsWith(previous) && unfinished.none(it::startsWith) }.forEach { (key, body) -> bodies[own + key.removePrefix(previous)] = body }
    }

    /**
     * What the app created below [backup] with data still to come (an attachment: a contact, a photo, a video) and
     * never marked complete (ResourceUploader does once the data is sent): no part of the backup, nor of the next.
     */
    private fun unfinished(backup: String): List<String> = resources.filter { (key, resource) ->
        key.startsWith(backup) && ATTACHMENTS.any { resource.has(it) } && resource["complete"]?.asBoolean != true
    }.keys.toList()

    private fun put(path: String, request: Received): Reply {
        val json = request.json
        if (json is JsonObject && request.header("Content-Type")?.contains("json") == true) {
            val existing = resources[path]
            val stored = if (existing == null) {
                create(path.trimEnd('/').substringBeforeLast('/') + "/", json.deepCopy().apply {
                    addProperty("id", URLDecoder.decode(path.trimEnd('/').substringAfterLast('/'), "UTF-8"))
                })
            } else {
                existing.apply { json.entrySet().forEach { (k, v) -> if (k !in setOf("id", "link", "links")) add(k, v) } }
            }
            return Reply.json(stored)
        }
        bodies[path] = request.body
        return Reply.empty()
    }

    private fun action(path: String, request: Received): Reply {
        val ids = (request.json as? JsonArray)?.mapNotNull { (it as? JsonObject)?.get("id")?.asString }
        // Without a list of ids the action is on the resource at path itself.
        val targets = ids?.map { path + URLEncoder.encode(it, "UTF-8") + "/" } ?: listOf(path)
        targets.forEach { child ->
            when (request.query["action"]) {
                "delete" -> {
                    resources.keys.removeIf { it.startsWith(child) }
                    bodies.keys.removeIf { it.startsWith(child) }
                }
                "complete" -> resources[child]?.addProperty("complete", true)
            }
        }
        return Reply.empty()
    }

    /**
     * Stores the resource under the collection at path (an existing one with the same id takes
     * the fields sent and keeps its link) and gives it its link and links.
     */
    private fun create(path: String, element: JsonElement): JsonObject {
        val body = element as? JsonObject ?: JsonObject()
        // A mobile archive is known by its name (the archive id the app gave it); the server numbers
        // the rest (the app reads a backup's id as a decimal Long).
        val key = if (path == archivesPath) "name" else "id"
        val id = body[key]?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }
            ?: serial.incrementAndGet().toString()
        val own = path + URLEncoder.encode(id, "UTF-8") + "/"
        val stored = resources[own]?.apply {
            body.entrySet().forEach { (k, v) -> if (k !in setOf("id", "link", "links")) add(k, v.deepCopy()) }
        } ?: body.deepCopy().apply {
            addProperty("id", id)
            addProperty("link", own)
            add("links", JsonArray().apply { LINK_NAMES.forEach { add(link(it, "$own$it/")) } })
        }.also { resources[own] = it }
        // A resource sent again with its data to come waits for its completion again.
        if (ATTACHMENTS.any { body.has(it) }) stored.remove("complete")
        // An archive states whether it is encrypted (MobileArchiveItem.isEncrypted): it is when created with a password.
        if (path == archivesPath) stored.add("encryption", (stored["encryption"] as? JsonObject ?: JsonObject()).apply { addProperty("encrypted", has("password")) })
        // The attachments the resource declares (a contact's vCard and photo, a medium's content
        // and thumbnail) get the link their body is put to.
        ATTACHMENTS.forEach { name ->
            (stored[name] as? JsonObject)?.add("links", JsonObject().apply { addProperty("body", "$own$name/body/") })
        }
        return stored
    }

    /** A listing with ?embed=lastBackup... gives each archive its newest backup and that backup's device. */
    private fun withEmbedded(resource: JsonObject, request: Received): JsonObject {
        if (request.query["embed"]?.startsWith("lastBackup") != true) return resource
        val own = resource["link"]?.asString ?: return resource
        val last = children(own + "backups/").lastOrNull() ?: return resource
        return resource.deepCopy().apply {
            add("lastBackup", last.deepCopy().apply {
                resources[last["link"].asString + "device/"]?.let { add("device", it) }
            })
        }
    }

    private fun link(name: String, href: String) = JsonObject().apply {
        addProperty("name", name)
        addProperty("href", href)
    }

    companion object {
        /** The link names the app follows from archives, backups, devices and resources. */
        val LINK_NAMES = listOf(
            "backups", "session", "device", "commit", "contacts", "photos", "videos", "messages",
            "calendars", "groups", "threads", "events", "assets", "children", "chunks", "body", "vcard"
        )

        /** The attachments of a resource, each with a body of its own. */
        val ATTACHMENTS = listOf("vcard", "image", "content", "thumbnail")
    }
}
