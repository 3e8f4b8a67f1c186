package com.gallato.tasks

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.gallato.tasks.data.SyncPhase
import com.gallato.tasks.data.Task
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val server = AccountServer().start()
    private val email = "ann@example.org"
    private val account get() = app.activity.accountSync

    @After fun stop() = server.stop()

    /** Waits until [text] is on screen (a banner and a snackbar may both show it). */
    private fun see(text: String, timeout: Long = 15_000) = app.waitUntil(timeout) {
        app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks each label in turn, scrolling to it first when it sits in a scrolling column. */
    private fun open(vararg labels: String) = labels.forEach {
        val node = app.onNodeWithText(it)
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    /** Robolectric's clock stands still unless moved, so it is moved on to let the app's timers run. */
    private fun waitFor(condition: () -> Boolean) = app.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        condition()
    }

    /** A second device on the same account: plain calls to the server, as another app would make. */
    private fun post(path: String, body: JsonObject, token: String? = null): JsonObject {
        val connection = URL(server.address + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return Json.parseToJsonElement(connection.inputStream.bufferedReader().readText()).jsonObject
    }

    private val credentials = JsonObject(mapOf("email" to JsonPrimitive(email), "password" to JsonPrimitive("secret-pass")))

    @Test
    fun signInFromTheSignInScreenWithErrorsInTheCodesOwnWords() {
        post("/api/auth/register", credentials)
        app.signInForm(server, email, "secret-pass", "Create account")
        see("An account with that email already exists — sign in instead.")
        app.signInForm(server, email, "wrong-pass", "Sign in")
        see("That email and password do not match an account.")
        // A server that has stopped: the connection error is shown as it comes.
        val stopped = AccountServer().start()
        app.onNodeWithText("Server address — e.g. https://sync.example").performTextReplacement(stopped.address)
        stopped.stop()
        app.onNodeWithText("Sign in").performScrollTo().performClick()
        see("Connection refused")

        app.signInForm(server, email, "secret-pass", "Sign in")
        app.waitUntil(15_000) { account.signedIn && account.lastSyncAt > 0 }
        app.onNodeWithText("Sign in to continue").assertDoesNotExist()
        // The new account adopted the phone's agenda.
        val tasks = server.stateOf(email)!!["tasks"].toString()
        app.activity.store.state.tasks.forEach { assert(tasks.contains(it.id)) }
    }

    @Test
    fun accountScreenShowsTheAccountSyncsAndSignsOut() {
        app.signUp(server)
        open("More", "Account")
        app.onNodeWithText(email).assertExists()
        app.onNodeWithText("Last sync", substring = true).assertExists()
        // Signed in, the screen holds no sign-in form.
        app.onNodeWithText("Create account").assertDoesNotExist()

        open("More", "Settings", "Account settings")
        app.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(account.auto)
        app.activity.store.addTask(Task(title = "Water the plants"))
        open("Sync now")
        see("Synced with $email")
        open("Sync now")
        see("Already up to date")

        open("Sign out")
        app.onNodeWithText("Sign out of this account?").assertExists()
        app.onAllNodesWithText("Sign out").onLast().performClick()
        see("Sign in to continue")
        assertFalse(account.signedIn)
    }

    @Test
    fun liveSyncPushesEditsAndTakesInTheOtherDevicesEditsAndDeletions() {
        app.signUp(server)
        app.onNodeWithText("Write a note for today…").performScrollTo().performTextReplacement("Call the plumber")
        waitFor { server.stateOf(email).toString().contains("Call the plumber") }

        // The other device edits one task and deletes another, merging against what it fetched.
        val (gone, edited) = app.activity.store.state.tasks.filter { it.status != "done" }.take(2)
        val token = post("/api/auth/login", credentials)["token"]!!.jsonPrimitive.content
        val base = server.stateOf(email)!!
        val tasks = (base["tasks"] as JsonArray).filter { it.jsonObject["id"]!!.jsonPrimitive.content != gone.id }.map {
            if (it.jsonObject["id"]!!.jsonPrimitive.content != edited.id) it
            else JsonObject(it.jsonObject + ("title" to JsonPrimitive("Edited on the laptop")))
        }
        val state = JsonObject(base + ("tasks" to JsonArray(tasks)))
        post("/api/account/sync", JsonObject(mapOf("mode" to JsonPrimitive("merge"), "state" to state, "base" to base)), token)

        waitFor { app.activity.store.state.tasks.none { it.id == gone.id } }
        open("Tasks")
        app.onNodeWithText("Edited on the laptop").performScrollTo().assertExists()
        app.onNodeWithText(gone.title).assertDoesNotExist()

        // Leaving the app while a live sync waits on the server cancels that sync, which is no error.
        app.leaveDuringALiveSync(server, 5_000)
        assertNotEquals(SyncPhase.ERROR, account.phase)
    }

    @Test
    fun aRevokedSessionEndsOnTheSignInScreen() {
        app.signUp(server)
        server.revokeAll(email)
        open("More", "Account", "Sync now")
        // A live sync may still be in flight and hold the gate; the clock is moved so the next one runs.
        waitFor { app.onAllNodesWithText("Session expired — sign in again").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Sign in to continue").assertExists()
    }
}
