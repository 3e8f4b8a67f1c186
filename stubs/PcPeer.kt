package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stand-in for the PC program that data/PcSync.kt pairs and syncs with, for the tests and the
 * launcher; never part of the app. It holds its own agenda (none, or the AppState JSON read from
 * [agendaFile] and written back there whenever it changes) and timer, and serves on 127.0.0.1 at
 * [requestedPort] (0 = any free port, see [port]), guarded by the 6-digit pairing [code].
 *
 * GET /api/hello -> {name}
 * POST /api/sync {mode, state, timer, base?} -> {ok, state, stateChanged, changed, timer, syncedAt, name}
 * "pull" hands back the PC's agenda as it is (a PC with no agenda yet adopts the phone's), "merge"
 * merges both ways with AgendaMerge. Every request needs the X-Agenda-Code header.
 */
class PcPeer(
    private val requestedPort: Int = 47823,
    val code: String = "%06d".format(SecureRandom().nextInt(1_000_000)),
    private val agendaFile: File? = null,
    val name: String = "Stand-in PC",
) {
    private var server: HttpServer? = null
    private var timer: JsonElement? = null

    /** The PC's agenda (AppState JSON), null while it has none; setting it writes [agendaFile]. */
    @get:Synchronized @set:Synchronized
    var agenda: JsonObject? = agendaFile?.takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() }
        ?.let { Json.parseToJsonElement(it) as JsonObject }
        set(value) {
            field = value
            if (value != null && agendaFile != null) {
                val temporary = File(agendaFile.absoluteFile.parentFile, "${agendaFile.name}.tmp")
                temporary.writeText(value.toString())
                if (!temporary.renameTo(agendaFile)) {
                    agendaFile.writeText(value.toString()); temporary.delete()
                }
            }
        }

    val port: Int get() = server?.address?.port ?: error("The PC stand-in is not running")

    /** What the PC shows as a QR code; PcSync.configureFromPairing reads it. */
    val pairingText: String get() = "agenda://pair?host=127.0.0.1&port=$port&code=$code"

    fun start(): PcPeer {
        if (server == null) {
            server = serveLocal(requestedPort, ::handle)
            println("PC stand-in \"$name\" on 127.0.0.1:$port, pairing: $pairingText")
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("X-Agenda-Code")?.trim() != code) {
            return exchange.fail(401, "Wrong pairing code")
        }
        when (exchange.requestMethod to exchange.requestURI.path) {
            "GET" to "/api/hello" -> exchange.reply(200, buildJsonObject { put("name", name) })
            "POST" to "/api/sync" -> {
                val body = exchange.readJson() ?: return exchange.fail(400, "Bad request")
                val outcome = try {
                    AgendaMerge.sync(agenda, timer, body, pullKeepsStored = true)
                } catch (error: IllegalArgumentException) {
                    return exchange.fail(400, error.message ?: "Bad request")
                }
                if (outcome.state != agenda) agenda = outcome.state
                timer = outcome.timer
                exchange.reply(200, outcome.toReply(name))
            }
            else -> exchange.fail(404, "Not found")
        }
    }
}
