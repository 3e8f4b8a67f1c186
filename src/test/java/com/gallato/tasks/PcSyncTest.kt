/*
 * Tests pairing and syncing the phone with a PC played in-process by PcPeer (port 0, read back
 * through peer.port, code "123456", name "Desk"), plus an AccountServer for sign-up. openPcSync
 * signs up, sets the active network's transport and opens the PC sync screen; the pairing details
 * are then typed into the fields or fed in as a scanned QR text. The PC's side is the peer's
 * agenda JSON, read and replaced directly, while the phone's side is the activity's store. Waits
 * poll with waitUntil and push the paused main looper forward, so that delayed syncs get a chance
 * to run.
 */
package com.gallato.tasks

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import com.gallato.tasks.data.AgendaStorage
import com.gallato.tasks.data.AppState
import com.gallato.tasks.data.SyncPhase
import com.gallato.tasks.data.Task
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AccountServer
import stubs.PcPeer

@RunWith(RobolectricTestRunner::class)
class PcSyncTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val server = AccountServer().start()
    /**
     * A new instance per test, like the server; stop() shuts the peer down first.
     */
    private val peer = PcPeer(0, "123456", name = "Desk").start()
    /**
     * The activity's PC sync controller, read for configured, linked, port and phase.
     */
    private val pc get() = app.activity.pcSync

    @After fun stop() { peer.stop(); server.stop() }

    /** Job 1: the fields keep six / five digits (typed pairing connects in job 2); a scanned pairing code links, other text says so. */
    @Test
    fun pairsByTypingOrByScanningTheQrCode() {
        openPcSync()
        // The fields keep only digits, up to the limit: "4782 31" keeps its first five digits,
        // 47823, and "12-34-567" keeps its first six, 123456.
        typePairing(port = "4782 31", code = "12-34-567")
        app.onNodeWithText("47823").assertExists()
        app.onNodeWithText("123456").assertExists()

        // Camera permission is granted before scanning.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Text that is not a pairing code gives a message and leaves nothing configured.
        scan("https://example.org")
        waitForText("That QR code is not an Emit pairing code")
        assertFalse(pc.configured)

        scan(peer.pairingText)
        app.waitUntil(15_000) { pc.linked }
        // The port taken from the scanned text is kept as a string.
        assertEquals("${peer.port}", pc.port)
        waitForText("Synced with Desk")
    }

    /** Job 2. */
    @Test
    fun testConnectionNamesThePcOrSaysWhatIsWrong() {
        openPcSync()
        // Everything is right except the code, which triggers the mismatch message.
        typePairing(code = "654321")
        app.onNodeWithText("Test connection").performScrollTo().performClick()
        waitForText("The pairing code doesn't match. Check Settings → Phone sync on the PC.")

        // The default arguments restore the peer's real code.
        typePairing()
        app.onNodeWithText("Test connection").performScrollTo().performClick()
        waitForText("Connected to Desk")

        // With the peer stopped, the same test reports that the PC can't be reached.
        peer.stop()
        app.onNodeWithText("Test connection").performScrollTo().performClick()
        waitForText("Can't reach the PC. Check the address, the Wi-Fi network and Windows Firewall.")
    }

    /** Job 3: first link pulls, Sync now merges both ways, then live edits reach the other side. */
    @Test
    fun firstLinkPullsThePcsAgendaAndEditsThenFlowBothWays() {
        // The PC already has one task before the first link.
        peer.agenda = agendaOf(Task(id = "pc-1", title = "Task from the PC"))
        openPcSync()
        typePairing()
        syncNow()
        app.waitUntil(15_000) { pc.linked }
        // After the first link the phone holds exactly the PC's single task.
        assertEquals(listOf("Task from the PC"), phoneTitles())

        app.activity.store.addTask(Task(id = "ph-1", title = "Added on the phone"))
        editPc { it + task(Task(id = "pc-2", title = "Added on the PC")) }
        syncNow()
        // Each poll moves the main looper on by 400 ms so scheduled work runs; it waits up to 30 s
        // for both new tasks to reach the other side.
        app.waitUntil(30_000) { advance(400); "Added on the PC" in phoneTitles() && "Added on the phone" in pcTitles() }

        // There is no Sync now here: the rename must reach the PC by itself.
        app.activity.store.updateTask("ph-1") { title = "Renamed on the phone" }
        app.waitUntil(15_000) { advance(400); "Renamed on the phone" in pcTitles() }
        // Renames pc-2 on the PC by replacing the title field of that task's JSON object.
        editPc { tasks -> tasks.map { if (id(it) == "pc-2") JsonObject(it.jsonObject + ("title" to JsonPrimitive("Renamed on the PC"))) else it } }
        app.waitUntil(15_000) { advance(1_300); "Renamed on the PC" in phoneTitles() }

        // Leaving the app while a live sync waits on the PC cancels that sync, which is no error.
        app.leaveDuringALiveSync(peer, 1_300)
        assertNotEquals(SyncPhase.ERROR, pc.phase)
    }

    /** Job 3: "merge this phone into the PC" keeps the phone's items on the PC (and the PC's). */
    @Test
    fun mergingThisPhoneIntoThePcKeepsThePhonesItems() {
        peer.agenda = agendaOf(Task(id = "pc-1", title = "Task from the PC"))
        openPcSync()
        // Taken after sign-up and before pairing: whatever the phone held must end up on the PC.
        val phone = phoneTitles()
        typePairing()
        app.onNodeWithText("Merge this phone into the PC instead").performScrollTo().performClick()
        // Confirms the merge.
        app.onNodeWithText("Merge into PC").performClick()
        app.waitUntil(15_000) { pc.linked }
        assertTrue(pcTitles().containsAll(phone + "Task from the PC"))
        // Afterwards both sides hold the same set of titles.
        assertEquals(pcTitles().toSet(), phoneTitles().toSet())
    }

    /** Job 4: off Wi-Fi a PC on the local network (127.0.0.1 counts as local) is refused before any request. */
    @Test
    fun offWifiALocalPcIsRefusedWithoutARequest() {
        // A cellular network with internet, so the screen shows Online.
        openPcSync(wifi = false)
        app.onNodeWithText("Online").assertExists()
        typePairing()
        syncNow()
        // The PC's address is local and the phone is not on Wi-Fi, so the sync is refused.
        waitForText("Connect the phone to the same Wi-Fi as the PC")
        // No transports and no internet capability at all.
        network(null)
        syncNow()
        waitForText("No network connection")
        // The peer's agenda was never set in this test, and it stays null because no request
        // arrived.
        assertNull(peer.agenda)
        assertFalse(pc.linked)
    }

    /** The pairing text's rules: agenda://pair (any case) with a host, a six-digit code and a port in range. */
    @Test
    fun onlyAWellFormedPairingTextPairs() {
        openPcSync()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // In order: a five-digit code, no host, port 70000 (above 65535), and the path "link"
        // instead of "pair".
        for (text in listOf(
            "agenda://pair?host=127.0.0.1&port=${peer.port}&code=12345",
            "agenda://pair?port=${peer.port}&code=123456",
            "agenda://pair?host=127.0.0.1&port=70000&code=123456",
            "agenda://link?host=127.0.0.1&port=${peer.port}&code=123456",
        )) {
            scan(text)
            // The failing text is the assert message, so a failure names the case.
            assertFalse(text, pc.configured)
        }
        // An upper-case scheme and path still pair.
        scan("AGENDA://Pair?host=127.0.0.1&port=${peer.port}&code=123456")
        app.waitUntil(15_000) { pc.linked }
    }

    /** Job 5: with auto sync off an edit stays on the phone; Forget PC clears the pairing and the base. */
    @Test
    fun autoSyncSwitchAndForgettingThePc() {
        openPcSync()
        typePairing()
        syncNow()
        app.waitUntil(15_000) { pc.linked }

        // The "Synced" snackbar lies over the lower part of the screen: pressed through the click action.
        app.onNode(isToggleable()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The auto-sync switch is now off.
        app.onNode(isToggleable()).assertIsOff()
        app.activity.store.addTask(Task(title = "Stays on the phone"))
        // Runs 3 s of main-looper work, so any push that had been scheduled would have started.
        advance(3_000)
        Thread.sleep(1_000) // time for a push, had one gone out, to reach the PC
        assertFalse("Stays on the phone" in pcTitles())

        // Pressed through its click action, like the switch, rather than by a touch.
        app.onNodeWithText("Forget this PC").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        app.onNodeWithText("Forget").performClick()
        // Forgetting clears the pairing: nothing is configured, the base file is gone, and the
        // stored code is empty.
        assertFalse(pc.configured)
        assertFalse(File(app.activity.filesDir, "pc-sync-base.json").exists())
        assertEquals("", app.activity.getSharedPreferences("pc-sync", 0).getString("code", ""))
        app.onNodeWithText(peer.code).assertDoesNotExist()
        // The screen offers the merge choice again, as it does before pairing.
        app.onNodeWithText("Merge this phone into the PC instead").assertExists()
    }

    private fun openPcSync(wifi: Boolean = true) {
        // Sign-up comes first; then the network is set before the screen opens.
        app.signUp(server)
        network(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        app.openFromMore("PC sync")
    }

    /** The active network: [transport] with internet, or no internet at all when null. */
    private fun network(transport: Int?) {
        val manager = app.activity.getSystemService(ConnectivityManager::class.java)!!
        // A fresh capability set with no transports; one transport plus the internet capability
        // are added only when transport isn't null.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (transport != null) {
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        // Applied to whichever network is currently active.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * The defaults are the peer's real address, port and code.
     */
    private fun typePairing(host: String = "127.0.0.1", port: String = "${peer.port}", code: String = peer.code) {
        // Each field is found by its label text and replaced, not appended to.
        app.onNodeWithText("PC address — e.g. 192.168.1.20").performScrollTo().performTextReplacement(host)
        app.onNodeWithText("Port").performScrollTo().performTextReplacement(port)
        app.onNodeWithText("Pairing code").performScrollTo().performTextReplacement(code)
    }

    private fun syncNow() = app.onNodeWithText("Sync now").performScrollTo().performClick()

    /** Presses Scan QR code and answers the scanner's activity with [text], as zxing does. */
    private fun scan(text: String) {
        // Pressed through its click action: the last message's snackbar may lie over it.
        app.onNodeWithText("Scan QR code").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        val activity = shadowOf(app.activity)
        var started = activity.nextStartedActivityForResult
        // Activities started for a result are taken in order, skipping any until the scanner's
        // CaptureActivity intent comes up.
        while (started.intent.component?.className != CaptureActivity::class.java.name) {
            started = activity.nextStartedActivityForResult
        }
        // Replies with RESULT_OK and the text under zxing's Intents.Scan.RESULT extra.
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        app.waitForIdle()
    }

    /**
     * Polls for up to 15 s for any node with exactly this text.
     */
    private fun waitForText(text: String) =
        app.waitUntil(15_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Runs the main looper's tasks that fall due within the given number of milliseconds.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Encoded with the app's own JSON setup, so the peer's tasks have the same shape as the
     * phone's.
     */
    private fun task(task: Task) = AgendaStorage.json.encodeToJsonElement(Task.serializer(), task)

    /**
     * Builds a full agenda export holding only these tasks, then parses it back into an object the
     * peer can serve.
     */
    private fun agendaOf(vararg tasks: Task) =
        Json.parseToJsonElement(AgendaStorage.exportJson(AppState(tasks = tasks.toMutableList()))).jsonObject

    /**
     * The task's id string, or null when it has none.
     */
    private fun id(task: JsonElement) = task.jsonObject["id"]?.jsonPrimitive?.content

    private fun editPc(change: (List<JsonElement>) -> List<JsonElement>) {
        val agenda = peer.agenda!!
        // Swaps in a copy of the agenda whose tasks array is rebuilt by change; it throws if there
        // is no agenda or tasks array.
        peer.agenda = JsonObject(agenda + ("tasks" to JsonArray(change(agenda["tasks"]!!.jsonArray))))
    }

    /**
     * Empty when the peer has no agenda yet.
     */
    private fun pcTitles() =
        peer.agenda?.get("tasks")?.jsonArray.orEmpty().map { it.jsonObject["title"]!!.jsonPrimitive.content }

    private fun phoneTitles() = app.activity.store.state.tasks.map { it.title }
}
