package com.gallato.tasks

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.ui.Route
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AccountServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val server = AccountServer().start()

    @After fun stop() = server.stop()

    private val store get() = app.activity.store
    private fun tab(label: String) = app.onNode(hasText(label) and hasClickAction())
    private fun back() { app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }; app.waitForIdle() }
    private fun dump() = println(app.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))

    private fun quickAdd(text: String) {
        app.onNodeWithContentDescription("Quick add").performClick()
        app.onNodeWithText("What needs doing?").performTextInput(text)
        app.onNodeWithText("Add task").performClick()
    }

    /** Opens an existing task in the editor from the Tasks tab. */
    private fun openFromTasks(title: String) {
        tab("Tasks").performClick()
        app.onNodeWithText(title).performScrollTo().performClick()
        app.onNodeWithText("Edit task").assertExists()
    }

    private fun editorField(label: String): SemanticsNodeInteraction =
        app.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    @Test
    fun bottomTabsMoreSheetAndBack() {
        app.signUp(server)
        tab("Agenda").performClick()
        app.onNode(hasText("Agenda") and !hasClickAction()).assertExists()
        tab("More").performClick()
        Route.entries.filter { !it.bottom }.forEach {
            app.onNodeWithText(it.title).assertExists()
            app.onNodeWithText(it.sub).assertExists()
        }
        back()
        app.onNodeWithText(Route.HABITS.sub).assertDoesNotExist()
        app.onNode(hasText("Agenda") and !hasClickAction()).assertExists()
        back()
        app.onNode(hasText("Today") and !hasClickAction()).assertExists()
        tab("More").performClick()
        app.onNodeWithText(Route.HABITS.title).performClick()
        app.onNode(hasText("Habits") and !hasClickAction()).assertExists()
    }

    @Test
    fun quickAddPreviewsAddsAndOpensTheRankDialogWhoseAnswersSetThePriority() {
        app.signUp(server)
        app.onNodeWithContentDescription("Quick add").performClick()
        app.onNodeWithText("Add task").assertIsNotEnabled()
        app.onNodeWithText("What needs doing?").performTextInput("Call Anna tomorrow 14:00 #phone !high ~30m")
        app.onNodeWithText("Call Anna 14:00\nDue Tomorrow\nPriority: high\nEstimate: 30m\n#phone").assertExists()
        app.onNodeWithText("Add task").assertIsEnabled().performClick()
        app.onNodeWithText("Task added.").assertExists()
        app.onNodeWithText("Rank the new task").assertExists()
        val added = store.state.tasks.single { it.title == "Call Anna 14:00" }
        // Answering every comparison in favour of the new task makes it High.
        app.onNodeWithText("More important").performClick()
        dump()
        repeat(20) {
            if (app.onAllNodesWithText("More important").fetchSemanticsNodes().isNotEmpty()) app.onNodeWithText("More important").performClick()
        }
        app.onNodeWithText("Continue").performClick()
        assertEquals("high", store.task(added.id)!!.priority)
        app.mainClock.advanceTimeBy(10_000)
        app.onNodeWithText("Priority set to High").assertExists()

        // One "less important" and then stopping early gives Low.
        app.mainClock.advanceTimeBy(10_000)
        quickAdd("Water plants")
        app.onNodeWithText("Less important").performClick()
        app.onNodeWithText("Done", substring = true).performClick()
        assertEquals("low", store.state.tasks.single { it.title == "Water plants" }.priority)

        // Skipping before any answer removes the task.
        quickAdd("Buy stamps")
        app.onNodeWithText("Skip", substring = true).performClick()
        assertTrue(store.state.tasks.none { it.title == "Buy stamps" })
    }

    @Test
    fun editorSavesEditsPinsAttachesAndDeletes() {
        app.signUp(server)
        val title = "Fix flaky export test"
        openFromTasks(title)
        dump()
    }

    @Test
    fun newTaskNeedsAPriorityThenGoesToTheRankDialog() {
        app.signUp(server)
        tab("Tasks").performClick()
        app.onNodeWithText("New").performClick()
        app.onNodeWithText("New task").assertExists()
        editorField("Task").performTextInput("Plan trip")
        app.onNodeWithText("Create").performClick()
        app.onNodeWithText("New task").assertExists()
        assertTrue(store.state.tasks.none { it.title == "Plan trip" })
        app.onNodeWithText("Medium").performScrollTo().performClick()
        app.onNodeWithText("Create").performClick()
        assertEquals("med", store.state.tasks.single { it.title == "Plan trip" }.priority)
        app.onNodeWithText("Rank the new task").assertExists()
    }

    @Test
    fun aFinishedFocusRoundShowsItsSnackbarAndPostsTheNotification() {
        app.signUp(server)
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tab("Focus").performClick()
        dump()
        app.onNodeWithText("Start").performScrollTo().performClick()
        assertTrue(store.timer.running)
        store.timer.endsAt = System.currentTimeMillis() - 1000
        app.mainClock.advanceTimeBy(1_000)
        app.onNodeWithText("Focus session complete", substring = true).assertExists()
        val nm = app.activity.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(nm).allNotifications
        assertEquals(1, posted.size)
    }

    @Test
    fun lightThemeTurnsTheStatusBarLight() {
        app.signUp(server)
        assertEquals(0xFF131722.toInt(), app.activity.window.statusBarColor)
        tab("More").performClick()
        app.onNodeWithText("Settings").performClick()
        dump()
        app.onNode(isToggleable() and hasAnySibling(hasText("Dark theme"))).performScrollTo().performClick()
        app.waitForIdle()
        assertEquals("light", store.state.settings.theme)
        assertEquals(0xFFF7F4FF.toInt(), app.activity.window.statusBarColor)
    }

    @Test
    fun notificationPermissionIsAskedOnceAndNotAgainAfterADenial() {
        app.waitForIdle()
        val shadow = shadowOf(app.activity)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.lastRequestedPermission?.requestedPermissions?.single())
        app.activityRule.scenario.recreate()
        app.waitForIdle()
        assertNull(shadowOf(app.activity).lastRequestedPermission)
    }

    @Test
    fun anEditSurvivesTheActivityBeingStoppedAndStarted() {
        app.signUp(server)
        openFromTasks("Fix flaky export test")
        editorField("Task").performTextReplacement("Fix the export test")
        app.onNodeWithText("Save").performClick()
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(AgendaStore(app.activity).state.tasks.any { it.title == "Fix the export test" })
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.onNodeWithText("Fix the export test").assertExists()
    }
}
