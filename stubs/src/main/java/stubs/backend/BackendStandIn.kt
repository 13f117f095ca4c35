// Stand-in for the SDK's backend, which cannot be had here. It answers what com.garsavan calls, on
// 127.0.0.1 at the port it is given (0 picks a free one):
//   POST /smartfloors/v1/apps/{appId}/init and /fetchStrategy: need X-API-KEY; the user's group comes
//     from the settings file's holdout share and a hash of the user id; the app's ad units, mediation
//     settings and strategy come from the settings file.
//   POST /ingest/v1/events: parses the batch, keeps the events of this run, prints one line per event.
//   POST /v1/ingest/{dataset}: the remote debug log's ingest (Axiom's API shape); needs a Bearer token.
// The SDK reaches it through its own setting, the `customDomain` init parameter (http://127.0.0.1:PORT).
// Run by itself: BackendStandIn.main([port [settings.json]]).
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class BackendStandIn(port: Int = 0, settingsJson: String = defaultSettings()) {
    private val settings = Json.parseToJsonElement(settingsJson).jsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every event received on the ingest endpoint, in arrival order. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** Every remote debug log record received. */
    val debugRecords: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** Every request as received: method, path with query, headers (lower-case names, first values) and body. */
    val received: MutableList<Received> = CopyOnWriteArrayList()

    data class Received(val method: String, val uri: String, val headers: Map<String, String>, val body: String)

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): BackendStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    /** True when [userId] falls in the settings' holdout share (a stable hash, so a user keeps their group). */
    fun isHoldout(userId: String): Boolean {
        val share = settings["holdoutShare"]?.jsonPrimitive?.double ?: 0.0
        val hash = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray())
        val bucket = ((hash[0].toInt() and 0xff) shl 8 or (hash[1].toInt() and 0xff)) % 10_000
        return bucket < share * 10_000
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val text = exchange.requestBody.readBytes().decodeToString()
        received += Received(exchange.requestMethod, exchange.requestURI.toString(), exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }, text)
        if (exchange.requestMethod != "POST") return exchange.answer(405, error("POST only"))
        val body = runCatching { Json.parseToJsonElement(text) }
            .getOrElse { return exchange.answer(400, error("body is not JSON")) }
        val config = Regex("^/smartfloors/v1/apps/([^/]+)/(init|fetchStrategy)$").find(path)
        when {
            config != null -> answerConfig(exchange, config.groupValues[1], config.groupValues[2], body)
            path == "/ingest/v1/events" -> ingest(exchange, body)
            path.startsWith("/v1/ingest/") -> debugLog(exchange, body)
            else -> exchange.answer(404, error("no such endpoint"))
        }
    }

    private fun answerConfig(exchange: HttpExchange, appId: String, call: String, body: JsonElement) {
        if (exchange.requestHeaders.getFirst("X-API-KEY").isNullOrBlank()) return exchange.answer(401, error("missing X-API-KEY"))
        val app = settings["apps"]?.jsonObject?.get(appId)?.jsonObject
            ?: return exchange.answer(404, error("unknown app $appId"))
        val userId = (body as? JsonObject)?.get("userId")?.jsonPrimitive?.content
            ?: return exchange.answer(400, error("missing userId"))
        val holdout = isHoldout(userId)
        if (call == "init") {
            println("[backend] init app=$appId user=$userId -> ${if (holdout) "holdout" else "trial"}")
            exchange.answer(200, buildJsonObject {
                put("inHoldout", JsonPrimitive(holdout))
                app["init"]?.jsonObject?.forEach { (key, value) -> put(key, value) }
            })
        } else {
            val requestId = body.jsonObject["requestId"]?.jsonPrimitive?.content ?: UUID.randomUUID().toString()
            println("[backend] fetchStrategy app=$appId user=$userId requestId=$requestId")
            exchange.responseHeaders.add("X-Request-Id", requestId)
            exchange.answer(200, app["strategy"] ?: JsonObject(emptyMap()))
        }
    }

    private fun ingest(exchange: HttpExchange, body: JsonElement) {
        if (exchange.requestHeaders.getFirst("X-API-KEY").isNullOrBlank()) return exchange.answer(401, error("missing X-API-KEY"))
        val batch = runCatching { body.jsonObject.getValue("events").jsonArray.map { it.jsonObject } }
            .getOrElse { return exchange.answer(400, error("expected {\"events\": [...]}")) }
        batch.forEach { event ->
            events += event
            println("[backend] event ${event.text("type")} id=${event.text("eventId")} user=${event.text("userId")}")
        }
        exchange.answer(200, buildJsonObject { put("accepted", JsonPrimitive(batch.size)) })
    }

    private fun debugLog(exchange: HttpExchange, body: JsonElement) {
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) return exchange.answer(401, error("missing token"))
        val records = (body as? JsonArray)?.map { it.jsonObject } ?: return exchange.answer(400, error("expected an array"))
        debugRecords += records
        records.forEach { println("[backend] debug log ${it.text("level")} ${it.text("type")}: ${it.text("message")}") }
        exchange.answer(200, buildJsonObject { put("ingested", JsonPrimitive(records.size)) })
    }

    private fun JsonObject.text(key: String) = (get(key) as? JsonPrimitive)?.content

    private fun error(message: String) = buildJsonObject { put("error", JsonPrimitive(message)) }

    private fun HttpExchange.answer(status: Int, json: JsonElement) {
        val bytes = json.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    companion object {
        /** The settings file shipped beside this class: holdout share and the registered apps. */
        fun defaultSettings(): String =
            BackendStandIn::class.java.getResource("settings.json")!!.readText()

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8080
            val settings = args.getOrNull(1)?.let { File(it).readText() } ?: defaultSettings()
            val standIn = BackendStandIn(port, settings).start()
            println("[backend] listening on ${standIn.url}")
        }
    }
}
