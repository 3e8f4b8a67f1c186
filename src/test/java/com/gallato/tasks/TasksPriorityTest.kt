/*
 * Tests the Tasks and Priority screens of MainActivity under Robolectric. Most tests seed an
 * emptied store with tasks, sign up against a local AccountServer, then open one screen and check
 * its lists, filters, ordering and controls. Vertical positions from top compare order on screen.
 * The last test calls score directly, with every weight set to 100, to pin down how each factor is
 * computed.
 */
package com.gallato.tasks

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Attachment
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.screens.score
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class TasksPriorityTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val server = AccountServer().start()
    /**
     * Read once per test instance; due dates in the tests are offsets from this day.
     */
    private val today = Dates.today()

    @After fun stop() = server.stop()

    /** Empties the demo agenda, adds [tasks], signs up and opens [screen] ("Tasks" or "Priority"). */
    private fun open(screen: String, vararg tasks: Task): AgendaStore {
        val store = app.activity.store
        store.resetEmpty()
        tasks.forEach { store.addTask(it, schedule = false) }
        app.signUp(server)
        go(screen)
        return store
    }

    /** Goes to a bottom tab, or through More to one of the other screens. */
    private fun go(screen: String) {
        // Priority is not a bottom tab; it is picked from the More sheet, and the dialog ancestor
        // separates that entry from any other "Priority" text.
        if (screen == "Priority") {
            app.onNode(hasText("More") and hasClickAction()).performClick()
            app.onNode(hasText("Priority") and hasAnyAncestor(isDialog())).performClick()
        } else {
            app.onNode(hasText(screen) and hasClickAction()).performClick()
        }
    }

    private fun click(text: String) = app.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Y of the node's top in root coordinates; a smaller value means higher on screen.
     */
    private fun top(text: String) = app.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun searchFindsTasksByTitleNotesTagsAttachmentNamesAndProject() {
        val store = open(
            "Tasks",
            Task(title = "Pay rent", notes = "standing order"),
            Task(title = "File taxes", attachments = mutableListOf(Attachment(name = "receipt-2025.pdf"))),
            Task(title = "Plant bulbs"),
            Task(title = "Call plumber", tags = mutableListOf("house")),
        )
        val garden = store.addProject("Garden")
        // Putting "Plant bulbs" in the Garden project lets the search match on project name.
        store.updateTask(store.state.tasks.first { it.title == "Plant bulbs" }.id) { projectId = garden.id }
        // Types the query, expects only the hit among the four titles, then clears the search so
        // the next query starts fresh.
        fun search(q: String, hit: String) {
            app.onNodeWithText("Search tasks, notes, tags…").performTextInput(q)
            listOf("Pay rent", "File taxes", "Plant bulbs", "Call plumber").forEach {
                app.onAllNodesWithText(it).assertCountEquals(if (it == hit) 1 else 0)
            }
            app.onNodeWithContentDescription("Clear search").performClick()
        }
        // Upper-case "RECEIPT" finds the attachment name, so matching ignores case.
        search("RECEIPT", "File taxes")
        search("standing", "Pay rent")
        search("garden", "Plant bulbs")
        search("house", "Call plumber")
    }

    @Test
    fun filterChipsCountAndNarrowAndSortReorders() {
        open(
            "Tasks",
            Task(title = "Zebra crossing"), Task(title = "Apple pie"),
            Task(title = "Due now", due = today), Task(title = "Late one", due = Dates.addDays(today, -2)),
            Task(title = "Soon", due = Dates.addDays(today, 3)), Task(title = "Finished", due = today, status = "done"),
        )
        // Six tasks, one done: All counts the five open ones, and Someday counts the two with no
        // due date.
        listOf("All 5", "Today 1", "Overdue 1", "Upcoming 1", "Someday 2", "Done 1").forEach {
            app.onNodeWithText(it).assertExists()
        }
        click("Overdue 1")
        app.onNodeWithText("Late one").assertExists()
        app.onNodeWithText("Due now").assertDoesNotExist()
        click("Done 1")
        app.onNodeWithText("Finished").assertExists()
        app.onNodeWithText("Late one").assertDoesNotExist()

        click("Someday 2")
        // With no sort chosen, tasks keep the order they were added in, so Zebra comes first.
        assertTrue(top("Zebra crossing") < top("Apple pie"))   // manual order
        app.onNodeWithText("Manual order").performClick()
        // The sort choices open in a popup; choosing Title there sorts alphabetically.
        app.onNode(hasText("Title") and hasAnyAncestor(isPopup())).performClick()
        assertTrue(top("Apple pie") < top("Zebra crossing"))
    }

    @Test
    fun listGroupsByDueDateAndBoardSendsDoneBackToTodo() {
        // Builds a task due the given number of days from today, or with no date when null, each
        // estimated at 30 minutes.
        fun t(title: String, days: Long?) = Task(title = title, due = days?.let { Dates.addDays(today, it) }, estimate = 30)
        val store = open(
            "Tasks", t("Late one", -1), t("Now", 0), t("Next", 1), t("Soon", 5), t("Far", 30), t("Whenever", null),
            Task(title = "Finished", due = today, status = "done"),
        )
        // performScrollTo fails if a heading is missing, so each group heading is checked to
        // exist.
        listOf("Overdue", "Tomorrow", "Next 7 days", "Later", "No date").forEach { app.onNodeWithText(it).performScrollTo() }
        // The task one day late sits under Overdue, above the task due today.
        assertTrue(top("Overdue") < top("Late one") && top("Late one") < top("Now"))
        // Five days ahead falls in "Next 7 days" and thirty days ahead in "Later".
        assertTrue(top("Next 7 days") < top("Soon") && top("Soon") < top("Later") && top("Later") < top("Far"))

        click("Board")
        listOf("To do", "In progress", "Done").forEach { app.onNodeWithText(it).assertExists() }
        click("→ To do")
        assertEquals("todo", store.state.tasks.first { it.title == "Finished" }.status)
        app.onNodeWithText("→ To do").assertDoesNotExist()
    }

    @Test
    fun newOpensTheEditorAndARowOpensItsTask() {
        open("Tasks", Task(title = "Water plants", due = today))
        click("New")
        // This hint shows that "New" opened the task editor.
        app.onNodeWithText("Planned automatically from its estimate").assertExists()
        app.onNodeWithText("Cancel").performClick()
        click("Water plants")
        app.onNodeWithText("Edit task").assertExists()
    }

    @Test
    fun clearDoneDeletesEveryCompletedTaskWithItsTop3EntryAndSaysHowMany() {
        val store = open(
            "Tasks",
            Task(title = "Done one", status = "done"), Task(title = "Done two", status = "done"), Task(title = "Still open"),
        )
        val tomorrow = Dates.addDays(today, 1)
        // Pins a done task to tomorrow's top three so clearing must remove that entry as well.
        store.setMit(store.state.tasks.first { it.title == "Done one" }.id, true, tomorrow)
        app.waitForIdle()

        click("Clear done")
        assertEquals(listOf("Still open"), store.state.tasks.map { it.title })
        // The cleared task no longer appears in tomorrow's pinned list.
        assertTrue(store.state.mits[tomorrow].isNullOrEmpty())
        app.onNodeWithText("Cleared 2 completed tasks").assertExists()
        // Once no done tasks are left, the Clear done button is hidden.
        app.onNodeWithText("Clear done").assertDoesNotExist()
    }

    @Test
    fun priorityRanksOpenWorkShowsTheTopCardAndWeightsAndIsEmptyWithoutWork() {
        val store = open(
            "Priority",
            Task(title = "Sometime", priority = "low"), Task(title = "Urgent fix", priority = "high", due = today),
            Task(title = "Closed", priority = "high", status = "done"),
        )
        // high level 30 + due today 30; low level 0.25 × 30 ≈ 8
        app.onNodeWithText("Top pick · score 60").assertExists()
        // The done task is not ranked, so the count is 2.
        app.onNodeWithText("2 ranked").performScrollTo()
        // The title also appears on the top card; index 1 takes the row in the ranked list.
        val urgentRow = app.onAllNodesWithText("Urgent fix")[1]
        urgentRow.assert(hasText("60"))
        // 0.25 × 30 = 7.5, shown as 8.
        app.onNode(hasText("Sometime") and hasText("8")).assertExists()
        assertTrue(urgentRow.fetchSemanticsNode().positionInRoot.y < top("Sometime"))
        app.onNodeWithText("Closed").assertDoesNotExist()
        listOf("Level", "Deadline", "Age", "Unblocks").forEach { app.onNodeWithText(it).assertExists() }

        // Leaving and reopening Priority makes the screen read the changed weight.
        go("Tasks")   // away, as to Settings, and back
        // touch makes the direct change to the deadline weight visible to the screen: 30 for the
        // high level plus 10 for due today gives 40.
        store.state.settings.priority.deadline = 10; store.touch()
        go("Priority")
        app.onNodeWithText("Top pick · score 40").assertExists()
        app.onNodeWithText("10").assertExists()

        // Completing every open task leaves nothing to rank.
        store.state.tasks.filter { it.status != "done" }.forEach { store.toggleTask(it.id) }
        app.waitForIdle()
        app.onNodeWithText("Nothing to rank").performScrollTo()
    }

    @Test
    fun aRankedRowOpensItsTaskOrStartsFocusOnIt() {
        val store = open("Priority", Task(title = "Draft memo", priority = "med"))
        // Index 0 is the top card; index 1 is the ranked row, which opens the editor.
        app.onAllNodesWithText("Draft memo")[1].performScrollTo().performClick()
        app.onNodeWithText("Edit task").assertExists()
        app.onNodeWithText("Cancel").performClick()

        // Start focus runs the timer on this task and shows the Pomodoro screen.
        app.onNodeWithContentDescription("Start focus").performScrollTo().performClick()
        assertTrue(store.timer.running)
        assertEquals(store.state.tasks.single().id, store.timer.taskId)
        app.onNodeWithText("Pomodoro").assertExists()
    }

    @Test
    fun scoreWeighsEachFactorByItsSettingsWeight() {
        val store = app.activity.store
        store.resetEmpty()
        val w = store.state.settings.priority
        // With every weight at 100, each score is its factor × 100, so one factor can be read in
        // isolation.
        w.level = 100; w.deadline = 100; w.age = 100; w.quickwin = 100; w.unblocks = 100; w.goal = 100
        // Adds the task to the store, then scores the added task.
        fun s(t: Task) = score(store, store.addTask(t, schedule = false))
        val day = 86_400_000L

        // A default task scores 0 on every factor.
        assertEquals(0, s(Task()))
        // level: high 1, med 0.6, low 0.25
        assertEquals(listOf(100, 60, 25), listOf("high", "med", "low").map { s(Task(priority = it)) })
        // deadline: due or overdue 1, falling to 0 over 14 days
        assertEquals(listOf(100, 100, 50, 0), listOf(-3L, 0L, 7L, 14L).map { s(Task(due = Dates.addDays(today, it))) })
        // age: a 30-day ramp
        assertEquals(listOf(50, 100), listOf(15L, 90L).map { s(Task(createdAt = System.currentTimeMillis() - it * day)) })
        // quick win: up to 20 min 1, up to 45 min 0.4, longer 0
        assertEquals(listOf(100, 40, 0), listOf(20, 45, 46).map { s(Task(estimate = it)) })
        // goal link
        assertEquals(100, s(Task(goalId = "g1")))
        // unblocks: each task it blocks counts a third, up to three
        val blocker = store.addTask(Task(), schedule = false)
        // Two tasks blocked by it give 2/3, shown as 67.
        repeat(2) { store.addTask(Task(blockedBy = mutableListOf(blocker.id)), schedule = false) }
        assertEquals(67, score(store, blocker))
        // Five blocked tasks are capped at three thirds, which is 100.
        repeat(3) { store.addTask(Task(blockedBy = mutableListOf(blocker.id)), schedule = false) }
        assertEquals(100, score(store, blocker))

        // each weight scales its own factor
        w.level = 40; w.goal = 10
        // Only the level and goal factors are 1 here: 40 × 1 + 10 × 1 = 50.
        assertEquals(50, s(Task(priority = "high", goalId = "g1")))
    }
}
