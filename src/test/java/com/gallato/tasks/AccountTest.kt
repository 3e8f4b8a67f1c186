package com.gallato.tasks

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.gallato.tasks.data.Task
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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

    private fun open(vararg labels: String) = labels.forEach { app.onNodeWithText(it).performClick() }

    /** A second device on the same account: plain calls to the server, as another app would make. */
    private fun post(path: String, body: JsonObject, token: String? = null): JsonObject {
        val connection = URL(server.address + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return Json.parseToJsonElement(connection.inputStream.bufferedReader().readText()).jsonObject
    }

    private fun credentials(password: String = "secret-pass") =
        JsonObject(mapOf("email" to JsonPrimitive(email), "password" to JsonPrimitive(password)))

    @Test
    fun signInFromTheSignInScreenWithErrorsInTheCodesOwnWords() {
        post("/api/auth/register", credentials())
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
        open("More", "Settings")
        app.onNodeWithText("Account settings").performScrollTo().performClick()
        app.onNodeWithText(email).assertExists()
        app.onNodeWithText("Last sync", substring = true).assertExists()
        // Signed in, the screen holds no sign-in form.
        app.onNodeWithText("Create account").assertDoesNotExist()

        open("More", "Account")
        app.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(account.auto)
        app.activity.store.addTask(Task(title = "Water the plants"))
        app.onNodeWithText("Sync now").performScrollTo().performClick()
        see("Synced with $email")
        app.onNodeWithText("Sync now").performClick()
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
        app.onNodeWithContentDescription("Quick add").performClick()
        app.onNodeWithText("What needs doing?").performTextInput("Call the plumber")
        app.onNodeWithText("Add task").performClick()
        app.waitUntil(15_000) { server.stateOf(email).toString().contains("Call the plumber") }

        // The other device edits one task and deletes another, merging against what it fetched.
        val (gone, edited) = app.activity.store.state.tasks.filter { it.status != "done" }.take(2)
        val token = post("/api/auth/login", credentials())["token"]!!.jsonPrimitive.content
        val base = server.stateOf(email)!!
        val tasks = (base["tasks"] as JsonArray).filter { it.jsonObject["id"]!!.jsonPrimitive.content != gone.id }.map {
            if (it.jsonObject["id"]!!.jsonPrimitive.content != edited.id) it
            else JsonObject(it.jsonObject + ("title" to JsonPrimitive("Edited on the laptop")))
        }
        val state = JsonObject(base + ("tasks" to JsonArray(tasks)))
        post("/api/account/sync", JsonObject(mapOf("mode" to JsonPrimitive("merge"), "state" to state, "base" to base)), token)

        app.waitUntil(20_000) { app.activity.store.state.tasks.none { it.id == gone.id } }
        open("Tasks")
        app.onNodeWithText("Edited on the laptop").performScrollTo().assertExists()
        app.onNodeWithText(gone.title).assertDoesNotExist()
    }

    @Test
    fun aRevokedSessionEndsOnTheSignInScreen() {
        app.signUp(server)
        server.revokeAll(email)
        open("More", "Account")
        app.onNodeWithText("Sync now").performScrollTo().performClick()
        see("Session expired — sign in again")
        app.onNodeWithText("Sign in to continue").assertExists()
    }
}
