/*
 * Stand-in for the desktop computer that a LOCAL destination backs up to, which can't be had
 * here: a small HTTPS server on 127.0.0.1 with its own self-signed certificate (made at start by
 * the JDK's keytool). It serves the desktop-archive API mobile/v3 (locations, archives/{id}, their
 * backups, files' children and content, archives/{id}/password) and, for its one user, what a
 * LOCAL destination asks as it asks the cloud: the account lookup, the token log-in, groups/self
 * (storages, backup console), the AMS and the WRM storage that backups write to. Those parts are
 * the cloud stand-in's (CloudStandIn, WrmStore) answering at this server's address; the AMS's web
 * restore link names this server, whose mobile/v3 is the computer's own. It keeps every request
 * and what it is sent, and prints the QR payload that the computer shows (url, ip list, Bonjour
 * service name, user, password and the certificate's MD5 fingerprint) in the block form
 * QrCodeHelper reads.
 */
package standin.desktop

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import standin.CloudStandIn
import standin.Received
import standin.Reply
import standin.WrmStore
import standin.isoTime
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.Deflater
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class DesktopStandIn(
    val user: String = "desktop-user",
    val password: String = "desktop-password",
    val serviceName: String = "Backup Desktop Stand-in",
) {
    /** A file or folder of a backup, served at its [id]; [lastChange] is when it last changed (by default, when it is made). */
    class FileEntry(val id: String, val name: String, val type: String, val content: ByteArray = ByteArray(0), val lastChange: Instant = Instant.now())

    /** A backup made at [creationTime] (ISO 8601, e.g. "2025-03-04T18:30:00Z"), kept as a time. */
    class Backup(val id: String, val name: String, creationTime: String) {
        val creationTime: Instant = Instant.parse(creationTime)

        /** Children by the folder's id ("" is the root), as the files API pages them. */
        val files: MutableMap<String, MutableList<FileEntry>> = ConcurrentHashMap()
    }

    class Archive(val id: String, val name: String, val machineId: String, val password: String? = null) {
        val backups: MutableList<Backup> = Collections.synchronizedList(mutableListOf())

        /** Passwords posted to archives/{id}/password, in order. */
        val passwordsReceived: MutableList<String> = Collections.synchronizedList(mutableListOf())
        @Volatile var unlocked = password == null
    }

    private val keyStorePassword = "standin".toCharArray()
    private val keyStore: KeyStore = makeKeyStore()
    val certificate: X509Certificate = keyStore.getCertificate("desktop") as X509Certificate

    /** The MD5 digest of the certificate, in Base64, as the app pins it. */
    val fingerprint: String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(certificate.encoded))

    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every request received, oldest first. */
    val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())

    val archives: MutableMap<String, Archive> = Collections.synchronizedMap(LinkedHashMap())

    /** The account lookup, log-in, platform, AMS and WRM parts, as the cloud stand-in answers them here. */
    private inner class Platform : CloudStandIn() {
        override val url: String get() = this@DesktopStandIn.url
        fun answer(request: Received): Reply = handle(request)
    }

    private val platform = Platform().apply { addAccount(CloudStandIn.Account(user, password)) }

    /** The WRM storage that backups write to. */
    val wrm: WrmStore get() = platform.wrm

    /** Tokens handed out by the log-in. */
    val tokens: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Base URL, ending with "/". */
    val url: String get() = "https://127.0.0.1:${server.address.port}/"
    val port: Int get() = server.address.port

    fun start(): DesktopStandIn {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, keyStorePassword) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { serve(it) }
        server.start()
        println("Desktop stand-in at $url; QR payload (Base64 of its ISO-8859-1 text): " +
            Base64.getEncoder().encodeToString(qrPayload().toByteArray(Charsets.ISO_8859_1)))
        return this
    }

    fun stop() {
        server.stop(0)
        platform.stop()
    }

    fun addArchive(archive: Archive): Archive = archive.also { archives[it.id] = it }

    /** The QR code's JSON: where the computer is and who logs in. */
    fun qrJson(): JsonObject = JsonObject().apply {
        addProperty("url", url)
        add("ip", JsonArray().apply { add("127.0.0.1") })
        add("ipv6", JsonArray())
        addProperty("bonjour_service", serviceName)
        addProperty("username", user)
        addProperty("password", password)
        addProperty("version", "1")
        add("destination", JsonObject().apply {
            addProperty("device_type", "desktop")
            addProperty("os", System.getProperty("os.name"))
            addProperty("vendor", "stand-in")
        })
    }

    /**
     * The text of the QR code: a JSON block (raw deflate) and a fingerprint block (the MD5 bytes),
     * each a magic byte 0x1A, format << 4 | type, and the data size as a little-endian short.
     */
    fun qrPayload(): String {
        val json = qrJson().toString().toByteArray(Charsets.UTF_8)
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true).apply { setInput(json); finish() }
        val zipped = ByteArrayOutputStream().apply {
            val buffer = ByteArray(1024)
            while (!deflater.finished()) write(buffer, 0, deflater.deflate(buffer))
            deflater.end()
        }.toByteArray()
        val out = ByteArrayOutputStream()
        block(out, type = 0, format = 1, zipped)
        block(out, type = 2, format = 0, Base64.getDecoder().decode(fingerprint))
        return String(out.toByteArray(), Charsets.ISO_8859_1)
    }

    private fun block(out: ByteArrayOutputStream, type: Int, format: Int, data: ByteArray) {
        out.write(0x1A)
        out.write(format shl 4 or type)
        out.write(data.size and 0xFF)
        out.write(data.size shr 8 and 0xFF)
        out.write(data)
    }

    private fun serve(exchange: HttpExchange) {
        exchange.use {
            val request = Received(
                exchange.requestMethod,
                exchange.requestURI.rawPath,
                parseQuery(exchange.requestURI.rawQuery),
                exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") },
                exchange.requestBody.readBytes()
            )
            received += request
            val (status, body, type) = try {
                handle(request)
            } catch (e: Exception) {
                Triple(500, """{"message":"${e.javaClass.simpleName}"}""".toByteArray(), JSON)
            }
            if (body.isEmpty()) {
                exchange.sendResponseHeaders(status, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.write(body)
            }
        }
    }

    private fun json(status: Int, json: Any) = Triple(status, json.toString().toByteArray(), JSON)
    private fun notFound() = json(404, """{"message":"Not found"}""")

    private fun handle(request: Received): Triple<Int, ByteArray, String> {
        val path = request.path
        return when {
            path.startsWith("/mobile/v3/") -> desktopArchives(request, path.removePrefix("/mobile/v3/"))
            else -> platform(request)
        }
    }

    /** The cloud's answer at this address; the tokens the log-in gives are kept, the web restore is this server. */
    private fun platform(request: Received): Triple<Int, ByteArray, String> {
        val reply = platform.answer(request)
        if (reply.status == 200 && request.path == "/api/idp/v1/token") {
            tokens += JsonParser.parseString(String(reply.body)).asJsonObject["id_token"].asString
        }
        if (reply.status == 200 && request.path == "/ams/v1/links/welrolix") {
            return json(200, JsonObject().apply { addProperty("url", url) })
        }
        return Triple(reply.status, reply.body, reply.contentType)
    }

    /** The desktop-archive API's answer at [path] (below mobile/v3/), for a cloud whose web restore lists this computer. */
    fun answerArchives(request: Received, path: String): Reply =
        desktopArchives(request, path).let { (status, body, type) -> Reply(status, body, type) }

    private fun desktopArchives(request: Received, path: String): Triple<Int, ByteArray, String> {
        val segments = path.split('/')
        val limit = request.query["limit"]?.toInt()
        val offset = request.query["offset"]?.toInt() ?: 0
        return when {
            path == "locations" -> {
                val list = archives.values.toList()
                val location = JsonObject().apply { add("archives", collection("${url}mobile/v3/archives", list.map(::archiveJson), list.size)) }
                json(200, collection("${url}mobile/v3/locations", listOf(location).page(limit, offset), 1))
            }
            segments[0] == "archives" -> {
                val archive = archives[decode(segments.getOrNull(1))] ?: return notFound()
                when (segments.getOrNull(2)) {
                    null -> json(200, archiveJson(archive))
                    "password" -> {
                        val given = JsonParser.parseString(request.text).asJsonObject.get("password")?.asString
                        archive.passwordsReceived += given.orEmpty()
                        if (archive.password == null || given == archive.password) {
                            archive.unlocked = true
                            Triple(204, ByteArray(0), JSON)
                        } else {
                            passwordError(archive, 6)
                        }
                    }
                    "backups" -> {
                        if (!archive.unlocked) return passwordError(archive, 7)
                        val list = archive.backups.toList()
                        json(200, collection("${url}mobile/v3/archives/${archive.id}/backups", list.page(limit, offset).map(::backupJson), list.size))
                    }
                    else -> notFound()
                }
            }
            segments[0] == "backups" && segments.getOrNull(2) == "data" && segments.getOrNull(3) == "files" -> {
                val backupId = decode(segments[1])
                val archive = archives.values.find { a -> a.backups.any { it.id == backupId } } ?: return notFound()
                if (!archive.unlocked) return passwordError(archive, 7)
                val backup = archive.backups.first { it.id == backupId }
                val filePath = segments.drop(4).dropLast(1).joinToString("/") { decode(it) }
                when (segments.last()) {
                    "children" -> {
                        val list = backup.files[filePath].orEmpty()
                        json(200, collection("${url}mobile/v3/backups/$backupId/data/files/$filePath", list.page(limit, offset).map(::fileJson), list.size))
                    }
                    "content" -> {
                        // A file is served at the id it is listed with, whichever folder lists it.
                        val file = backup.files.values.flatten().find { it.id == filePath } ?: return notFound()
                        Triple(200, file.content, "application/octet-stream")
                    }
                    else -> notFound()
                }
            }
            else -> notFound()
        }
    }

    // The error body the desktop sends for a locked archive: code 6 for a wrong password, 7 for none.
    private fun passwordError(archive: Archive, code: Int) = json(400, JsonObject().apply {
        addProperty("code", code)
        addProperty("text", if (code == 6) "Wrong password" else "Password required")
        add("fields", JsonObject().apply {
            addProperty("resource_id", archive.id)
            addProperty("resource_type", "archive")
        })
    })

    private fun archiveJson(archive: Archive) = JsonObject().apply {
        addProperty("url", "${url}mobile/v3/archives/${archive.id}")
        addProperty("id", archive.id)
        addProperty("name", archive.name)
        addProperty("protectedByPassword", archive.password != null)
        addProperty("machineId", archive.machineId)
        addProperty("size", archive.backups.sumOf { b -> b.files.values.sumOf { l -> l.sumOf { it.content.size.toLong() } } })
        addProperty("type", "files")
        addProperty("notarized", false)
        addProperty("lastBackup", archive.backups.maxOfOrNull { it.creationTime }?.let(::isoTime) ?: "")
    }

    private fun backupJson(backup: Backup) = JsonObject().apply {
        addProperty("id", backup.id)
        addProperty("name", backup.name)
        addProperty("size", backup.files.values.sumOf { l -> l.sumOf { it.content.size.toLong() } })
        addProperty("creationTime", isoTime(backup.creationTime))
    }

    private fun fileJson(file: FileEntry) = JsonObject().apply {
        addProperty("url", "")
        addProperty("id", file.id)
        addProperty("lastChange", isoTime(file.lastChange))
        addProperty("size", file.content.size)
        addProperty("name", file.name)
        addProperty("type", file.type)
    }

    private fun collection(url: String, data: List<JsonObject>, total: Int) = JsonObject().apply {
        addProperty("url", url)
        add("data", JsonArray().apply { data.forEach { add(it) } })
        addProperty("total", total)
    }

    private fun <T> List<T>.page(limit: Int?, offset: Int): List<T> = drop(offset).let { if (limit == null) it else it.take(limit) }

    private fun makeKeyStore(): KeyStore {
        val file = File.createTempFile("desktop-standin", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "desktop", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1, O=Desktop stand-in", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", String(keyStorePassword), "-keypass", String(keyStorePassword)
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, keyStorePassword) } }
    }

    private companion object {
        const val JSON = "application/json"

        fun decode(s: String?) = URLDecoder.decode(s.orEmpty(), "UTF-8")

        fun parseQuery(query: String?): Map<String, String> =
            query.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
    }
}
