/*
 * Robolectric tests that drive MainActivity through its Compose UI on a phone-sized screen,
 * covering the bottom tabs and More sheet, quick add and the rank dialog, the task editor and its
 * attachments, the focus timer's notification, the theme, the notification permission and saving
 * across a stop. Most tests first call signUp with a stub AccountServer. That server is started
 * when the test instance is built and stopped in stop(). Actions go through semantics nodes, which
 * the private helpers find by text, by ancestry or by on-screen position. Results are then checked
 * in the activity's store as well as on screen.
 */
package com.gallato.tasks

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.ui.Route
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AccountServer
import java.io.File

// A phone-sized screen, so the full-screen dialogs (rank, editor) lay their buttons out.
@Config(qualifiers = "w360dp-h900dp")
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * The rule launches MainActivity before each test and exposes the Compose tree, the main clock
     * and the activity scenario.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new instance for every test method, so each test starts its own server here
     * and stops it in stop().
     */
    private val server = AccountServer().start()

    @After fun stop() = server.stop()

    /**
     * A getter rather than a stored value: it reads the store through the current activity, so it
     * keeps following the live instance after the scenario is recreated.
     */
    private val store get() = app.activity.store
    /**
     * Requiring a click action picks the tab button and skips the top bar's plain title text of
     * the same name, which assertTitle matches with the opposite condition.
     */
    private fun tab(label: String) = app.onNode(hasText(label) and hasClickAction())
    /**
     * The back press must run on the UI thread. Waiting for idle afterwards lets the next
     * assertion see the screen that back revealed.
     */
    private fun back() { app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }; app.waitForIdle() }

    /** The top bar's title is the only text above the screen content. */
    private fun assertTitle(title: String) = assertTrue(
        app.onAllNodes(hasText(title) and !hasClickAction()).fetchSemanticsNodes().any { it.boundsInRoot.top < 60f },
    )

    /**
     * This fires the OnClick semantics action instead of performClick. performClick injects a
     * touch at the node's centre, which fails for buttons laid out with no height, as in the
     * small-screen quick-add test.
     */
    private fun press(text: String, substring: Boolean = false) =
        app.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick)

    /** Snackbars queue, so the clock is moved on until [text] shows. */
    private fun awaitText(text: String) {
        // At most 30 rounds of 500 ms, so up to 15 seconds of test clock, which is enough for
        // queued snackbars to reach the wanted one.
        repeat(30) {
            if (app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
            app.mainClock.advanceTimeBy(500)
        }
        // Reached only if the text never appeared. This assertion then fails with a message naming
        // the missing text.
        app.onNodeWithText(text).assertExists()
    }

    /**
     * The steps open the quick-add dialog, type one line and submit it. In the rank test, the rank
     * dialog is then open for the caller to answer.
     */
    private fun quickAdd(text: String) {
        app.onNodeWithContentDescription("Quick add").performClick()
        app.onNodeWithText("What needs doing?").performTextInput(text)
        app.onNodeWithText("Add task").performClick()
    }

    /** Opens an existing task in the editor from the Tasks tab. */
    private fun openFromTasks(title: String) {
        // The list is reached from the Tasks tab, so this works from any screen that shows the
        // bottom bar.
        tab("Tasks").performClick()
        // Substring matching is used because a task row's merged text can hold more than the
        // title. Scrolling first brings rows further down the list on screen.
        app.onNodeWithText(title, substring = true).performScrollTo().performClick()
        // The test checks that the editor opened before the caller starts using its fields.
        app.onNodeWithText("Edit task").assertExists()
    }

    /**
     * The match uses hasText together with a set-text action. hasText matches a text field's label
     * as well as its content, so the label alone finds the field.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        app.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    /** Nodes in the editor's body, the column holding the "Attachments" section title. */
    private fun inEditor(m: SemanticsMatcher) = m and hasAnyAncestor(hasAnyChild(hasText("Attachments")))

    /** The switch on the row labelled [label] (rows add no semantics node, so the switch is found by height). */
    private fun switchBeside(label: String): SemanticsNodeInteraction {
        // The label's bottom edge is the reference height. Scrolling first makes sure the label
        // and its switch are both laid out.
        val y = app.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot.bottom
        // Only toggleable nodes that share a parent with the label are candidates. The one whose
        // centre is closest to that height wins: with the label bottom at 410, switches centred at
        // 400 and 470 give distances of 10 and 60, so the first is chosen.
        val n = app.onAllNodes(isToggleable() and hasAnySibling(hasText(label))).fetchSemanticsNodes()
            .minBy { kotlin.math.abs(it.boundsInRoot.center.y - y) }
        // The match is by node id, so later actions hit exactly the node chosen above even if
        // other switches look alike.
        return app.onNode(SemanticsMatcher("switch beside $label") { it.id == n.id })
    }

    /** The icon buttons on the row of [text] in the editor, left to right. */
    private fun iconsBeside(text: String): List<SemanticsNodeInteraction> {
        // The row's vertical span comes from the text node. Any clickable editor node whose centre
        // lies within that span counts as part of the row.
        val row = app.onNodeWithText(text).performScrollTo().fetchSemanticsNode().boundsInRoot
        // Sorting by left edge gives the left-to-right order that callers destructure, for example
        // into open and remove.
        return app.onAllNodes(inEditor(hasClickAction())).fetchSemanticsNodes()
            .filter { it.boundsInRoot.center.y in row.top..row.bottom }
            .sortedBy { it.boundsInRoot.left }
            .map { n -> app.onNode(SemanticsMatcher("node ${n.id}") { it.id == n.id }) }
    }

    /** Presses "Attach file" and answers the document picker with [file]. */
    private fun attach(file: File) {
        // The Robolectric shadow records the started activity instead of running a picker.
        app.onNodeWithText("Attach file").performScrollTo().performClick()
        val shadow = shadowOf(app.activity)
        // The recorded request is needed both to check its action and to route the result back to
        // the same launcher.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The activity result has to be delivered on the UI thread. It carries a file Uri, and the
        // app copies from it.
        app.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        app.waitForIdle()
    }

    /**
     * Back first closes the More sheet and leaves Agenda on screen. A second back returns to
     * Today, and the sheet then opens Habits.
     */
    @Test
    fun bottomTabsMoreSheetAndBack() {
        app.signUp(server)
        tab("Agenda").performClick()
        assertTitle("Agenda")
        tab("More").performClick()
        // Only routes not placed in the bottom bar are expected in the sheet. Each is found by its
        // sub text.
        Route.entries.filter { !it.bottom }.forEach { app.onNodeWithText(it.sub, substring = true).assertExists() }
        back()
        app.onNodeWithText(Route.HABITS.sub, substring = true).assertDoesNotExist()
        assertTitle("Agenda")
        back()
        assertTitle("Today")
        tab("More").performClick()
        app.onNodeWithText(Route.HABITS.sub, substring = true).performScrollTo().performClick()
        assertTitle("Habits")
    }

    // On a taller screen the quick-add dialog's layout never settles under Robolectric, so this test keeps
    // the small one, where the rank dialog's buttons get no height: they are pressed through their
    // click action.
    @Config(qualifiers = "w320dp-h470dp")
    @Test
    fun quickAddPreviewsAddsAndOpensTheRankDialogWhoseAnswersSetThePriority() {
        // The dialog's Add button starts disabled while the input is empty, and enables once text
        // is typed.
        app.signUp(server)
        app.onNodeWithContentDescription("Quick add").performClick()
        app.onNodeWithText("Add task").assertIsNotEnabled()
        app.onNodeWithText("What needs doing?").performTextInput("Call Anna tomorrow 14:00 #phone !high ~30m")
        // The parser reads a bare time only after "at" or "by <date>", so 14:00 stays in the title.
        app.onNodeWithText("Call Anna 14:00\nDue Tomorrow\nPriority: high\nEstimate: 30m\n#phone").assertExists()
        app.onNodeWithText("Add task").assertIsEnabled().performClick()
        app.onNodeWithText("Task added.").assertExists()
        // The new task is looked up by its parsed title, so its id can be checked after ranking.
        val added = store.state.tasks.single { it.title == "Call Anna 14:00" }
        // Answering every comparison in favour of the new task makes it High; the summary's Continue commits.
        repeat(store.openTasks().size - 1) { press("More important") }
        app.onNodeWithText("All went for the new task").assertExists()
        // More than one Continue node can match. The test presses the first one through its
        // semantics action, for the same zero-height reason as press.
        app.onAllNodesWithText("Continue")[0].performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("high", store.task(added.id)!!.priority)
        // The earlier "Task added." snackbar queues ahead of this one, so the clock has to run on.
        awaitText("Priority set to High")

        // One "less important" and then stopping early gives Low.
        quickAdd("Water plants")
        // A single answer followed by Done stores "low" for the new task.
        press("Less important")
        press("Done", substring = true)
        assertEquals("low", store.state.tasks.single { it.title == "Water plants" }.priority)

        // Skipping before any answer removes the task.
        quickAdd("Buy stamps")
        // Skip with no answers given leaves no task titled Buy stamps in the store.
        press("Skip", substring = true)
        assertTrue(store.state.tasks.none { it.title == "Buy stamps" })
    }

    @Test
    fun editorSavesTheFieldsPinsToTodaysTop3AndDeletesBehindAConfirmation() {
        // The editor test opens an existing task by title from the Tasks tab.
        app.signUp(server)
        openFromTasks("Fix flaky export test")
        field("Task").performTextReplacement("Fix the export test")
        field("Notes").performTextInput("Flaky on CI")
        // The inEditor restriction keeps the match off same-named chips elsewhere on screen. The
        // labels map to stored values: "In progress" becomes "doing" and "Low" becomes "low", as
        // the assertions below check.
        app.onNode(inEditor(hasText("In progress"))).performScrollTo().performClick()
        app.onNode(inEditor(hasText("Low"))).performScrollTo().performClick()
        field("Estimate (min)").performTextReplacement("50")
        // performScrollTo stops at the pills' own sideways row, so the body is scrolled to the title below.
        app.onNode(inEditor(hasText("Subtasks"))).performScrollTo()
        // Clicking a tag pill adds that tag. The saved task is expected to carry exactly
        // ["design"].
        app.onNode(inEditor(hasText("#design"))).performClick()
        field("Add a step").performTextInput("Rerun")
        app.onNode(inEditor(hasText("Add"))).performScrollTo().performClick()
        // The pin switch adds the task to today's top 3, which mitsFor(today) is checked for after
        // saving.
        switchBeside("Pin to today's top 3").performClick()
        app.onNodeWithText("Save").performClick()

        val t = store.state.tasks.single { it.title == "Fix the export test" }
        // The estimate is stored as the number 50 typed into the field.
        assertEquals(listOf("Flaky on CI", "doing", "low", 50), listOf(t.notes, t.status, t.priority, t.estimate))
        assertEquals(listOf("design"), t.tags)
        assertEquals(listOf("Rerun"), t.subtasks.map { it.title })
        assertTrue(store.mitsFor(store.today()).any { it.id == t.id })

        openFromTasks("Fix the export test")
        app.onNodeWithText("Delete").performClick()
        app.onNodeWithText("Delete task?").assertExists()
        // The editor's Delete and the dialog's Delete both match. The last match is taken as the
        // dialog's confirm button.
        app.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        assertNull(store.task(t.id))
    }

    @Test
    fun editorAttachesAPickedFileOpensAndRemovesIt() {
        app.signUp(server)
        // The source file sits in the cache directory, so the copy found under filesDir is the
        // app's own.
        val picked = File(app.activity.cacheDir, "plan.txt").apply { writeText("the plan") }
        openFromTasks("Fix flaky export test")
        attach(picked)
        // Exactly one file must exist under attachments after a single attach.
        val copied = File(app.activity.filesDir, "attachments").listFiles()!!.single()
        assertEquals("the plan", copied.readText())
        // The first two icon buttons on the attachment's row are taken, in left-to-right order, as
        // open and remove.
        val (open, remove) = iconsBeside("attachment")
        open.performClick()
        // Opening the attachment is expected to start a VIEW intent, which the application shadow
        // records.
        val view = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        remove.performClick()
        // Removing an attachment also deletes its copied file, not just the row.
        assertFalse(copied.exists())
        app.onNodeWithText("attachment").assertDoesNotExist()

        // After the attachment is added again, Save must keep an attachment whose stored path
        // still reads back the original content.
        attach(picked)
        app.onNodeWithText("Save").performClick()
        val a = store.state.tasks.single { it.title == "Fix flaky export test" }.attachments.single()
        assertEquals("the plan", File(a.path).readText())
    }

    @Test
    fun aNewTaskIsRefusedUntilItHasAPriorityAndThenGetsRanked() {
        // The editor's Create refuses a task with no priority. The editor stays open and nothing
        // is stored.
        app.signUp(server)
        tab("Tasks").performClick()
        app.onNodeWithText("New").performClick()
        field("Task").performTextInput("Plan trip")
        app.onNodeWithText("Create").performClick()
        app.onNodeWithText("New task").assertExists()
        assertTrue(store.state.tasks.none { it.title == "Plan trip" })
        app.onNode(inEditor(hasText("Medium"))).performScrollTo().performClick()
        app.onNodeWithText("Create").performClick()
        // Choosing Medium stores "med". After creation the rank dialog opens for the new task.
        assertEquals("med", store.state.tasks.single { it.title == "Plan trip" }.priority)
        app.onNodeWithText("Rank the new task").assertExists()
    }

    @Test
    fun aFinishedFocusRoundShowsItsSnackbarAndPostsTheNotification() {
        app.signUp(server)
        // The permission is granted through the shadow, and the setting is switched on directly in
        // the store, so posting the notification is allowed.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        store.state.settings.notifications = true
        tab("Focus").performClick()
        // Starting the timer from the Focus tab sets store.timer.running.
        app.onNodeWithContentDescription("Start").performScrollTo().performClick()
        assertTrue(store.timer.running)
        // The round's end is moved into the past; the next tick finishes it.
        store.timer.endsAt = System.currentTimeMillis() - 1000
        // One second of test clock covers a single tick, and the round has already ended by then.
        app.mainClock.advanceTimeBy(1_000)
        app.onNodeWithText("Focus session complete", substring = true).assertExists()
        val posted = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications
        // The title is read from the notification's EXTRA_TITLE extra, whose key is
        // "android.title".
        assertEquals("Focus session complete", posted.single().extras.getString("android.title"))
    }

    @Test
    fun theLightThemeTurnsTheStatusBarLight() {
        app.signUp(server)
        // The test expects this status bar colour under the default dark theme, before any setting
        // is changed.
        assertEquals(0xFF131722.toInt(), app.activity.window.statusBarColor)
        tab("More").performClick()
        app.onNodeWithText(Route.SETTINGS.sub, substring = true).performScrollTo().performClick()
        // Turning Dark theme off stores "light", and the status bar colour is expected to follow.
        switchBeside("Dark theme").performClick()
        app.waitForIdle()
        assertEquals("light", store.state.settings.theme)
        assertEquals(0xFFF7F4FF.toInt(), app.activity.window.statusBarColor)
    }

    @Test
    fun notificationPermissionIsAskedOnceAndNotAgainAfterADenial() {
        // No sign-up here. The permission request is expected as soon as the activity starts.
        app.waitForIdle()
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        app.runOnUiThread {
            // Calling the result callback directly with a denial stands in for the system dialog.
            app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // After recreation the new activity's shadow has recorded no request, which shows the
        // earlier denial was remembered.
        app.activityRule.scenario.recreate()
        app.waitForIdle()
        assertNull(shadowOf(app.activity).lastRequestedPermission)
    }

    @Test
    fun anEditSurvivesTheActivityBeingStoppedAndStarted() {
        // The test saves an edit, stops the activity and checks that the change was already
        // written and is shown again on resume.
        app.signUp(server)
        openFromTasks("Fix flaky export test")
        field("Task").performTextReplacement("Fix the export test")
        app.onNodeWithText("Save").performClick()
        // CREATED stops the activity without destroying it.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // A separate AgendaStore built from the activity reads what was saved. This proves the
        // edit reached storage, not just the in-memory state.
        assertTrue(AgendaStore(app.activity).state.tasks.any { it.title == "Fix the export test" })
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.onNodeWithText("Fix the export test", substring = true).assertExists()
    }
}
