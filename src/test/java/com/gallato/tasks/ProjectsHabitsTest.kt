/*
 * Drives the Projects and Habits screens of MainActivity under Robolectric, signed in against a
 * local AccountServer. open() signs up, empties the projects, tasks and habits, and only then
 * opens the screen, so each test builds its own data with store calls (addProject, addTask,
 * addSession, addHabit, toggleHabit) before acting through the UI. Colour swatches are found as
 * dialog clickables with neither text nor content description, and their index is checked against
 * PROJECT_COLORS. Snackbar messages are checked through app.snack.
 */
package com.gallato.tasks

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.PROJECT_COLORS
import com.gallato.tasks.data.Task
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class ProjectsHabitsTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val server = AccountServer().start()
    private val store get() = app.activity.store
    private val today get() = Dates.today()

    @After fun stop() = server.stop()

    private fun open(screen: String) {
        app.signUp(server)
        // Cleared after sign-up, so the lists are empty whatever sign-up put in them; one touch()
        // follows the direct edits.
        store.state.projects.clear(); store.state.tasks.clear(); store.state.habits.clear(); store.touch()
        app.openFromMore(screen)
    }


    /** The [n]th colour swatch of the open dialog. */
    private fun swatch(n: Int) = app.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and
        SemanticsMatcher("no text") { !it.config.contains(SemanticsProperties.Text) && !it.config.contains(SemanticsProperties.ContentDescription) })[n]


    private fun task(title: String, projectId: String?, due: String = today, status: String = "todo") =
        store.addTask(Task(title = title, projectId = projectId, due = due, status = status), schedule = false)

    // ── Projects ──

    @Test
    fun listShowsEachProjectsCountsMinutesNextTaskAndProgressAndTheUnassignedTasks() {
        open("Projects")
        val garden = store.addProject("Garden")
        // Garden gets two open tasks, due today and tomorrow, plus one done task; Call bank has no
        // project.
        val beans = task("Plant beans", garden.id)
        task("Buy seeds", garden.id, due = Dates.addDays(today, 1))
        task("Dig bed", garden.id, status = "done")
        task("Call bank", null)
        // Logs 30 minutes against Plant beans, shown as "30m this week".
        store.addSession(beans.id, 30)
        app.waitForIdle()

        app.onNodeWithText("1 project").assertExists()
        // Only the two open Garden tasks count; the unassigned Call bank does not.
        app.onNodeWithText("2 open tasks assigned").assertExists()
        app.onNodeWithText("2 open · 1 done · 30m this week").assertExists()
        // One of Garden's three tasks is done, and 1 ÷ 3 shows as 33%.
        app.onNodeWithText("33% complete").assertExists()
        // Plant beans, due today, is named before Buy seeds, due tomorrow.
        app.onNodeWithText("Next: Plant beans").assertExists()
        app.onNodeWithText("Unassigned tasks").performScrollTo()
        app.onNodeWithText("Call bank").assertExists()
    }

    @Test
    fun projectsAreAddedWithNotesEditedAndDeletedAndABlankNameIsRefused() {
        open("Projects")
        app.onNodeWithText("Add").performClick()
        // Saving with a blank name is refused with a snackbar.
        app.inDialog("Save").performClick()
        app.snack("Name the project first")
        app.onNodeWithText("Name").performTextInput("Garden")
        app.onNodeWithText("Notes").performTextInput("Veg beds")
        // Swatches are indexed in PROJECT_COLORS order, so swatch(1) saves PROJECT_COLORS[1].
        swatch(1).performClick()
        app.inDialog("Save").performClick()
        app.snack("Project added")
        val p = store.state.projects.single()
        assertEquals(listOf("Garden", "Veg beds", PROJECT_COLORS[1]), listOf(p.name, p.notes, p.color))

        app.onNodeWithContentDescription("Edit project").performClick()
        app.inDialog("Edit project").assertExists()
        app.onNodeWithText("Name").performTextReplacement("Vegetables")
        app.onNodeWithText("Notes").performTextReplacement("Raised beds")
        swatch(2).performClick()
        app.inDialog("Save").performClick()
        app.snack("Project updated")
        // Read back by id, since the name changed.
        assertEquals(listOf("Vegetables", "Raised beds", PROJECT_COLORS[2]), store.project(p.id)!!.let { listOf(it.name, it.notes, it.color) })

        app.onNodeWithText("Delete").performClick()
        app.inDialog("Delete project?").assertExists()
        // inDialog picks the confirmation's Delete.
        app.inDialog("Delete").performClick()
        app.snack("Project deleted")
        assertTrue(store.state.projects.isEmpty())
        app.onNodeWithText("Vegetables").assertDoesNotExist()
    }

    @Test
    fun expandingAProjectListsItsTasksAndTogglingSaysWhatHappened() {
        open("Projects")
        val garden = store.addProject("Garden")
        val beans = task("Plant beans", garden.id)
        task("Dig bed", garden.id, status = "done")
        app.waitForIdle()

        app.onNodeWithText("Garden").performClick()
        // Expanding Garden shows one toggle for each of its two tasks.
        app.onAllNodes(isToggleable()).assertCountEquals(2)
        app.onAllNodes(isToggleable())[0].performClick()
        assertEquals("done", store.task(beans.id)!!.status)
        app.snack("Completed")
        app.onAllNodes(isToggleable())[0].performClick()
        assertEquals("todo", store.task(beans.id)!!.status)
        app.snack("Marked to do")

        // Deleted from its editor while expanded, the project's tasks go back to the unassigned list.
        app.onNodeWithContentDescription("Edit project").performClick()
        // The Delete icon inside the project editor.
        app.onNode(hasContentDescription("Delete") and hasAnyAncestor(isDialog())).performClick()
        app.inDialog("Delete").performClick()
        app.onNodeWithText("Unassigned tasks").performScrollTo()
        app.onNodeWithText("Plant beans").assertExists()
    }

    @Test
    fun fromAProjectAddATaskToItOpenATaskAndCompleteTheNext() {
        open("Projects")
        val garden = store.addProject("Garden")
        val beans = task("Plant beans", garden.id)
        task("Buy seeds", garden.id, due = Dates.addDays(today, 1))
        app.waitForIdle()

        // A task added from a project opens the new-task dialog with Garden already chosen.
        app.onNodeWithText("Add task").performClick()
        app.inDialog("New task").assertExists()
        app.inDialog("Garden").performScrollTo()
        app.inDialog("Cancel").performClick()

        // Completes Plant beans, so Next moves on to Buy seeds.
        app.onNodeWithText("Complete next").performClick()
        assertEquals("done", store.task(beans.id)!!.status)
        app.snack("Completed")
        app.onNodeWithText("Next: Buy seeds").assertExists()

        app.onNodeWithText("Garden").performClick()
        // The second node labelled Buy seeds; opening it shows the task editor.
        app.onAllNodesWithText("Buy seeds")[1].performScrollTo().performClick()
        app.inDialog("Edit task").assertExists()
    }

    // ── Habits ──

    @Test
    fun habitsAreAddedEditedAndDeletedAndABlankNameIsRefused() {
        open("Habits")
        // onFirst because "New habit" appears more than once.
        app.onAllNodesWithText("New habit").onFirst().performClick()
        app.inDialog("Save").performClick()
        app.snack("Give your habit a name")
        app.onNodeWithText("Habit").performTextInput("Read")
        swatch(1).performClick()
        app.inDialog("Save").performClick()
        app.snack("Habit added")
        val h = store.state.habits.single()
        assertEquals(listOf("Read", PROJECT_COLORS[1]), listOf(h.name, h.color))

        app.onNodeWithContentDescription("Edit habit").performScrollTo().performClick()
        app.onNodeWithText("Habit").performTextReplacement("Read daily")
        swatch(3).performClick()
        app.inDialog("Save").performClick()
        app.snack("Habit updated")
        assertEquals(listOf("Read daily", PROJECT_COLORS[3]), store.state.habits.single().let { listOf(it.name, it.color) })

        app.onNodeWithContentDescription("Edit habit").performScrollTo().performClick()
        // The Delete is matched by its exact content description inside the dialog.
        app.onNode(hasAnyAncestor(isDialog()) and SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("Delete"))).performClick()
        app.inDialog("Delete habit?").assertExists()
        app.inDialog("Delete").performClick()
        assertTrue(store.state.habits.isEmpty())
        app.onNodeWithText("Read daily").assertDoesNotExist()
    }

    @Test
    fun daysAreMarkedWeekByWeekAndTheStreakFollows() {
        open("Habits")
        val h = store.addHabit("Walk")
        // Marks yesterday and the day before, so the streak is 2 days, shown as "2d" twice.
        store.toggleHabit(h.id, Dates.addDays(today, -1))
        store.toggleHabit(h.id, Dates.addDays(today, -2))
        app.waitForIdle()
        app.onAllNodesWithText("2d").assertCountEquals(2)

        // A clickable showing the date's day-of-month number, e.g. "5" for the fifth.
        fun day(key: String) = app.onNode(hasText("${Dates.parse(key).dayOfMonth}") and hasClickAction())
        day(today).performScrollTo().performClick()
        assertEquals(true, store.state.habits.single().log[today])
        // Ticking today too makes the streak 3 days.
        app.onAllNodesWithText("3d").assertCountEquals(2)
        day(today).performScrollTo().performClick()
        // Unticking removes the day from the log (null), rather than storing false.
        assertEquals(null, store.state.habits.single().log[today])

        // The week holding the day 7 days back; its first and last dates form the header.
        val lastWeek = store.daysOfWeek(Dates.addDays(today, -7))
        app.onNodeWithContentDescription("Previous week").performScrollTo().performClick()
        app.onNodeWithText("${Dates.shortDate(lastWeek.first())} – ${Dates.shortDate(lastWeek.last())}").assertExists()
        // Marks the third day of last week.
        day(lastWeek[2]).performScrollTo().performClick()
        assertEquals(true, store.state.habits.single().log[lastWeek[2]])
        app.onNodeWithContentDescription("Next week").performScrollTo().performClick()
        // Pressed twice: back to this week, then on to next week.
        app.onNodeWithContentDescription("Next week").performClick()
        val nextWeek = store.daysOfWeek(Dates.addDays(today, 7))
        app.onNodeWithText("${Dates.shortDate(nextWeek.first())} – ${Dates.shortDate(nextWeek.last())}").assertExists()
        // Scrolling to the caption fails if the 12-week summary is missing.
        app.onNodeWithText("Last 12 weeks · darker means more habits kept").performScrollTo()
    }
}
