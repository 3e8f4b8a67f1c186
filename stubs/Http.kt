package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Starts a server on 127.0.0.1 at [port] (0 = any free port) that passes every request to
 * [handle]; an exception becomes a 500 with its message.
 */
internal fun serveLocal(port: Int, handle: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (error: Exception) {
                runCatching { exchange.fail(500, error.message ?: "Server error") }
            } finally {
                exchange.close()
            }
        }
        start()
    }

/** Small HTTP helpers shared by the stand-in servers. */
internal fun HttpExchange.readJson(): JsonObject? =
    runCatching { Json.parseToJsonElement(requestBody.readBytes().decodeToString()) as? JsonObject }.getOrNull()

internal fun HttpExchange.reply(status: Int, body: JsonObject) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

internal fun HttpExchange.fail(status: Int, message: String) = reply(status, buildJsonObject { put("error", message) })

/** The sync reply both servers send; the PC adds its [name]. */
internal fun AgendaMerge.Outcome.toReply(name: String? = null): JsonObject = buildJsonObject {
    put("ok", true)
    put("state", state)
    put("stateChanged", stateChanged)
    put("changed", changed)
    put("timer", timer)
    put("syncedAt", System.currentTimeMillis())
    if (name != null) put("name", name)
}
