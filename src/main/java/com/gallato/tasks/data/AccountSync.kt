/*
 * Keeps the local agenda store in step with a remote sync server over HTTP and JSON. Sign-in posts
 * credentials and stores the returned bearer token in shared preferences. Each sync posts the
 * exported state, the timer and the last stored merge base. The server's merged result is
 * installed only if the store did not change while the request was out. A live loop repeats merges
 * while the app is in the foreground with auto sync on, and store listeners schedule debounced
 * pushes. All coroutines run on the main dispatcher, and the busy and syncInFlight flags keep two
 * syncs from overlapping; network and file work moves to Dispatchers.IO.
 */
package com.gallato.tasks.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Account synchronisation against a self-hosted sync server.
 *
 * Model:
 *  - A full sync sends ALL data (state + timer + metadata). The server answers with
 *    the merged state, which is installed locally when nothing changed meanwhile.
 *  - While the app is in the foreground a live sync runs every LIVE_MS; every local
 *    edit is pushed (debounced) after PUSH_DEBOUNCE ms.
 *  - Merging uses a common ancestor ("base") of the two sides: the server's last
 *    returned merge. Kept locally so it survives restarts and missed cycles.
 *
 * Credentials are a Bearer token persisted in app-private storage. A server URL
 * ending in /api is trimmed to its base.
 */
class AccountSync(
    private val context: Context,
    private val store: AgendaStore,
) {
    /**
     * Holds the server, email, token, auto flag and lastSyncAt between launches; the merge base
     * lives in a separate file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("account-sync", Context.MODE_PRIVATE)
    /**
     * Last merged state returned by the server and written after a sync; it is deleted on sign-in,
     * sign-out and an expired session, and its presence decides linked.
     */
    private val baseFile = File(context.filesDir, "account-base.json")
    /**
     * SupervisorJob keeps one failed launch from cancelling the live loop or the push job, and
     * Main keeps every flag and state field on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Compose state so the UI recomposes on change; the starting values come from prefs, and
     * writes go through this class only.
     */
    var server: String by mutableStateOf(prefs.getString("server", "") ?: "")
        private set
    var email: String by mutableStateOf(prefs.getString("email", "") ?: "")
        private set
    var token: String by mutableStateOf(prefs.getString("token", "") ?: "")
        private set
    var auto: Boolean by mutableStateOf(prefs.getBoolean("auto", true))
        private set
    var phase: SyncPhase by mutableStateOf(SyncPhase.IDLE)
        private set
    var message by mutableStateOf("")
        private set
    var lastSyncAt by mutableStateOf(prefs.getLong("lastSyncAt", 0L))
        private set
    /**
     * Set only by sign-in and by non-quiet syncs, so it gates user-started work; quiet background
     * syncs leave it untouched.
     */
    var busy by mutableStateOf(false)
        private set
    var restoring by mutableStateOf(false)
        private set

    /**
     * Set by every sync, quiet or not, before its first suspension, so a second launch on the main
     * dispatcher sees it and returns.
     */
    private var syncInFlight = false
    /**
     * True while server data is being installed, so the store listeners fired by that install do
     * not schedule a push of the same data.
     */
    private var applyingRemote = false
    private var liveJob: Job? = null
    private var pushJob: Job? = null
    private var pendingPush = false
    /**
     * Time of the last autoSyncIfDue launch, used for its 10-second throttle.
     */
    private var lastAttempt = 0L

    // App lifecycle drives the live loop: merging runs while the app is visible,
    // never in the background. Setting this (un)pauses it and catches up at once.
    var foreground = false
        set(value) {
            // Stored first because startLive and its loop read foreground.
            field = value
            if (value) {
                autoSyncIfDue()
                startLive()
            } else {
                stopLive()
            }
        }

    /**
     * Both content edits and timer edits lead to the same debounced push.
     */
    init {
        // Debounced change push. The echo guards stop changes that arrived from the
        // server from being pushed straight back.
        store.addChangeListener { schedulePush() }
        store.addTimerListener { schedulePush() }
    }

    /**
     * Only checks that a token is present; it is not checked against the server here.
     */
    val signedIn: Boolean get() = token.isNotBlank()
    val defaultServer: String get() = DEFAULT_SERVER
    /**
     * A linked account has a token and a base from at least one completed sync.
     */
    val linked: Boolean get() = signedIn && baseFile.exists()

    /**
     * Enabling runs a catch-up sync at once; startLive still declines unless the app is in the
     * foreground and signed in.
     */
    fun setAutoSync(value: Boolean) {
        auto = value
        prefs.edit().putBoolean("auto", value).apply()
        if (value) {
            autoSyncIfDue()
            startLive()
        } else {
            stopLive()
        }
    }

    /**
     * Fire-and-forget entry for UI callers; results show up only through phase and message.
     */
    fun beginSignIn(serverInput: String, emailInput: String, password: String, create: Boolean) {
        scope.launch { signIn(serverInput, emailInput, password, create) }
    }

    suspend fun signIn(serverInput: String, emailInput: String, password: String, create: Boolean) {
        if (busy || syncInFlight) return
        val cleanServer = normalizeServer(serverInput)
        val cleanEmail = emailInput.trim().lowercase()
        if (cleanServer.isBlank()) return fail("Enter the server address")
        if (cleanEmail.isBlank()) return fail("Enter your email address")
        // A 6-character password is refused here, before any request is sent.
        if (password.length < 7) return fail("Use a password of at least 7 characters")
        busy = true
        syncInFlight = true
        phase = SyncPhase.TESTING
        message = if (create) "Creating account…" else "Signing in…"
        try {
            // Set before the request, so a failed attempt still shows the new server; prefs are
            // written only after a token arrives.
            this.server = cleanServer
            val body = buildJsonObject {
                put("email", cleanEmail)
                put("password", password)
            }.toString()
            val path = if (create) "/api/auth/register" else "/api/auth/login"
            val response = withContext(Dispatchers.IO) {
                request("POST", cleanServer, path, body, null)
            }
            val payload = Json.parseToJsonElement(response).jsonObject
            val newToken = payload["token"]?.jsonPrimitive?.contentOrNull.orEmpty()
            if (newToken.isBlank()) throw IOException("The server did not return a session")
            // Prefers the email in the server's user object and falls back to the cleaned input
            // when it is missing or blank.
            val signedInEmail =
                ((payload["user"] as? JsonObject)?.get("email") as? JsonPrimitive)?.contentOrNull
                    ?.ifBlank { null } ?: cleanEmail
            // Marks the first pull after sign-in; it is cleared in finally whatever the pull's
            // outcome.
            restoring = true
            token = newToken
            this.email = signedInEmail
            prefs.edit()
                .putString("server", this.server)
                .putString("email", this.email)
                .putString("token", token)
                .apply()
            // A fresh account session must not reuse a base from another account.
            baseFile.delete()
            // Zero marks the new session as never synced.
            lastSyncAt = 0L
            phase = SyncPhase.OK
            message = if (create) "Account created" else "Signed in as ${this.email}"
            // Lower the busy gate so the first pull can run; live sync starts afterwards.
            busy = false
            syncInFlight = false
            // Quiet pull, so it neither sets busy nor shows "Syncing"; syncNow reports its own
            // errors through phase and message.
            syncNow("pull", quiet = true)
        } catch (error: Exception) {
            // Reached when the sign-in request or its parsing fails; a 409 answer, for example,
            // becomes the "already exists" text.
            failNicely(error)
        } finally {
            // Runs after the first pull as well, and then tries to start the live loop.
            syncInFlight = false
            busy = false
            restoring = false
            startLive()
        }
    }

    /**
     * Local state is cleared before the network call, so sign-out takes effect even offline. The
     * logout request uses the captured old token and server, and runCatching ignores its failure.
     * Server and email stay in prefs for the next sign-in.
     */
    suspend fun signOut() {
        val oldToken = token
        val oldServer = server
        stopLive()
        token = ""
        baseFile.delete()
        lastSyncAt = 0L
        phase = SyncPhase.IDLE
        message = "Signed out"
        prefs.edit().remove("token").putLong("lastSyncAt", 0L).apply()
        if (oldToken.isNotBlank() && oldServer.isNotBlank()) {
            withContext(Dispatchers.IO) {
                runCatching { request("POST", oldServer, "/api/auth/logout", null, oldToken) }
            }
        }
    }

    /**
     * Throttled to one launch per 10 seconds. With an attempt at t=0, a call at 9_999 ms returns
     * early and one at 10_000 ms launches a silent merge.
     */
    fun autoSyncIfDue() {
        if (!auto || !signedIn || busy || syncInFlight) return
        val now = System.currentTimeMillis()
        if (now - lastAttempt < 10_000) return
        lastAttempt = now
        scope.launch { syncNow("merge", quiet = true, silent = true) }
    }

    /**
     * Quiet leaves busy and phase alone at the start. Silent is only passed on to the server as a
     * body field. A blank mode becomes "merge".
     */
    suspend fun syncNow(mode: String = "", quiet: Boolean = false, silent: Boolean = false) {
        if (!signedIn) return fail("Sign in first")
        if (busy || syncInFlight) return
        val chosenMode = mode.ifBlank { "merge" }
        syncInFlight = true
        if (!quiet) {
            busy = true
            phase = SyncPhase.SYNCING
            message = "Syncing with the server…"
        }
        try {
            // Snapshots taken before the request let the reply be compared with any local edits
            // made while it was in flight.
            val outgoingJson = store.exportJson()
            val timerSentAt = store.timer.updatedAt
            // A missing or blank base file leaves the base field out of the body.
            val base = runCatching { baseFile.readText() }.getOrNull()?.takeIf { it.isNotBlank() }
            // The state is already JSON text, so the body is assembled as a string; the device
            // model is encoded as a JSON string, or null.
            val body = buildString {
                append("{\"mode\":\"").append(chosenMode)
                append("\",\"device\":").append(Json.encodeToString(String.serializer().nullable, Build.MODEL))
                append(",\"state\":").append(outgoingJson)
                append(",\"timer\":").append(Json.encodeToString(TimerData.serializer(), store.timer.toData()))
                append(",\"silent\":").append(if (silent) "true" else "false")
                if (base != null) append(",\"base\":").append(base)
                append('}')
            }
            val response = withContext(Dispatchers.IO) {
                request("POST", server, "/api/account/sync", body, token)
            }
            val payload = Json.parseToJsonElement(response).jsonObject
            if (payload["ok"]?.jsonPrimitive?.booleanOrNull != true) {
                throw IOException(payload["error"]?.jsonPrimitive?.contentOrNull ?: "The server refused the sync")
            }
            val mergedState = payload["state"] ?: throw IOException("The server did not return any agenda data")
            val mergedJson = mergedState.toString()
            val freshState = AgendaStorage.json.decodeFromString(AppState.serializer(), mergedJson)
            // A missing stateChanged counts as true; only an explicit false skips installing the
            // state.
            val stateChanged = payload["stateChanged"]?.jsonPrimitive?.booleanOrNull != false
            // An absent, null or undecodable timer leaves the local timer untouched.
            val remoteTimer = payload["timer"]?.takeIf { it !is JsonNull }?.let { node ->
                runCatching { Json.decodeFromString(TimerData.serializer(), node.toString()) }.getOrNull()
            }
            val newBase = withContext(Dispatchers.Main) {
                // A local edit during the request makes this false. The merge is then neither
                // installed nor kept as base, and the next sync sends the edit with the old base.
                val unchanged = store.exportJson() == outgoingJson
                applyingRemote = true
                try {
                    if (stateChanged && unchanged) store.replaceState(freshState)
                    // Timer is last-writer-wins: a local timer edit made during the
                    // request is newer than the fetched one and must not be clobbered.
                    if (remoteTimer != null && store.timer.updatedAt == timerSentAt) {
                        store.applySyncedTimer(remoteTimer)
                    }
                    // Persist the merged base only when it still matches the store.
                    if (unchanged) store.exportJson() else null
                } finally {
                    applyingRemote = false
                }
            }
            newBase?.let { written -> withContext(Dispatchers.IO) { writeBase(written) } }
            // Prefers the server's syncedAt and falls back to the device clock.
            lastSyncAt = payload["syncedAt"]?.jsonPrimitive?.longOrNull ?: System.currentTimeMillis()
            prefs.edit().putLong("lastSyncAt", lastSyncAt).apply()
            phase = SyncPhase.OK
            val changed = payload["changed"]?.jsonPrimitive?.booleanOrNull != false
            // A pull always reports "Synced"; other modes report "Already up to date" only on an
            // explicit changed=false.
            message = if (!changed && chosenMode != "pull") {
                "Already up to date"
            } else {
                "Synced with ${email.ifBlank { "the server" }}"
            }
        } catch (error: CancellationException) {
            // A sync cancelled mid-flight (app left, sign-out, a newer edit, its screen closed) is no
            // error; a shown one leaves "Syncing" behind.
            if (!quiet) { phase = SyncPhase.IDLE; message = "" }
            // Rethrown so the cancelled coroutine ends as cancelled instead of finishing as a
            // success.
            throw error
        } catch (error: Exception) {
            // Raised by request for a 401 on a call that carried a token.
            if (error is AccountAuthException) {
                // The server no longer accepts the session; forget it.
                token = ""
                baseFile.delete()
                prefs.edit().remove("token").apply()
                phase = SyncPhase.ERROR
                message = "Session expired — sign in again"
            } else {
                failNicely(error)
            }
        } finally {
            syncInFlight = false
            // Only a non-quiet call set busy, so only that call clears it.
            if (!quiet) busy = false
        }
    }

    /**
     * Writes a temp file and renames it over the base. If the rename fails, the text is written
     * directly. runCatching swallows any failure, which can leave the old base or none.
     */
    private fun writeBase(text: String) {
        runCatching {
            val temporary = File(baseFile.parentFile, "${baseFile.name}.tmp")
            temporary.writeText(text)
            if (baseFile.exists()) baseFile.delete()
            if (!temporary.renameTo(baseFile)) {
                baseFile.writeText(text); temporary.delete()
            }
        }
    }

    /**
     * Starts at most one loop. The conditions are checked again each cycle, and stopLive cancels
     * the loop outright.
     */
    private fun startLive() {
        if (!foreground || !auto || !signedIn) return
        if (liveJob?.isActive == true) return
        liveJob = scope.launch {
            while (foreground && auto && signedIn) {
                if (!busy && !syncInFlight) {
                    // Skip while another sync is running; the next cycle catches up.
                    syncNow("merge", quiet = true, silent = true)
                }
                // The delay follows the sync, so cycles are spaced by the sync time plus 5
                // seconds.
                delay(LIVE_MS)
            }
        }
    }

    private fun stopLive() {
        liveJob?.cancel()
        liveJob = null
    }

    /**
     * Each call cancels the previous job and restarts the 700 ms debounce. Edits at 0, 300 and 600
     * ms therefore lead to one sync at about 1300 ms. An edit arriving during that sync cancels it
     * as well.
     */
    private fun schedulePush() {
        if (!auto || !signedIn || !foreground || applyingRemote) return
        pendingPush = true
        pushJob?.cancel()
        pushJob = scope.launch {
            delay(PUSH_DEBOUNCE)
            // Drain instead of dropping: if a sync is currently in flight, treat the
            // push as still pending and re-check shortly instead of waiting for the
            // next live cycle (up to LIVE_MS away).
            while (pendingPush && foreground && signedIn) {
                if (!busy && !syncInFlight) {
                    // Cleared before the sync, so an edit during it schedules a new push rather
                    // than being lost.
                    pendingPush = false
                    syncNow("merge", quiet = true, silent = true)
                } else {
                    delay(600)
                }
            }
        }
    }

    /**
     * One blocking call per invocation, run on the IO dispatcher by callers. Non-2xx answers throw
     * with the server's JSON error text, or with the HTTP status when there is none.
     */
    private fun request(method: String, base: String, path: String, json: String?, auth: String?): String {
        val connection = (URL(normalizeServer(base) + path).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method
            connection.connectTimeout = 6000
            connection.readTimeout = 20000
            connection.setRequestProperty("Accept", "application/json")
            if (!auth.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $auth")
            }
            if (json != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream can be null, so a missing body reads as empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val serverMessage = runCatching {
                    (Json.parseToJsonElement(text).jsonObject["error"] as? JsonPrimitive)?.contentOrNull
                }.getOrNull()
                val detail = serverMessage ?: "The server answered with HTTP $status"
                // 401 during an authenticated call means the server no longer knows the
                // session; signal that so the caller can drop it safely.
                if (status == 401 && !auth.isNullOrBlank()) throw AccountAuthException(detail)
                throw IOException(detail)
            }
            return text
        } finally {
            connection.disconnect()
        }
    }

    private fun normalizeServer(raw: String): String {
        var value = raw.trim().trimEnd('/')
        if (value.isBlank()) return ""
        if (!value.startsWith("http://", ignoreCase = true) && !value.startsWith("https://", ignoreCase = true)) {
            value = "https://$value"
        }
        // Accept a URL ending in /api; the request paths already start with /api.
        if (value.endsWith("/api")) value = value.dropLast(4)
        return value
    }

    private fun fail(text: String) {
        phase = SyncPhase.ERROR
        message = text
    }

    /**
     * Checks run in order and the first match wins. "The server answered with HTTP 401" contains
     * "401" and becomes the email and password text, while a message naming a password matches the
     * same branch.
     */
    private fun failNicely(error: Exception) {
        val raw = error.message.orEmpty()
        val lower = raw.lowercase()
        val friendly = when {
            error is SocketTimeoutException || "timeout" in lower -> "The server did not answer in time."
            error is AccountAuthException || "session expired" in lower -> "Session expired — sign in again"
            "409" in lower || "already exists" in lower -> "An account with that email already exists — sign in instead."
            "401" in lower || "password" in lower -> "That email and password do not match an account."
            raw.isBlank() -> "Sync failed"
            else -> raw
        }
        fail(friendly)
    }

    /**
     * LIVE_MS spaces live merges and PUSH_DEBOUNCE is the quiet time before a push.
     */
    companion object {
        const val DEFAULT_SERVER = "https://sync.example"
        private const val LIVE_MS = 5_000L
        private const val PUSH_DEBOUNCE = 700L
    }
}
