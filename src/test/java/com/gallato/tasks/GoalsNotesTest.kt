/*
 * Drives the Goals and Notes screens of the running MainActivity through Compose semantics under
 * Robolectric, and signs up against a local AccountServer before each test. Each test seeds the
 * store directly with goals() or memos(), opens the screen from the More menu, acts through the UI
 * and then checks both the rendered text and the store's state. Helper methods find filter chips,
 * read vertical positions to check list order, and collect the icon-only buttons on one row by
 * their bounds. Goals and notes are fetched again by name or title after every action rather than
 * held.
 */
package com.gallato.tasks

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.Goal
import com.gallato.tasks.data.Memo
import com.gallato.tasks.data.Milestone
import com.gallato.tasks.data.Project
import com.gallato.tasks.data.Task
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class GoalsNotesTest {
    /**
     * Launches MainActivity for each test; the store, the clock and every screen are reached
     * through app.activity.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit 4 builds a new test instance for each test method, so each test starts its own server
     * here and stop() closes it afterwards.
     */
    private val server = AccountServer().start()
    /**
     * A getter rather than a stored value, so each read goes through whatever activity the rule
     * currently holds.
     */
    private val store get() = app.activity.store
    /**
     * Recomputed on every read; it is a date key that Dates.addDays shifts, e.g. addDays(today,
     * 12) for a deadline that should show "12d left".
     */
    private val today get() = Dates.today()

    /**
     * Every test runs signed in, because sign-up happens before any screen is opened.
     */
    @Before fun signIn() = app.signUp(server)
    @After fun stop() = server.stop()

    /**
     * Opens a screen by its label through the shared openFromMore helper.
     */
    private fun open(screen: String) = app.openFromMore(screen)

    /**
     * Empties the goal list, then adds each goal through store.addGoal, unlike memos(), which
     * fills the list itself and then calls touch().
     */
    private fun goals(vararg list: Goal) {
        store.state.goals.clear(); list.forEach { store.addGoal(it) }
    }

    /**
     * Called with no arguments, this leaves the note list empty, which the new-note test relies
     * on.
     */
    private fun memos(vararg list: Memo) {
        store.state.memos.clear(); store.state.memos.addAll(list); store.touch()
    }

    /**
     * Returns the node's y offset from the root, so a smaller value means higher on screen;
     * onNodeWithText fails unless exactly one node has the text.
     */
    private fun top(text: String) = app.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    /** A filter chip: the first clickable with the label (cards showing the same label come later). */
    private fun chip(text: String) = app.onAllNodes(hasText(text) and hasClickAction()).onFirst().also {
        // performScrollTo only moves the closest scroller, so the chips' row is brought into view first.
        app.onAllNodes(hasScrollAction() and hasAnyChild(hasText(text) and hasClickAction())).onLast().performScrollTo()
    }
    // Each sync installs a fresh state, so goals and notes are looked up again after every action.
    private fun goal(name: String) = store.state.goals.first { it.name == name }
    /**
     * Kotlin's first throws NoSuchElementException when no note has the title, so a missing note
     * fails the test at once.
     */
    private fun memo(title: String) = store.state.memos.first { it.title == title }

    /** The clickable nodes on the same line as [text], left to right (for icon-only buttons). */
    private fun rowButtons(text: String): List<SemanticsNodeInteraction> {
        // Scrolls the label into view first, so the bounds describe where the row is actually laid
        // out; line is the label's box.
        val line = app.onNodeWithText(text).performScrollTo().fetchSemanticsNode().boundsInRoot
        // Keeps clickables whose vertical centre falls inside the label's top..bottom, orders them
        // by left edge, and wraps each in a matcher on its node id so it can be acted on; for "Buy
        // shoes" this yields the tick button then the remove button.
        return app.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.center.y in line.top..line.bottom }.sortedBy { it.boundsInRoot.left }
            .map { n -> app.onNode(SemanticsMatcher("node ${n.id}") { it.id == n.id }) }
    }

    // ── Goals ──

    @Test
    fun goalsAreListedByTimeframeWithAnArchivedView() {
        // Three goals: a monthly one with one of three milestones done and a deadline 12 days
        // away, a yearly one at 6 of 12 books, and an archived one that the default view must
        // hide.
        goals(
            Goal(name = "Ship v2.4", area = "Professional", timeframe = "month", deadline = Dates.addDays(today, 12),
                milestones = mutableListOf(Milestone(title = "Scope", done = true), Milestone(title = "Build"), Milestone(title = "Notes"))),
            Goal(name = "Read 12 books", timeframe = "year", target = 12.0, unit = "books", current = 6.0),
            Goal(name = "Old plan", timeframe = "year", status = "archived"),
        )
        open("Goals")
        app.onNodeWithText("Ship v2.4").assertExists()
        app.onNodeWithText("Professional").assertExists()
        app.onNodeWithText("1 / 3 milestones").assertExists()
        app.onNodeWithText("12d left").assertExists()
        app.onNodeWithText("6 / 12 books").assertExists()
        app.onNodeWithText("Old plan").assertDoesNotExist()

        // The Yearly chip keeps only timeframe "year": the monthly goal and the archived goal both
        // drop out.
        chip("Yearly").performScrollTo().performClick()
        app.onNodeWithText("Read 12 books").assertExists()
        app.onNodeWithText("Ship v2.4").assertDoesNotExist()
        app.onNodeWithText("Old plan").assertDoesNotExist()

        // The Archived view shows only archived goals, so the active yearly goal disappears.
        chip("Archived").performScrollTo().performClick()
        app.onNodeWithText("Old plan").assertExists()
        app.onNodeWithText("Read 12 books").assertDoesNotExist()
    }

    @Test
    fun progressTakesTheFirstSourceThatHasStepsAndTheDeadlineCountsDays() {
        // Added straight to the list; the single touch() below covers this and the task edits.
        val pj = Project(name = "Garden").also { store.state.projects.add(it) }
        // A target and a done milestone are both set, but the value comes first: 1 of 4 gives
        // 0.25.
        val valueFirst = Goal(name = "A value", target = 4.0, current = 1.0, milestones = mutableListOf(Milestone(title = "m", done = true)))
        // No target, so milestones count: 1 of 2 done gives 0.5; a deadline of today renders "Due
        // today".
        val milestonesFirst = Goal(name = "B milestones", deadline = today, milestones = mutableListOf(Milestone(title = "m", done = true), Milestone(title = "n")))
        // It has a project, but its two linked tasks (one done) take precedence, giving 0.5; a
        // deadline 3 days back renders "3d past deadline".
        val tasksFirst = Goal(name = "C tasks", projectId = pj.id, deadline = Dates.addDays(today, -3))
        // Nothing else applies, so the project's tasks count: its one task is done, giving 1.
        val project = Goal(name = "D project", projectId = pj.id)
        // With no source, progress is "none" at 0, shown as "no steps yet" and "No deadline".
        val none = Goal(name = "E none")
        goals(valueFirst, milestonesFirst, tasksFirst, project, none)
        store.state.tasks.add(Task(title = "linked", goalId = tasksFirst.id, status = "done"))
        store.state.tasks.add(Task(title = "linked 2", goalId = tasksFirst.id))
        store.state.tasks.add(Task(title = "in project", projectId = pj.id, status = "done"))
        store.touch()

        // Pairs of (source, fraction) in the order the goals were created.
        assertEquals(listOf("value" to 0.25f, "milestones" to 0.5f, "tasks" to 0.5f, "project" to 1f, "none" to 0f),
            listOf(valueFirst, milestonesFirst, tasksFirst, project, none).map { store.goalProgress(it).let { p -> p.source to p.pct } })

        open("Goals")
        // onFirst because texts such as "No deadline" appear on more than one card.
        listOf("1 / 4", "1 / 2 milestones", "Due today", "1 / 2 linked tasks", "3d past deadline", "from its project", "no steps yet", "No deadline")
            .forEach { app.onAllNodesWithText(it).onFirst().assertExists() }
    }

    @Test
    fun newGoalIsSavedAndAnEditKeepsWhatTheDialogDoesNotShow() {
        // Status, both timestamps and the milestones are fields the edit dialog is expected not to
        // show, so they must survive the save.
        goals(Goal(name = "Learn Spanish", status = "done", createdAt = 1234L, completedAt = 5678L,
            milestones = mutableListOf(Milestone(title = "A1 course", done = true))))
        open("Goals")
        app.button("Edit").performScrollTo().performClick()
        // The name field is found by its current text and replaced.
        app.inDialog("Learn Spanish").performTextReplacement("Learn Italian")
        app.inDialog("Save").performClick()
        // Looked up under the new name; the following asserts prove the hidden fields came through
        // unchanged.
        val old = goal("Learn Italian")
        assertEquals(listOf("A1 course"), old.milestones.map { it.title })
        assertEquals(Triple("done", 5678L, 1234L), Triple(old.status, old.completedAt, old.createdAt))

        app.onNodeWithText("+ NEW GOAL").performScrollTo().performClick()
        app.inDialog("Goal").performTextInput("Run a marathon")
        // Opens the Timeframe menu; the option is picked inside the popup so that the Yearly
        // filter chip behind the dialog is not matched.
        app.inDialog("Timeframe").performScrollTo().performClick()
        app.onNode(hasText("Yearly") and hasAnyAncestor(isPopup())).performClick()
        app.inDialog("Target").performTextInput("42")
        app.inDialog("Unit").performTextInput("km")
        app.inDialog("Save").performClick()
        val added = goal("Run a marathon")
        // The Yearly label is stored as "year", and the typed "42" as 42.0.
        assertEquals("year", added.timeframe); assertEquals(42.0, added.target, 0.0); assertEquals("km", added.unit)
        assertEquals(null, added.projectId)
        // A new goal's current value is 0, so the card reads "0 / 42 km".
        app.onAllNodesWithText("0 / 42 km").onFirst().assertExists()
    }

    @Test
    fun goalIsCompletedArchivedReactivatedAndDeletedBehindTheConfirmation() {
        goals(Goal(name = "Tidy the attic"))
        open("Goals")

        // Completing sets the status to "done" and stamps completedAt; both are checked once the
        // snackbar has gone.
        app.button("Done").performScrollTo().performClick()
        app.mainClock.advanceTimeBy(6_000)   // the "Completed" snackbar goes
        assertEquals("done", goal("Tidy the attic").status); assertTrue(goal("Tidy the attic").completedAt != null)
        // The card's merged node carries both the name and the Completed label.
        app.onNode(hasText("Tidy the attic") and hasText("Completed")).assertExists()
        // Reopening sets the status back to "active" and clears completedAt to null.
        app.button("Reopen").performScrollTo().performClick()
        assertEquals("active", goal("Tidy the attic").status); assertEquals(null, goal("Tidy the attic").completedAt)
        // An archived goal leaves the default view, so the Archived chip is needed to reach it
        // again.
        app.button("Archive").performScrollTo().performClick()
        assertEquals("archived", goal("Tidy the attic").status)
        app.onNodeWithText("Tidy the attic").assertDoesNotExist()
        chip("Archived").performScrollTo().performClick()
        app.button("Reopen").performScrollTo().performClick()
        assertEquals("active", goal("Tidy the attic").status)

        // The goal is active again, so the All view is needed for its Delete button to be on
        // screen.
        chip("All").performScrollTo().performClick()
        app.button("Delete").performScrollTo().performClick()
        app.inDialog("Delete goal?").assertExists()
        // inDialog picks the confirmation's Delete, not the card's Delete button.
        app.inDialog("Delete").performClick()
        assertTrue(store.state.goals.isEmpty())
        app.onNodeWithText("Tidy the attic").assertDoesNotExist()
    }

    @Test
    fun goalDetailUpdatesValueMilestonesAndLinkedTasks() {
        goals(Goal(name = "Get fit"))
        // The id is captured once; it links the task added below and drives updateGoal, while goal
        // objects are fetched again.
        val id = store.state.goals.single().id
        open("Goals")
        app.onNodeWithText("Get fit").performScrollTo().performClick()
        // The empty-milestones hint must be present before any milestone is added.
        app.onNodeWithText("No milestones. Tickable steps make a big goal feel doable.").performScrollTo()

        app.onNodeWithText("Add a milestone").performScrollTo().performTextInput("Buy shoes")
        app.button("Add").performScrollTo().performClick()
        app.onAllNodesWithText("0 / 1 milestones").onFirst().assertExists()
        // Destructuring takes the first two clickables on the row, left to right, and throws if
        // there are fewer than two.
        val (check, remove) = rowButtons("Buy shoes")
        check.performScrollTo().performClick()
        assertTrue(goal("Get fit").milestones.single().done)
        app.onAllNodesWithText("1 / 1 milestones").onFirst().assertExists()
        // With one milestone out of one done, the detail shows 100%.
        app.onAllNodesWithText("100%").onFirst().assertExists()
        remove.performScrollTo().performClick()
        assertTrue(goal("Get fit").milestones.isEmpty())

        // A task linked by goalId is added to the list directly; touch() follows so that the
        // detail counts it.
        store.state.tasks.add(Task(title = "Morning run", goalId = id)); store.touch()
        app.onAllNodesWithText("0 / 1 linked tasks").onFirst().assertExists()
        // Tapping a linked task opens the task editor, which is then cancelled.
        app.onNodeWithText("Morning run").performScrollTo().performClick()
        app.onNodeWithText("Edit task").assertExists()
        app.onNodeWithText("Cancel").performClick()

        app.onNodeWithText("+ New task").performScrollTo().performClick()
        app.onNodeWithText("New task").assertExists()
        // The new-task dialog comes with this goal already chosen; the label and the value share
        // one merged node.
        app.onNode(hasText("Goal") and hasText("Get fit")).assertExists()
        app.onNodeWithText("Cancel").performClick()

        // Target and unit are set through the store; typing 4 then gives "4 / 10 km" and 4 ÷ 10 =
        // 40%.
        store.updateGoal(id) { target = 10.0; unit = "km" }
        app.onNode(hasText("Current value")).performScrollTo().performTextReplacement("4")
        app.button("Save").performScrollTo().performClick()
        assertEquals(4.0, goal("Get fit").current, 0.0)
        app.onAllNodesWithText("4 / 10 km").onFirst().assertExists()
        app.onAllNodesWithText("40%").onFirst().assertExists()
    }

    // ── Notes ──

    @Test
    fun notesListPinnedFirstWithSearchAndKindFilter() {
        // Groceries is pinned and oldest; the other two are unpinned with updatedAt 3 and 2. The
        // expected order is pinned first, then newest first: Groceries, Standup, App idea.
        memos(
            Memo(title = "Groceries", body = "milk\neggs", kind = "list", pinned = true, updatedAt = 1L),
            Memo(title = "Standup", body = "Blocked on review", kind = "meeting", tags = mutableListOf("work"), updatedAt = 3L),
            Memo(title = "App idea", body = "A planner for cats", kind = "idea", updatedAt = 2L),
        )
        open("Notes")
        val tops = listOf("Groceries", "Standup", "App idea").map { top(it) }
        // The order holds only if the y offsets already rise in list order.
        assertEquals(tops.sorted(), tops)
        // The Standup card's merged node shows the tag with '#', the kind label and a preview of
        // the body.
        app.onNode(hasText("Standup") and hasText("#work") and hasText("Meeting") and hasText("Today") and hasText("Blocked on review")).assertExists()

        // The search box is the only text field on screen; "cats" matches only App idea's body.
        app.onNode(hasSetTextAction()).performTextInput("cats")
        app.onNodeWithText("App idea").assertExists()
        app.onNodeWithText("Standup").assertDoesNotExist()
        app.onNode(hasContentDescription("Clear search")).performClick()

        // chip() takes the first clickable labelled Meeting, because the Standup card shows the
        // same word.
        chip("Meeting").performScrollTo().performClick()
        app.onNodeWithText("Standup").assertExists()
        app.onNodeWithText("Groceries").assertDoesNotExist()
        app.onNodeWithText("App idea").assertDoesNotExist()
    }

    @Test
    fun newNoteTakesItsTitleFromTheBodyAndAnEditIsSaved() {
        memos()
        open("Notes")
        app.onNodeWithText("+ New note").performClick()
        // The body is two lines and no title is typed; the first line becomes the title.
        app.inDialog("Body").performTextInput("Call the bank\nabout the loan")
        app.onNode(hasText("Idea") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        // "money, #home" is saved as ["money", "home"]: split on commas, trimmed, with the '#'
        // removed.
        app.inDialog("Tags, comma separated").performTextInput("money, #home")
        app.inDialog("Save").performClick()
        val m = store.state.memos.single()
        assertEquals(listOf("Call the bank", "idea", listOf("money", "home")), listOf(m.title, m.kind, m.tags))
        // Only the id is kept, because the note object is fetched again after the edit.
        val id = m.id

        app.onNodeWithText("Call the bank").performScrollTo().performClick()
        app.inDialog("Edit note").assertExists()
        // The tags come back joined with ", " and without the '#'.
        app.inDialog("money, home").assertExists()
        // The title is cleared so that it is taken again from the new body's first line, "Pay
        // rent".
        app.inDialog("Call the bank").performTextReplacement("")
        app.inDialog("Call the bank\nabout the loan").performTextReplacement("Pay rent\nbefore Friday")
        app.inDialog("Save").performClick()
        assertEquals("Pay rent", store.state.memos.single { it.id == id }.title)
        app.onNodeWithText("Pay rent").assertExists()
    }

    @Test
    fun noteIsPinnedUnpinnedAndDeletedBehindTheConfirmation() {
        // Neither note is pinned, so the one with the larger updatedAt is listed first.
        memos(Memo(title = "Older", updatedAt = 1L), Memo(title = "Newer", updatedAt = 2L))
        open("Notes")
        assertTrue(top("Newer") < top("Older"))

        // The Pin button is the one inside the Older card.
        app.onNode(hasContentDescription("Pin") and hasAnyAncestor(hasText("Older"))).performScrollTo().performClick()
        assertTrue(memo("Older").pinned)
        // Pinning moves Older above Newer even though it is older.
        assertTrue(top("Older") < top("Newer"))
        // Only one note is pinned, so exactly one Unpin button exists.
        app.onNode(hasContentDescription("Unpin")).performScrollTo().performClick()
        assertTrue(!memo("Older").pinned)

        app.onNodeWithText("Older").performScrollTo().performClick()
        app.onNode(hasContentDescription("Delete")).performClick()
        app.inDialog("Delete note?").assertExists()
        // onFirst picks one node when several nodes in the dialog carry the Delete label.
        app.onAllNodes(hasText("Delete") and hasAnyAncestor(isDialog())).onFirst().performClick()
        assertEquals(listOf("Newer"), store.state.memos.map { it.title })
        app.onNodeWithText("Older").assertDoesNotExist()
        // The deletion also closes the note editor.
        app.onNodeWithText("Edit note").assertDoesNotExist()
    }
}
