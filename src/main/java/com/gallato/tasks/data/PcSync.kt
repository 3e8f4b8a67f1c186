/*
 * Keeps the local agenda in step with a paired PC. Pairing settings live in shared preferences.
 * Each sync POSTs the exported local state, the timer and the last accepted baseline to the PC's
 * /api/sync endpoint, then applies the merged state it returns. A sync can start by hand, from
 * autoSyncIfDue when the app comes to the foreground or a network appears, from a 1.2-second live
 * loop while in the foreground, or from a 350 ms debounced push after store or timer changes. The
 * busy and syncInFlight flags keep these triggers from overlapping, and applyingRemote stops an
 * applied remote result from scheduling its own push.
 */
package com.gallato.tasks.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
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
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Syncs the agenda with a paired PC over HTTP and exposes the sync state to the UI.
 */
class PcSync(
    private val context: Context,
    private val store: AgendaStore,
) {
    /**
     * Holds the keys host, port, code, auto and lastSyncAt across launches; forget clears every
     * key except auto.
     */
    private val prefs = context.getSharedPreferences("pc-sync", Context.MODE_PRIVATE)

    /** Last state accepted from the PC (the common ancestor for 3-way merges). */
    private val baseFile = File(context.filesDir, "pc-sync-base.json")

    /**
     * Each setting is Compose state seeded from prefs, so UI reads recompose when configure,
     * forget or a sync assigns it. A missing port key reads as 47823.
     */
    var host by mutableStateOf(prefs.getString("host", "") ?: "")
        private set
    var port by mutableStateOf(prefs.getString("port", "47823") ?: "")
        private set
    var code by mutableStateOf(prefs.getString("code", "") ?: "")
        private set
    var auto by mutableStateOf(prefs.getBoolean("auto", true))
        private set
    /**
     * phase and message form the visible status: fail sets ERROR with its text, and a successful
     * test or sync sets OK.
     */
    var phase by mutableStateOf(SyncPhase.IDLE)
        private set
    var message by mutableStateOf("")
        private set
    /**
     * Milliseconds, taken from the PC's syncedAt when present and otherwise from the phone clock;
     * 0 means no sync has succeeded since the last forget.
     */
    var lastSyncAt by mutableStateOf(prefs.getLong("lastSyncAt", 0L))
        private set
    var pcName by mutableStateOf("")
        private set
    /**
     * wifi is true for a Wi-Fi or Ethernet transport; online only means the active network reports
     * internet capability, not that the PC answers.
     */
    var wifi by mutableStateOf(false)
        private set
    var online by mutableStateOf(false)
        private set
    /**
     * busy is set only by non-quiet runs, so background syncs never show progress, while
     * syncInFlight blocks overlap for every kind of run.
     */
    var busy by mutableStateOf(false)
        private set

    /**
     * The port is not required because it falls back to 47823. linked also needs a saved baseline,
     * which exists only after a sync whose result was stored.
     */
    val configured: Boolean get() = host.isNotBlank() && code.isNotBlank()
    val linked: Boolean get() = baseFile.exists() && configured

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; Main keeps the
     * Compose state writes on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var pushJob: Job? = null

    private var syncInFlight = false
    /**
     * Set only while a remote result is being applied, so that the store listeners' calls to
     * schedulePush return early.
     */
    private var applyingRemote = false
    /**
     * Time of the last autoSyncIfDue launch, used for its 15-second throttle.
     */
    private var lastAttempt = 0L
    private var liveJob: Job? = null

    /** While the app is in the foreground, sync runs live. */
    var foreground: Boolean = false
        set(value) {
            // The field is assigned first because startLive and the live loop both read
            // foreground.
            field = value
            if (value) {
                autoSyncIfDue()
                startLive()
            } else {
                stopLive()
            }
        }

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // On a new network, a foreground app tries a catch-up sync, still subject to the
            // 15-second throttle.
            refreshWifi(); if (foreground) autoSyncIfDue()
        }
        override fun onLost(network: Network) = refreshWifi()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = refreshWifi()
    }

    init {
        try {
            // If registration throws, wifi and online change only when refreshWifi is called
            // directly.
            manager.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
        }
        refreshWifi()
        // Every agenda edit or timer change asks for a debounced push; schedulePush decides
        // whether one actually runs.
        store.addChangeListener { schedulePush() }
        store.addTimerListener { schedulePush() }
    }

    /**
     * Values are trimmed and saved right away. The baseline file is kept, so linked stays true if
     * it already existed.
     */
    fun configure(newHost: String, newPort: String, newCode: String) {
        host = newHost.trim()
        port = newPort.trim().ifBlank { "47823" }
        code = newCode.trim()
        prefs.edit().putString("host", host).putString("port", port).putString("code", code).apply()
        if (foreground) startLive()
    }

    fun configureFromPairing(raw: String): Boolean {
        val link = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return false
        // Scheme and host are compared case-insensitively.
        if (!link.scheme.equals("agenda", ignoreCase = true) ||
            !link.host.orEmpty().equals("pair", ignoreCase = true)) return false
        val pairedHost = link.getQueryParameter("host")?.trim().orEmpty()
        val pairedCode = link.getQueryParameter("code")?.trim().orEmpty()
        // A non-numeric port becomes 47823. A number such as 70000 parses but is then rejected by
        // the range check.
        val pairedPort = link.getQueryParameter("port")?.toIntOrNull() ?: 47823
        if (pairedHost.isBlank() || pairedCode.length != 6 || pairedPort !in 1..65535) return false
        configure(pairedHost, pairedPort.toString(), pairedCode)
        return true
    }

    /**
     * Turning auto on tries an immediate sync and the live loop; startLive itself does nothing
     * unless the app is in the foreground.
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

    fun refreshWifi() {
        wifi = hasWifi()
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        online = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /** Forget the pairing and reset the sync state. */
    fun forget() {
        // The live loop and the pending push are cancelled first, so neither starts a sync with
        // settings that are being cleared.
        stopLive()
        pushJob?.cancel()
        // Without the baseline, linked turns false and the next sync becomes a pull.
        baseFile.delete()
        host = ""; code = ""; port = "47823"; lastSyncAt = 0L; pcName = ""
        phase = SyncPhase.IDLE; message = "PC forgotten"
        // The preferences are cleared, then auto is written back so the auto-sync choice survives
        // forgetting.
        prefs.edit().clear().putBoolean("auto", auto).apply()
    }

    private fun hasWifi(): Boolean {
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /** Loopback and RFC1918 LAN addresses are local; every other target is Remote. */
    private fun remoteTarget(): Boolean {
        val candidate = host.trim().lowercase()
        if (candidate.isBlank()) return false
        // Host names count as remote.
        if (!candidate.matches(Regex("^[0-9.]+$"))) return true
        val parts = candidate.split('.').mapNotNull { it.toIntOrNull() }
        // Dotted numbers without exactly four numeric parts count as local. "1..2.3" drops the
        // empty part and leaves three, so it returns false.
        if (parts.size != 4) return false
        val first = parts[0]; val second = parts.getOrElse(1) { 0 }
        val lan = first == 10 || first == 127 ||
            (first == 192 && second == 168) || (first == 172 && second in 16..31)
        return !lan
    }

    /**
     * Returns null when a sync may proceed, otherwise a message for fail. LAN targets need Wi-Fi
     * or Ethernet; remote targets accept any network with internet.
     */
    private fun networkProblem(): String? {
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return "No network connection"
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            return "No network connection"
        val reachable = remoteTarget() ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        return if (reachable) null else "Connect the phone to the same Wi-Fi as the PC"
    }

    /** Starts a quiet sync at most once every 15 seconds. */
    fun autoSyncIfDue() {
        if (!auto || !configured || busy || syncInFlight) return
        val now = System.currentTimeMillis()
        // lastAttempt is stamped before the launch, so failed attempts count too. After an attempt
        // at t=0, a call at 10 s returns and one at 16 s proceeds.
        if (now - lastAttempt < 15_000) return
        lastAttempt = now
        // Quiet runs hide progress, but a failure still sets phase to ERROR through fail or
        // failNicely.
        scope.launch { syncNow(if (baseFile.exists()) "merge" else "pull", quiet = true, silent = true) }
    }

    /** Confirm the connection and pairing without mutating anything. */
    suspend fun test() {
        // Both flags are set below, so no sync starts while a test runs. Any exception, a
        // malformed JSON reply included, goes to failNicely.
        if (busy || syncInFlight) return
        if (!configured) { fail("Enter the PC address and pairing code first"); return }
        networkProblem()?.let { fail(it); return }
        busy = true; syncInFlight = true; phase = SyncPhase.TESTING
        message = "Connecting to the PC…"
        try {
            val response = withContext(Dispatchers.IO) { request("GET", "/api/hello", null) }
            val obj = Json.parseToJsonElement(response).jsonObject
            pcName = obj["name"]?.jsonPrimitive?.contentOrNull.orEmpty()
            phase = SyncPhase.OK
            message = if (pcName.isBlank()) "Connected to the PC" else "Connected to $pcName"
        } catch (e: Exception) {
            failNicely(e)
        } finally { syncInFlight = false; busy = false }
    }

    /**
     * Sends the local state to the PC and applies the merged result.
     * A blank mode means merge once linked, otherwise pull.
     */
    suspend fun syncNow(mode: String = "", quiet: Boolean = false, silent: Boolean = false) {
        // Early rejections happen before any flag is set, so they leave busy and syncInFlight
        // untouched.
        if (busy || syncInFlight) return
        if (!configured) { fail("Enter the PC address and pairing code first"); return }
        networkProblem()?.let { fail(it); return }
        val effectiveMode = mode.ifBlank { if (baseFile.exists()) "merge" else "pull" }
        syncInFlight = true
        if (!quiet) {
            busy = true; phase = SyncPhase.SYNCING
            message = if (effectiveMode == "pull") "Getting data from the PC…" else "Syncing with the PC…"
        }
        try {
            // Snapshots of the state and the timer stamp, compared after the network call to
            // detect edits made while the request was waiting.
            val localState = store.exportJson()
            val localTimerUpdatedAt = store.timer.updatedAt
            // The baseline is sent only in merge mode. An unreadable file is simply left out of
            // the body.
            val baseState = if (effectiveMode == "merge") runCatching { baseFile.readText() }.getOrNull() else null
            // The body is built by hand. localState and baseState are spliced in raw, so they must
            // already be JSON text. Build.MODEL goes through a serializer so quotes get escaped
            // and null becomes null. Shape:
            // {"mode":"merge","device":"X","state":{…},"timer":{…},"silent":true,"base":{…}}.
            val body = buildString {
                append("{\"mode\":\"").append(effectiveMode).append("\",\"device\":")
                append(Json.encodeToString(String.serializer().nullable, Build.MODEL))
                append(",\"state\":").append(localState)
                append(",\"timer\":").append(Json.encodeToString(TimerData.serializer(), store.timer.toData()))
                append(",\"silent\":").append(if (silent) "true" else "false")
                if (!baseState.isNullOrBlank()) append(",\"base\":").append(baseState)
                append('}')
            }
            val response = withContext(Dispatchers.IO) { request("POST", "/api/sync", body) }
            val root = Json.parseToJsonElement(response).jsonObject
            // A reply without ok:true becomes an IOException carrying the PC's error text, which
            // failNicely translates below.
            if (root["ok"]?.jsonPrimitive?.booleanOrNull != true)
                throw IOException(root["error"]?.jsonPrimitive?.contentOrNull ?: "The PC refused the sync")
            val mergedElement = root["state"] ?: throw IOException("The PC did not return any agenda data")
            val incoming = AgendaStorage.json.decodeFromString(
                AppState.serializer(), mergedElement.toString(),
            )
            // A missing stateChanged counts as true; only an explicit false skips replaceState.
            val stateChanged = root["stateChanged"]?.jsonPrimitive?.booleanOrNull != false
            val remoteTimerElement = root["timer"]
            // A null, JsonNull or undecodable timer leaves the local timer as it is and does not
            // fail the sync.
            val remoteTimer = remoteTimerElement?.takeIf { it !is JsonNull }?.let {
                runCatching { Json.decodeFromString(TimerData.serializer(), it.toString()) }.getOrNull()
            }
            val baselineForSave = withContext(Dispatchers.Main) {
                // If anything changed locally after the request was built, this
                // sync's result is already stale; the newer local edit owns the
                // baseline and will schedule its own follow-up push.
                val stillUnchanged = store.exportJson() == localState
                applyingRemote = true
                try {
                    if (stateChanged && stillUnchanged) store.replaceState(incoming)
                    // The timer is checked apart from the state: it applies whenever the local
                    // timer stamp has not moved, even if the agenda itself changed.
                    if (remoteTimer != null && store.timer.updatedAt == localTimerUpdatedAt) {
                        store.applySyncedTimer(remoteTimer)
                    }
                    // The baseline is re-exported after applying, so it matches what the store
                    // holds now. null means nothing is saved.
                    if (stillUnchanged) store.exportJson() else null
                } finally {
                    applyingRemote = false
                }
            }
            baselineForSave?.let {
                withContext(Dispatchers.IO) {
                    runCatching {
                        // Writes to a temp file and renames it over the baseline, falling back to
                        // a direct write if the rename fails. Errors are swallowed, so the sync is
                        // still reported as successful.
                        val temp = File(baseFile.parentFile, "${baseFile.name}.tmp")
                        temp.writeText(it)
                        if (baseFile.exists()) baseFile.delete()
                        if (!temp.renameTo(baseFile)) {
                            baseFile.writeText(it)
                            temp.delete()
                        }
                    }
                }
            }
            lastSyncAt = root["syncedAt"]?.jsonPrimitive?.longOrNull ?: System.currentTimeMillis()
            prefs.edit().putLong("lastSyncAt", lastSyncAt).apply()
            root["name"]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotBlank()) pcName = it }
            phase = SyncPhase.OK
            // Only non-pull syncs can report "Already up to date", and only when the PC sends
            // changed:false.
            val quietApply = effectiveMode != "pull" &&
                root["changed"]?.jsonPrimitive?.booleanOrNull == false
            message = if (quietApply) "Already up to date"
                else "Synced with ${pcName.ifBlank { host }}"
        } catch (e: CancellationException) {
            // A sync cancelled mid-flight (app left, a newer edit, its screen closed) is no error; a
            // shown one leaves "Syncing" behind.
            if (!quiet) { phase = SyncPhase.IDLE; message = "" }
            // This handler sits before the generic Exception catch, which would otherwise treat
            // cancellation as a failure; rethrowing lets the cancellation reach the caller's job.
            throw e
        } catch (e: Exception) {
            failNicely(e)
        } finally {
            syncInFlight = false
            // busy is cleared only by the run that set it, so a quiet run never clears a manual
            // run's spinner.
            if (!quiet) busy = false
        }
    }

    /** Keeps merging with the PC while the app is in the foreground. */
    private fun startLive() {
        // The loop re-checks its conditions every pass, so it ends within about 1.2 s when they
        // turn false, even without stopLive. It merges only once a baseline exists, so the first
        // sync has to come from a pull.
        if (!foreground || !auto || !configured) return
        // Only one live loop at a time.
        if (liveJob?.isActive == true) return
        liveJob = scope.launch {
            while (foreground && auto && configured) {
                if (!busy && !syncInFlight && baseFile.exists()) syncNow("merge", quiet = true, silent = true)
                delay(1_200)
            }
        }
    }

    private fun stopLive() { liveJob?.cancel(); liveJob = null }

    private fun schedulePush() {
        if (!auto || !configured || !linked || !foreground || applyingRemote) return
        // Cancelling drops the previous pending push and also aborts a sync it already started, so
        // a burst of edits yields one sync about 350 ms after the last edit. If a sync is in
        // flight when the delay ends, the push is dropped rather than queued.
        pushJob?.cancel()
        pushJob = scope.launch {
            delay(350) // coalesce rapid edits into one push
            if (foreground && !busy && !syncInFlight) syncNow("merge", quiet = true, silent = true)
        }
    }

    private fun request(method: String, path: String, body: String?): String {
        val (hostName, portNumber) = hostAndPort()
        val connection = URL("http://${if (':' in hostName) "[$hostName]" else hostName}:$portNumber$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 5_000   // fail fast when the PC is off
            // Allow the PC more time to process and answer a sync.
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            // The pairing code goes with every request in this header.
            connection.setRequestProperty("X-Agenda-Code", code)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // On a non-2xx reply the error stream can be null; the text is then empty and the
            // HTTP-code message is used.
            val stream = if (connection.responseCode in 200..299) connection.inputStream
                         else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (connection.responseCode !in 200..299) {
                val error = runCatching {
                    Json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                // failNicely later looks for "401" and "409" in this text.
                throw IOException(error ?: "The PC answered with HTTP ${connection.responseCode}")
            }
            return text
        } finally {
            connection.disconnect()
        }
    }

    private fun hostAndPort(): Pair<String, Int> {
        var value = host.trim()
        value = value.removePrefix("http://").removePrefix("https://").trimEnd('/')
        if ('/' in value) value = value.substringBefore('/')
        // A colon splits host from port only when there is exactly one — an
        // unbracketed IPv6 address contains several and MUST be kept whole.
        var targetPort = port
        if (value.count { it == ':' } == 1) {
            targetPort = value.substringAfter(':')
            value = value.substringBefore(':')
        }
        // Callers run request inside their try, so this message reaches the user through
        // failNicely's fallback branch.
        if (value.isBlank()) throw IllegalArgumentException("Enter the PC's address")
        return value to (targetPort.toIntOrNull() ?: 47823)
    }

    private fun fail(text: String) {
        phase = SyncPhase.ERROR
        message = text
    }

    private fun failNicely(e: Exception) {
        val raw = e.message.orEmpty()
        val lowercase = raw.lowercase()
        // The first matching branch wins. "The PC answered with HTTP 401" maps to the pairing
        // message and "HTTP 409" to the dialog message, while any text containing "timeout" beats
        // both. Unmatched errors show the raw message, or "Sync failed" when it is blank.
        val friendly = when {
            e is SocketTimeoutException || "timeout" in lowercase ->
                "The PC did not answer. Check that both devices are on the same Wi-Fi."
            e is ConnectException || e is NoRouteToHostException ||
                    "refused" in lowercase || "failed to connect" in lowercase ->
                "Can't reach the PC. Check the address, the Wi-Fi network and Windows Firewall."
            "pairing" in lowercase || "401" in lowercase ->
                "The pairing code doesn't match. Check Settings → Phone sync on the PC."
            "409" in lowercase || "dialog" in lowercase ->
                "The PC has a dialog open. Close it, then try again."
            else -> raw.ifBlank { "Sync failed" }
        }
        fail(friendly)
    }
}
