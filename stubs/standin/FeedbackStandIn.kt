/*
 * Stand-in for the feedback server behind ReportApi (https://cloud.vendor.example/feedback/),
 * which can't be had here. It answers the report links at its root, accepts the session log-in,
 * creates each report posted to "reports/", stores the attachments put below the report's
 * "attachments" link and marks the report committed when {"committed": true} is put there. It
 * keeps each report with its attachments.
 */
package standin

import com.google.gson.JsonObject
import java.net.URLDecoder

class FeedbackStandIn : StandInServer() {

    class Report(val id: String, val entity: JsonObject) {
        val attachments: MutableMap<String, ByteArray> = java.util.concurrent.ConcurrentHashMap()
        @Volatile var committed = false
    }

    /** The reports received, by id, in order. */
    val reports: MutableMap<String, Report> = java.util.Collections.synchronizedMap(LinkedHashMap())

    /** The user names the session was logged in with. */
    val logins: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    override fun handle(request: Received): Reply {
        val path = request.path
        return when {
            path == "/" && request.method == "GET" ->
                Reply.json("""{"links":{"reports":"${url}reports/","session":"${url}session"}}""")
            path == "/session" && request.method == "PUT" -> {
                logins += request.json?.asJsonObject?.get("username")?.asString.orEmpty()
                Reply.json("{}")
            }
            path == "/reports/" && request.method == "POST" -> {
                val report = Report("${reports.size + 1}", request.json?.asJsonObject ?: JsonObject())
                reports[report.id] = report
                Reply.json(report.toJson(), 201)
            }
            path.startsWith("/reports/") && request.method == "PUT" -> attachment(request)
            else -> Reply.json("""{"message":"Not found"}""", 404)
        }
    }

    // PUT reports/{id}/attachments/{name} stores an attachment; PUT reports/{id}/attachments/ commits.
    private fun attachment(request: Received): Reply {
        val segments = request.path.removePrefix("/reports/").split('/')
        val report = reports[segments[0]]
        if (report == null || segments.getOrNull(1) != "attachments") {
            return Reply.json("""{"message":"Not found"}""", 404)
        }
        val name = segments.getOrNull(2).orEmpty()
        if (name.isEmpty()) {
            report.committed = request.json?.asJsonObject?.get("committed")?.asBoolean == true
            return Reply.json(report.toJson())
        }
        report.attachments[URLDecoder.decode(name, "UTF-8")] = request.body
        return Reply.empty()
    }

    private fun Report.toJson() = entity.deepCopy().apply {
        addProperty("id", id)
        addProperty("committed", committed)
        add("links", JsonObject().apply { addProperty("attachments", "$id/attachments/") })
    }
}
