package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Stand-in for the self-hosted account sync server that data/AccountSync.kt talks to, for the
 * tests and the launcher; never part of the app. Serves on 127.0.0.1 at [requestedPort]
 * (0 = any free port, see [port]). Accounts (email + salted PBKDF2 password hash), session
 * tokens and each account's agenda and timer are kept in memory.
 *
 * POST /api/auth/register, /api/auth/login {email, password} -> {token, user: {email}}
 * POST /api/auth/logout (Bearer) revokes the token
 * POST /api/account/sync (Bearer) {mode, state, timer, base?} -> {ok, state, stateChanged, changed, timer, syncedAt}
 */
class AccountServer(private val requestedPort: Int = 0) {
    private class Account(val salt: ByteArray, val hash: ByteArray) {
        var state: JsonObject? = null
        var timer: JsonElement? = null
    }

    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: error("The account server is not running")
    val address: String get() = "http://127.0.0.1:$port"

    fun start(): AccountServer {
        if (server == null) server = serveLocal(requestedPort, ::handle)
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Ends every session of [email], as a server that forgot them would. */
    @Synchronized
    fun revokeAll(email: String) {
        tokens.values.removeAll { it == email }
    }

    /** The agenda the account holds, or null before its first sync. */
    @Synchronized
    fun stateOf(email: String): JsonObject? = accounts[email]?.state

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.fail(405, "Use POST")
        when (exchange.requestURI.path) {
            "/api/auth/register" -> signIn(exchange, create = true)
            "/api/auth/login" -> signIn(exchange, create = false)
            "/api/auth/logout" -> {
                val token = bearer(exchange) ?: return exchange.fail(401, "Not signed in")
                tokens.remove(token)
                exchange.reply(200, buildJsonObject { put("ok", true) })
            }
            "/api/account/sync" -> sync(exchange)
            else -> exchange.fail(404, "Not found")
        }
    }

    private fun signIn(exchange: HttpExchange, create: Boolean) {
        val body = exchange.readJson() ?: return exchange.fail(400, "Bad request")
        val email = (body["email"] as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase().orEmpty()
        val password = (body["password"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        if (email.isBlank() || password.isEmpty()) return exchange.fail(400, "Enter an email and a password")
        if (create) {
            if (email in accounts) return exchange.fail(409, "An account with that email already exists")
            val salt = ByteArray(16).also(random::nextBytes)
            accounts[email] = Account(salt, hash(password, salt))
        } else {
            val account = accounts[email]
            if (account == null || !MessageDigest.isEqual(account.hash, hash(password, account.salt))) {
                return exchange.fail(401, "Wrong email or password")
            }
        }
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = email
        exchange.reply(200, buildJsonObject {
            put("token", token)
            putJsonObject("user") { put("email", email) }
        })
    }

    private fun sync(exchange: HttpExchange) {
        val account = bearer(exchange)?.let(tokens::get)?.let(accounts::get)
            ?: return exchange.fail(401, "Session expired")
        val body = exchange.readJson() ?: return exchange.fail(400, "Bad request")
        val outcome = try {
            AgendaMerge.sync(account.state, account.timer, body, pullKeepsStored = false)
        } catch (error: IllegalArgumentException) {
            return exchange.fail(400, error.message ?: "Bad request")
        }
        account.state = outcome.state
        account.timer = outcome.timer
        exchange.reply(200, outcome.toReply())
    }

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.ifBlank { null }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 100_000, 256)).encoded
}
