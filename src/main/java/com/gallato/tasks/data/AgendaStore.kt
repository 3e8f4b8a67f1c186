/*
 * Keeps the whole agenda (tasks, projects, events, habits, sessions, reminders, goals, memos, day
 * logs) as one mutable AppState in memory, loads it once in init and writes it back either 220 ms
 * after the last change or at once through saveNow. Most mutators edit state in place and end with
 * touch, which raises the Compose-observed version, queues the debounced save and runs the
 * onChange callback and registered listeners. The planning helpers build a working window and busy
 * intervals from events and timed tasks, then find quarter-hour-aligned free gaps; autoSchedule,
 * planDay, carryOver and moveTaskTo use them to set a task's scheduled day and time. The pomodoro
 * countdown lives in a separate TimerState persisted to SharedPreferences rather than to AppState,
 * and is always measured against an absolute endsAt deadline so elapsed time survives pauses in
 * ticking.
 */
package com.gallato.tasks.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.content.FileProvider
import com.gallato.tasks.notify.Notifications
import com.gallato.tasks.notify.ReminderScheduler
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Holds the app state in memory and persists it through AgendaStorage.
 * Mutations bump a version counter (Compose invalidation) and schedule a
 * debounced save. Planning helpers (timeboxing / rescheduling) live here too.
 */
class AgendaStore(private val context: Context) {

    /**
     * Single optional callback run by touch after the save has been queued; changeListeners get
     * the same notification, so several observers can coexist.
     */
    var onChange: (() -> Unit)? = null
    /**
     * Receives the notification title and body joined with " · " when a countdown reaches zero in
     * completeTimer.
     */
    var onTimerComplete: ((String) -> Unit)? = null
    /**
     * Runs through notifyTimerChanged together with timerListeners; plain per-second ticks and
     * applySyncedTimer only raise version and do not call it.
     */
    var onTimerChanged: (() -> Unit)? = null

    /**
     * Replaced as a whole by load, importJson, replaceState and the reset methods; every other
     * method mutates this object and its lists in place, so a reference to an older AppState stops
     * seeing updates after a replacement.
     */
    var state: AppState = AppState()
        private set

    /**
     * Backing Compose int state: reading version inside composition subscribes to it, and each
     * increment invalidates those readers even though AppState itself is not observable.
     */
    private val versionState = mutableIntStateOf(0)
    var version: Int
        get() = versionState.intValue
        private set(value) { versionState.intValue = value }

    /**
     * Countdown state kept apart from AppState; it is saved under the "state" key of the
     * "agenda-timer" preferences, not in the agenda JSON.
     */
    val timer = TimerState()

    /**
     * Listeners can only be added; there is no removal, so each registered lambda stays for the
     * lifetime of the store.
     */
    private val changeListeners = mutableListOf<() -> Unit>()
    private val timerListeners = mutableListOf<() -> Unit>()
    fun addChangeListener(listener: () -> Unit) { changeListeners += listener }
    fun addTimerListener(listener: () -> Unit) { timerListeners += listener }
    /**
     * Common end of task, project, event, habit, goal and memo mutations, in this order: version
     * bump, debounced save, callbacks; listeners therefore run after the save is queued but before
     * it is written.
     */
    fun touch() {
        version++
        scheduleSave()
        onChange?.invoke()
        changeListeners.forEach { it() }
    }
    private fun notifyTimerChanged() {
        onTimerChanged?.invoke()
        timerListeners.forEach { it() }
    }

    /**
     * Holds the pending debounced write; cancelling it restarts the 220 ms wait in scheduleSave
     * and keeps saveNow from being followed by a second write.
     */
    private var saveJob: Job? = null
    /**
     * SupervisorJob keeps one failed save coroutine from cancelling the scope, so later saves can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs: SharedPreferences =
        context.getSharedPreferences("agenda-timer", Context.MODE_PRIVATE)

    /**
     * Order matters: loaded data is normalised before the seeded check; a null from load leaves
     * the default AppState, which is seeded and written synchronously. Reminders are rescheduled
     * only after normalisation has dropped blank and long-fired ones, and the timer is restored
     * last because it reads pomodoro lengths from state.settings.
     */
    init {
        AgendaStorage.load(context)?.let { state = it }
        normaliseState()
        if (!state.seeded) {
            seed()
            saveNow()
        }
        Notifications.ensureChannel(context)
        ReminderScheduler.rescheduleAll(context, pendingReminders())
        restoreTimer()
    }

    /**
     * Debounce: every call cancels the previous pending job, so a burst of mutations yields one
     * write 220 ms after the last of them. The JSON snapshot is taken on Dispatchers.Main through
     * withContext; only the file write runs on the IO dispatcher.
     */
    private fun scheduleSave() {
        saveJob?.cancel()
        saveJob = scope.launch {
            delay(220)
            AgendaStorage.save(context, withContext(Dispatchers.Main) { exportJson() })
        }
    }

    /**
     * Synchronous write on the calling thread; the pending debounced job is cancelled first
     * because this write already contains its changes.
     */
    fun saveNow() {
        saveJob?.cancel()
        AgendaStorage.save(context, state)
    }

    fun exportJson(): String = AgendaStorage.exportJson(state)

    /**
     * A parsed payload with neither tasks nor projects returns false, so an empty or unrelated
     * JSON object cannot wipe the agenda; any exception during parsing or applying also returns
     * false. On success the data is normalised, marked seeded so init never injects the demo over
     * it, written immediately and its reminders handed to ReminderScheduler.
     */
    fun importJson(text: String): Boolean {
        return try {
            val incoming = AgendaStorage.parse(text)
            if (incoming.tasks.isEmpty() && incoming.projects.isEmpty()) return false
            state = incoming
            normaliseState()
            state.seeded = true
            saveNow()
            ReminderScheduler.rescheduleAll(context, pendingReminders())
            touch()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Same pipeline as importJson without parsing or the emptiness check, so an empty AppState is
     * accepted here.
     */
    fun replaceState(next: AppState) {
        state = next
        normaliseState()
        state.seeded = true
        saveNow()
        ReminderScheduler.rescheduleAll(context, pendingReminders())
        touch()
    }

    /**
     * seed sets seeded = true itself, which is why no flag is set here.
     */
    fun resetWithDemo() {
        state = AppState(); seed(); saveNow(); touch()
    }

    /**
     * Setting seeded stops init from seeding the demo into this empty agenda on the next launch.
     */
    fun resetEmpty() {
        state = AppState()
        state.seeded = true
        saveNow(); touch()
    }

    /** Normalise schema + referential hygiene. */
    private fun normaliseState() {
        // The schema number is forced to 2 whatever value was loaded.
        state.schema = 2
        state.tasks.forEach { normaliseTask(it) }
        var maxOrder = 0
        // Tasks with a non-positive order get ++maxOrder, where maxOrder is the running maximum of
        // positive orders met so far in list order; orders [3, 0, 5, 0] become [3, 4, 5, 6].
        state.tasks.forEach {
            if (it.order <= 0) { it.order = ++maxOrder } else if (it.order > maxOrder) maxOrder = it.order
        }
        // Tag history is rebuilt from every task's tags; rememberTag skips case-insensitive
        // duplicates, so repeating this on each load only adds tags not seen before.
        state.tasks.forEach { t -> t.tags.forEach { rememberTag(it) } }

        // Priority links must point at existing, distinct tasks.
        val ids = state.tasks.map { it.id }.toSet()
        state.priorityLinks.removeAll { it.from !in ids || it.to !in ids || it.from == it.to }
        // Clean dangling blockedBy refs.
        state.tasks.forEach { t -> t.blockedBy.removeAll { it !in ids || it == t.id } }
        // Drop reminders without a title.
        state.reminders.removeAll { it.title.isBlank() }

        // Drop reminders that fired more than 30 days ago.
        val cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
        // firedAt is epoch milliseconds and the cutoff is now minus 30 days (2,592,000,000 ms);
        // reminders that have not fired have a null firedAt and are kept.
        state.reminders.removeAll { r -> r.firedAt.let { it != null && it < cutoff } }

        // Drop empty sessions.
        state.sessions.removeAll { it.minutes <= 0 }
    }

    // ── Basic queries ──

    fun today() = Dates.today()
    fun addDays(key: String, n: Long) = Dates.addDays(key, n)
    fun diffDays(from: String, to: String) = Dates.diffDays(from, to)
    fun relativeDay(key: String?) = Dates.relativeDay(key)
    fun fmtMinutes(minutes: Number?) = Dates.fmtMinutes(minutes)
    /**
     * The week helpers pass the user's weekStart setting to Dates, so which day opens a week
     * follows settings.
     */
    fun startOfWeek(key: String) = Dates.startOfWeek(key, state.settings.weekStart)
    fun daysOfWeek(key: String) = Dates.daysOfWeek(key, state.settings.weekStart)

    /**
     * Tags are stored trimmed and without one leading "#"; matching is case-insensitive, so
     * "Design" is skipped when "design" is already stored and the first spelling seen is kept.
     * After each add the history is capped at 300 entries by dropping the oldest, at index 0.
     */
    fun rememberTag(tag: String) {
        val clean = tag.trim().removePrefix("#")
        if (clean.isEmpty()) return
        if (state.tagHistory.any { it.equals(clean, ignoreCase = true) }) return
        state.tagHistory.add(clean)
        if (state.tagHistory.size > 300) state.tagHistory.removeAt(0)
    }

    /**
     * Returns a sorted copy ordered by lowercase text; the stored list stays in insertion order,
     * which the 300-entry cap depends on.
     */
    fun allTags(): List<String> =
        state.tagHistory.sortedBy { it.lowercase() }

    // ── Planning engine ──

    fun blockMinutes(t: Task): Int = maxOf(15, if (t.estimate > 0) t.estimate else 30)

    /** [workingStart, workingEnd) for a date; today starts no earlier than the next 15-minute mark. */
    fun workWindow(dateKey: String): Pair<Int, Int> {
        // Defaults of 08:00 (480) and 19:00 (1140) apply when Dates.toMinutes yields null for the
        // settings.
        val a = Dates.toMinutes(state.settings.workStart) ?: 8 * 60
        var b = Dates.toMinutes(state.settings.workEnd) ?: 19 * 60
        // A window ending at or before its start is replaced by one hour, capped at 23:59: start
        // 22:30 (1350) with end 21:00 gives [1350, 1410).
        if (b <= a) b = minOf(23 * 60 + 59, a + 60)
        // (now + 14) / 15 * 15 rounds up to the next quarter hour: at 10:07 (607) it gives 615
        // (10:15), and at 10:15 it stays 615. Once now is past the work end, start exceeds b and
        // the window is empty.
        val start = if (dateKey == today()) maxOf(a, (Dates.nowMinutes() + 14) / 15 * 15) else a
        return Pair(start, b)
    }

    /**
     * Busy intervals in minutes since midnight: events on the date with both times parsable and
     * end after start, plus open timed tasks for that day. A task block lasts blockMinutes
     * (estimate, or 30 when unset, never under 15) and is clipped at 1440. exceptId leaves out the
     * task being placed so it does not block itself; intervals may overlap and are only sorted by
     * start.
     */
    fun busyOn(dateKey: String, exceptId: String? = null): List<Pair<Int, Int>> {
        val busy = mutableListOf<Pair<Int, Int>>()
        state.events.filter { it.date == dateKey }.forEach { e ->
            val s = Dates.toMinutes(e.start); val en = Dates.toMinutes(e.end)
            if (s != null && en != null && en > s) busy += Pair(s, en)
        }
        state.tasks.forEach { t ->
            if (t.id == exceptId || t.status == "done" || t.time.isNullOrBlank()) return@forEach
            // scheduled takes precedence over due, so a task due today but scheduled tomorrow
            // blocks tomorrow only.
            val day = t.scheduled ?: t.due
            if (day == dateKey) {
                val s = Dates.toMinutes(t.time)
                if (s != null) busy += Pair(s, minOf(24 * 60, s + blockMinutes(t)))
            }
        }
        return busy.sortedBy { it.first }
    }

    /** Minutes taken on a day by events and timed open tasks (overlaps count twice). */
    fun scheduledMinutes(dateKey: String): Int = busyOn(dateKey).sumOf { it.second - it.first }

    /**
     * totalMinutes is all selected work for the day; feasibleMinutes is the part that fits.
     */
    data class DayPlan(val totalMinutes: Int, val feasibleMinutes: Int)

    /**
     * The day's open work (tasks up to priority rank maxRank; 3 takes all) against what fits:
     * timed tasks hold their slot, untimed ones fit into the free minutes of the working window.
     */
    fun schedule(dateKey: String, maxRank: Int): DayPlan {
        /**
         * priorityRank maps high to 0, med to 1, low to 2 and anything else to 3, so maxRank 0
         * keeps only high-priority tasks and 3 keeps everything.
         */
        val work = state.tasks.filter {
            it.status != "done" && (it.scheduled ?: it.due) == dateKey && priorityRank(it.priority) <= maxRank
        }
        val (a, b) = workWindow(dateKey)
        /**
         * Sweeps busy intervals with a cursor that only moves forward, adding each gap up to the
         * next start clipped at the window end; taking the max end merges overlaps. Window
         * 480–1140 with busy [540, 555) and [660, 750) gives free = 60 + 105 + 390 = 555.
         */
        var cursor = a; var free = 0
        for ((bs, be) in busyOn(dateKey)) {
            if (bs > cursor) free += maxOf(0, minOf(bs, b) - cursor)
            cursor = maxOf(cursor, be)
        }
        free += maxOf(0, b - cursor)
        /**
         * Timed tasks count as feasible in full because they already hold a slot, and their blocks
         * are already among the busy intervals; only untimed minutes are capped by free time.
         * Timed 30, untimed 105 and free 90 give DayPlan(135, 120).
         */
        val timed = work.filter { !it.time.isNullOrBlank() }.sumOf { blockMinutes(it) }
        val untimed = work.filter { it.time.isNullOrBlank() }.sumOf { blockMinutes(it) }
        return DayPlan(timed + untimed, timed + minOf(untimed, free))
    }

    /**
     * Returns the first quarter-hour-aligned start where `minutes` fits before the window end
     * without overlapping a busy interval, or null. Window 480–1140 with busy [540, 555) and [555,
     * 600): 60 minutes returns 480, while 90 minutes moves the cursor to 555, then to 600, and
     * returns 600 (10:00).
     */
    fun findFreeStart(dateKey: String, minutes: Int, exceptId: String? = null): Int? {
        val (a, b) = workWindow(dateKey)
        var cursor = (a + 14) / 15 * 15
        if (cursor + minutes > b) return null
        for ((bs, be) in busyOn(dateKey, exceptId)) {
            // Intervals ending at or before the cursor are already behind it, including any that
            // finish before the window opens.
            if (be <= cursor) continue
            if (bs - cursor >= minutes) return cursor
            // After a conflict the cursor jumps past the blocking interval's end and is rounded up
            // to a quarter hour, so every returned start stays 15-minute aligned.
            cursor = maxOf(cursor, be).let { (it + 14) / 15 * 15 }
            if (cursor + minutes > b) return null
        }
        return if (cursor + minutes <= b) cursor else null
    }

    /** Latest start that keeps `minutes` inside the working window (validity check). */
    fun latestStart(dateKey: String, minutes: Int): Int? {
        val (_, b) = workWindow(dateKey)
        // b - minutes is rounded down to a quarter hour: window end 1140 with a 50-minute block
        // gives 1090, then 1080 (18:00). Neither the window start nor busy intervals are checked;
        // callers compare against their own earliest start.
        val latest = (b - minutes) / 15 * 15
        return if (latest >= 0) latest else null
    }

    /** Place a task at the first free gap, trying its due day first and then earlier days back to today. */
    fun autoSchedule(t: Task): String? {
        // Done tasks are never placed.
        if (t.status == "done") return null
        val needed = blockMinutes(t)
        // Starts from the due day unless it is missing or already past, then from today; day keys
        // are compared as strings, which orders them correctly for the zero-padded year-month-day
        // form that notBefore is validated against.
        var day = t.due?.let { if (it < today()) null else it } ?: today()
        // Day distance from today to the target day, floored at 0 and capped at 365.
        val maxBack = minOf(365L, maxOf(0L, Dates.diffDays(today(), day)))
        // Walks from the target day back toward today, so the latest day with room wins: a task
        // due in three days tries today+3, +2, +1, then today, skipping days before notBefore. On
        // success scheduled and time are written in place and the caller is left to call touch.
        for (back in maxBack downTo 0L) {
            val dk = Dates.addDays(today(), back)
            val notBefore = t.notBefore
            if (notBefore != null && dk < notBefore) continue
            val start = findFreeStart(dk, needed, t.id)
            if (start != null) {
                t.scheduled = dk
                t.time = Dates.fromMinutes(start)
                return dk
            }
        }
        return null
    }

    /** Plan today's open tasks that have no time yet, highest priority first. */
    fun planDay(): Int {
        // Picks open untimed tasks scheduled or due today and places them in priority order, so
        // high-priority work claims gaps first; each placement writes its time at once and so
        // shows up in busyOn for the next task. A task scheduled today but due later is placed
        // from its due day backward and may leave today. touch runs only if something was placed.
        val d = today(); var count = 0
        state.tasks
            .filter { it.status != "done" && it.time.isNullOrBlank() && (it.scheduled == d || it.due == d) }
            .sortedBy { priorityRank(it.priority) }
            .forEach { if (autoSchedule(it) != null) count++ }
        if (count > 0) touch()
        return count
    }

    // ── Tasks ──

    fun task(id: String) = state.tasks.firstOrNull { it.id == id }
    fun openTasks() = state.tasks.filter { it.status != "done" }
    /**
     * One above the highest order in use, or 1 for an empty list.
     */
    fun nextOrder(): Int = (state.tasks.maxOfOrNull { it.order } ?: 0) + 1

    /**
     * Clears fields that fail validation instead of rejecting the task: energy other than deep or
     * light, times Dates.toMinutes cannot parse, and a notBefore not shaped as four digits, dash,
     * two digits, dash, two digits. postponeCount is floored at 0, and blockedBy loses duplicates
     * and the task's own id.
     */
    fun normaliseTask(t: Task) {
        if (t.energy != "deep" && t.energy != "light") t.energy = null
        t.postponeCount = maxOf(0, t.postponeCount)
        if (t.time != null && Dates.toMinutes(t.time) == null) t.time = null
        if (t.dueTime != null && Dates.toMinutes(t.dueTime) == null) t.dueTime = null
        t.notBefore?.let { if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(it)) t.notBefore = null }
        t.repeat = normaliseRepeat(t.repeat)
        t.blockedBy = t.blockedBy.distinct().filter { it != t.id }.toMutableList()
    }

    /**
     * "every" keeps n within 1..365 and turns any unit other than week into day; "weekly" keeps
     * distinct sorted day indexes 0..6 and falls back to [1] when none remain; "daily", "weekdays"
     * and "monthly" drop all parameters; any other kind removes the rule. Valid kinds get a fresh
     * RepeatRule.
     */
    fun normaliseRepeat(r: RepeatRule?): RepeatRule? {
        if (r == null) return null
        return when (r.kind) {
            "every" -> RepeatRule("every", r.n.coerceIn(1, 365), if (r.unit == "week") "week" else "day")
            "weekly" -> {
                val days = r.days.filter { it in 0..6 }.distinct().sorted()
                RepeatRule("weekly", 1, null, if (days.isEmpty()) mutableListOf(1) else days.toMutableList())
            }
            "daily", "weekdays", "monthly" -> RepeatRule(r.kind)
            else -> null
        }
    }

    /**
     * Unsaved template that is not added to state; its order is computed against the current list
     * only, so two drafts made before either is saved get the same number.
     */
    fun draftTask(due: String? = today()) = Task(
        due = due, order = nextOrder(),
    )

    /**
     * With schedule on and an open task, a missing due becomes today; a timed task keeps its time
     * and gets scheduled = due when unset, while an untimed one goes through autoSchedule, which
     * may leave it unplaced. With schedule off the task is stored as given apart from
     * normalisation and a missing order.
     */
    fun addTask(t: Task, schedule: Boolean = true): Task {
        normaliseTask(t)
        t.order = if (t.order > 0) t.order else nextOrder()
        if (schedule && t.status != "done") {
            if (t.due == null) t.due = today()
            if (!t.time.isNullOrBlank()) { if (t.scheduled == null) t.scheduled = t.due } else autoSchedule(t)
        }
        state.tasks.add(t); t.tags.forEach { rememberTag(it) }; touch(); return t
    }

    /**
     * Runs the caller's block on the live task, then normalises it, records its tags and reacts to
     * a status change: entering done stamps completedAt, clears the Top 3 flag and removes the id
     * from every day's MIT list, advances the streak and spawns the next repeat; leaving done
     * clears completedAt. Unknown ids return without any change.
     */
    fun updateTask(id: String, block: Task.() -> Unit) {
        val t = task(id) ?: return
        val wasDone = t.status == "done"
        t.block()
        normaliseTask(t)
        t.tags.forEach { rememberTag(it) }
        if (t.status == "done" && !wasDone) {
            t.completedAt = System.currentTimeMillis()
            t.mit = false
            // The mits map holds nullable lists, hence the safe call on each value.
            state.mits.values.forEach { it?.remove(id) }
            bumpStreak()
            // The next instance is added before the single touch below, so one save covers both.
            t.repeat?.let { spawnRepeat(t) }
        } else if (t.status != "done" && wasDone) t.completedAt = null
        // keep scheduled coherent with due
        val due = t.due; val sched = t.scheduled
        // scheduled is pulled back to due when it lies after it (compared as day-key strings); a
        // timed task with no scheduled day gets scheduled = due.
        if (due != null && sched != null && sched > due) t.scheduled = due
        else if (due != null && sched == null && t.time != null) t.scheduled = due
        touch()
    }

    fun toggleTask(id: String) = updateTask(id) {
        status = if (status == "done") "todo" else "done"
    }

    /**
     * New ids go through addTask with schedule off, so the editor's day and time are kept and
     * nothing is auto-placed. Existing tasks get every editable field from the draft through
     * updateTask, so completion side effects still fire and a null due becomes today; spent,
     * createdAt, completedAt and postponeCount are not copied and keep their stored values.
     */
    fun saveTask(draft: Task) {
        val existing = state.tasks.any { it.id == draft.id }
        if (!existing) { addTask(draft, schedule = false); return }
        updateTask(draft.id) {
            title = draft.title; notes = draft.notes; projectId = draft.projectId
            tags = draft.tags.toMutableList(); priority = draft.priority
            due = draft.due ?: today(); dueTime = draft.dueTime; time = draft.time
            scheduled = draft.scheduled; locked = draft.locked; estimate = draft.estimate
            subtasks = draft.subtasks; status = draft.status; mit = draft.mit
            repeat = draft.repeat; energy = draft.energy; goalId = draft.goalId; notBefore = draft.notBefore
            order = draft.order; blockedBy = draft.blockedBy.toMutableList()
            attachments = draft.attachments
        }
    }

    fun setStatus(id: String, status: String) {
        if (status !in listOf("todo", "doing", "done")) return
        updateTask(id) { this.status = status }
    }

    /**
     * Attachment files are removed first, while the task is still in the list, then every
     * reference to the id: its focus sessions, MIT entries, priority links and other tasks'
     * blockedBy lists.
     */
    fun deleteTask(id: String) {
        state.tasks.filter { it.id == id }.forEach { t -> t.attachments.forEach { a -> deleteAttachmentFile(a) } }
        state.tasks.removeAll { it.id == id }
        state.sessions.removeAll { it.taskId == id }
        state.mits.values.forEach { it?.remove(id) }
        state.priorityLinks.removeAll { it.from == id || it.to == id }
        state.tasks.forEach { it.blockedBy.remove(id) }
        touch()
    }

    /** Deletes every completed task through deleteTask, so their attachments and Top 3 entries go too. */
    fun removeDoneTasks() {
        // Ids are collected into a new list before deleting, so deleteTask can edit state.tasks
        // freely; each deletion calls touch, but the debounce folds them into one write.
        state.tasks.filter { it.status == "done" }.map { it.id }.forEach { deleteTask(it) }
    }

    fun cloneTask(id: String): Task? {
        val t = task(id) ?: return null
        val copy = t.copy(
            id = newId("t"), title = "${t.title} (copy)", tags = t.tags.toMutableList(), status = "todo", spent = 0,
            subtasks = t.subtasks.map { it.copy(id = newId("s"), done = false) }.toMutableList(),
            mit = false, blockedBy = mutableListOf(), attachments = mutableListOf(),
            createdAt = System.currentTimeMillis(), completedAt = null, order = nextOrder(),
        )
        state.tasks.add(copy); autoSchedule(copy); touch(); return copy
    }

    // Subtasks
    fun addSubtask(taskId: String, title: String) {
        // Blank titles are ignored and the stored title is trimmed.
        val text = title.trim(); if (text.isEmpty()) return
        task(taskId)?.let { it.subtasks.add(Subtask(title = text)); touch() }
    }
    fun toggleSubtask(taskId: String, subId: String) {
        val s = task(taskId)?.subtasks?.firstOrNull { it.id == subId } ?: return
        s.done = !s.done; touch()
    }
    fun removeSubtask(taskId: String, subId: String) {
        task(taskId)?.let { it.subtasks.removeAll { s -> s.id == subId }; touch() }
    }

    // Most important tasks per day (at most three)
    fun setMit(taskId: String, on: Boolean, dateKey: String = today()) {
        // Works on a copy of the day's list and keeps at most three ids, so adding a fourth id
        // when three are set appends it and then take(3) drops it.
        val list = (state.mits[dateKey] ?: emptyList()).toMutableList()
        if (on) { if (taskId !in list) list.add(taskId) } else list.remove(taskId)
        state.mits[dateKey] = list.take(3).toMutableList()
        // Task.mit mirrors list membership only for today's list; setting a MIT for another day
        // leaves the flag as it was.
        task(taskId)?.let { if (dateKey == today()) it.mit = taskId in state.mits[dateKey]!! }
        touch()
    }
    /**
     * Ids without a matching task are skipped.
     */
    fun mitsFor(dateKey: String): List<Task> =
        (state.mits[dateKey] ?: emptyList()).mapNotNull { task(it) }

    /**
     * Does nothing when the day has no list or the task is not in it; ids of missing tasks are
     * dropped first. The task is reinserted before beforeId, or at the end when beforeId is null
     * or absent: moving C before A in [A, B, C] gives [C, A, B].
     */
    fun moveMit(taskId: String, beforeId: String?, dateKey: String = today()) {
        val list = (state.mits[dateKey] ?: return).filter { task(it) != null }.toMutableList()
        if (taskId !in list) return
        list.remove(taskId)
        val at = if (beforeId != null) list.indexOf(beforeId).let { if (it < 0) list.size else it } else list.size
        list.add(at, taskId)
        state.mits[dateKey] = list.take(3).toMutableList()
        touch()
    }

    // ── Filtering / sorting / reorder ──

    fun isDone(t: Task) = t.status == "done"
    /**
     * Overdue means open with a due day key sorting before today's.
     */
    fun isOverdue(t: Task): Boolean {
        val due = t.due
        return due != null && !isDone(t) && due < today()
    }
    fun dueToday(t: Task) = t.due == today() && !isDone(t)

    /**
     * Missing due dates sort as "9999", after any real day key, and unknown priority strings rank
     * with "none". An unrecognised mode falls back to manual order; every branch returns a new
     * list.
     */
    fun sortTasks(list: List<Task>, mode: String): List<Task> {
        val prio = mapOf("high" to 0, "med" to 1, "low" to 2, "none" to 3)
        return when (mode) {
            "priority" -> list.sortedWith(compareBy({ prio[it.priority] ?: 3 }, { it.due ?: "9999" }))
            "due" -> list.sortedWith(compareBy({ it.due ?: "9999" }, { it.createdAt }))
            "title" -> list.sortedBy { it.title.lowercase() }
            "created" -> list.sortedByDescending { it.createdAt }
            else -> list.sortedBy { it.order }
        }
    }

    /**
     * Matches due only, whereas busyOn and schedule prefer scheduled.
     */
    fun tasksOn(dateKey: String): List<Task> = state.tasks.filter { it.due == dateKey }

    /**
     * postponeCount rises only when the new day sorts after the current due, or when there was no
     * due; moving earlier or to the same day does not count. Locked tasks keep their scheduled day
     * and time, while unlocked ones are cleared and re-placed through autoSchedule.
     */
    fun moveTaskTo(id: String, day: String) {
        val t = task(id) ?: return
        if (t.status == "done") return
        if (t.due != null) { if (day > t.due!!) t.postponeCount++ } else t.postponeCount++
        t.due = day
        if (!t.locked) { t.scheduled = null; t.time = null; autoSchedule(t) }
        touch()
    }

    /**
     * Shifts relative to the current due, or today when none; a negative count moves the task
     * earlier without counting as a postponement.
     */
    fun postponeTask(id: String, days: Long) {
        val t = task(id) ?: return
        moveTaskTo(id, Dates.addDays(t.due ?: today(), days))
    }

    /**
     * Carry stale work forward: unfinished tasks due before toKey (and not before fromKey,
     * unless both keys are equal) move to toKey.
     */
    fun carryOver(fromKey: String, toKey: String): Int {
        var moved = 0
        state.tasks.forEach { t ->
            val due = t.due
            if (t.status == "done" || due == null) return@forEach
            // With equal keys every open task due before that day is stale; otherwise only tasks
            // due in [fromKey, toKey). fromKey = toKey = today therefore moves all overdue work to
            // today.
            val stale = if (fromKey == toKey) due < toKey else (due >= fromKey && due < toKey)
            if (stale) {
                // Each carried task counts as postponed once per call.
                t.due = toKey; t.postponeCount++
                if (!t.locked) { t.scheduled = null; t.time = null; autoSchedule(t) }
                moved++
            }
        }
        if (moved > 0) touch()
        return moved
    }

    /** Re-time a task onto a target day/time, clamped to the working window, keeping duration. */
    fun rescheduleTask(id: String, dateKey: String, time: String): Boolean {
        val t = task(id) ?: return false
        // Past days are refused, and so is any day after the task's due.
        if (dateKey < today()) return false
        if (t.due != null && dateKey > t.due!!) return false
        val needed = blockMinutes(t)
        val latest = latestStart(dateKey, needed) ?: return false
        val (a, _) = workWindow(dateKey)
        // On today the earliest start is the window start rounded up to a quarter hour; on other
        // days it is 0, so a future day accepts times before the work start.
        val earliest = if (dateKey == today()) (a + 14) / 15 * 15 else 0
        if (latest < earliest) return false
        val want = Dates.toMinutes(time) ?: 9 * 60
        // The wanted time, or 09:00 when unparsable, is clamped into [earliest, latest]: window
        // end 1140 with a 45-minute block gives latest 1095, so asking for 19:00 on a future day
        // yields 18:15. Only the window bounds are checked here, not busy intervals.
        val start = minOf(latest, maxOf(earliest, want))
        t.scheduled = dateKey
        t.time = Dates.fromMinutes(start)
        touch()
        return true
    }

    /**
     * Same ranking as sortTasks' priority mode; unknown strings rank with "none".
     */
    fun priorityRank(priority: String): Int = when (priority) {
        "high" -> 0; "med" -> 1; "low" -> 2; else -> 3
    }

    // ── Repeats ──

    fun nextRepeatDate(rule: RepeatRule?, fromKey: String): String {
        // The rule is normalised first, so values such as every 0 days become every 1 day; a null
        // or invalid rule returns fromKey unchanged.
        val r = normaliseRepeat(rule) ?: return fromKey
        return when (r.kind) {
            "every" -> Dates.addDays(fromKey, r.n.toLong() * if (r.unit == "week") 7 else 1)
            "daily" -> Dates.addDays(fromKey, 1)
            "weekdays" -> {
                // Steps one day forward, then skips days Dates.isWeekend flags, with at most 8
                // extra steps.
                var s = Dates.addDays(fromKey, 1); var guard = 0
                while (Dates.isWeekend(s) && guard < 8) { s = Dates.addDays(s, 1); guard++ }
                s
            }
            "weekly" -> {
                // Returns the first of the next 14 days whose Dates.dowOf value is among the
                // rule's days; the +7 fallback applies only when none of them matches.
                for (i in 1..14) { val d = Dates.addDays(fromKey, i.toLong()); if (Dates.dowOf(d) in r.days) return d }
                Dates.addDays(fromKey, 7)
            }
            "monthly" -> {
                // Keeps the day of the month, clamped to the next month's length: the 31st of a
                // month followed by a 30-day month lands on the 30th.
                val base = Dates.parse(fromKey)
                val next = base.plusMonths(1)
                val day = minOf(base.dayOfMonth, next.lengthOfMonth())
                Dates.ymd(next.withDayOfMonth(day))
            }
            else -> Dates.addDays(fromKey, 1)
        }
    }

    /** Spawn the next instance of a completed recurring task. */
    private fun spawnRepeat(t: Task) {
        val rule = t.repeat ?: return
        // The next date is counted from the finished task's due day, not from the day it was
        // completed; a task with no due counts from today.
        val anchor = t.due ?: today()
        val next = nextRepeatDate(rule, anchor)
        // The copy starts unscheduled and not a MIT, with fresh ids, no blockers or attachments,
        // zero spent and postponeCount reset; the repeat rule is carried over, so completing the
        // copy spawns the one after.
        val copy = t.copy(
            id = newId("t"), tags = t.tags.toMutableList(), status = "todo", due = next, scheduled = null, time = null,
            spent = 0,
            subtasks = t.subtasks.map { it.copy(id = newId("s"), done = false) }.toMutableList(),
            mit = false, blockedBy = mutableListOf(), attachments = mutableListOf(),
            postponeCount = 0, createdAt = System.currentTimeMillis(), completedAt = null, order = nextOrder(),
        )
        // autoSchedule may leave the copy unplaced; no touch here because updateTask calls it
        // after this returns.
        state.tasks.add(copy); autoSchedule(copy)
    }

    // ── Dependencies ──

    fun blockersOf(taskId: String): List<Task> =
        (task(taskId)?.blockedBy ?: emptyList()).mapNotNull { task(it) }.filter { it.status != "done" }
    /**
     * blockersOf skips ids with no task and blockers already done, so a task counts as unblocked
     * once each blocker is done or deleted.
     */
    fun isBlocked(t: Task) = blockersOf(t.id).isNotEmpty()

    /**
     * first counts links leaving the task, second counts links pointing at it.
     */
    fun linkCounts(taskId: String): Pair<Int, Int> = Pair(
        state.priorityLinks.count { it.from == taskId },
        state.priorityLinks.count { it.to == taskId },
    )

    // ── Projects ──

    fun project(id: String?) = id?.let { pid -> state.projects.firstOrNull { it.id == pid } }
    /**
     * Blank names become "New project"; without a colour, PROJECT_COLORS is cycled by the number
     * of existing projects.
     */
    fun addProject(name: String, color: String? = null): Project {
        val p = Project(name = name.ifBlank { "New project" },
            color = color ?: PROJECT_COLORS[state.projects.size % PROJECT_COLORS.size])
        state.projects.add(p); touch(); return p
    }
    /**
     * Unlike updateTask, no normalisation or side effects follow the block.
     */
    fun updateProject(id: String, block: Project.() -> Unit) {
        project(id)?.let { it.block(); touch() }
    }
    /**
     * Tasks and goals that pointed at the project are detached, not deleted.
     */
    fun deleteProject(id: String) {
        state.projects.removeAll { it.id == id }
        state.tasks.forEach { if (it.projectId == id) it.projectId = null }
        state.goals.forEach { if (it.projectId == id) it.projectId = null }
        touch()
    }

    // ── Calendar events ──

    fun addEvent(event: AgendaEvent): AgendaEvent { state.events.add(event); touch(); return event }
    fun updateEvent(id: String, block: AgendaEvent.() -> Unit) {
        state.events.firstOrNull { it.id == id }?.let { it.block(); touch() }
    }
    fun deleteEvent(id: String) { state.events.removeAll { it.id == id }; touch() }
    /**
     * Events whose start cannot be parsed sort last, as 1440.
     */
    fun eventsOn(dateKey: String): List<AgendaEvent> =
        state.events.filter { it.date == dateKey }.sortedBy { Dates.toMinutes(it.start) ?: 24 * 60 }

    // ── Habits ──

    fun addHabit(name: String, color: String? = null): Habit {
        // Blank names become "New habit"; colours cycle through the same palette as projects,
        // indexed by habit count.
        val h = Habit(name = name.ifBlank { "New habit" },
            color = color ?: PROJECT_COLORS[state.habits.size % PROJECT_COLORS.size])
        state.habits.add(h); touch(); return h
    }
    fun updateHabit(id: String, block: Habit.() -> Unit) {
        state.habits.firstOrNull { it.id == id }?.let { it.block(); touch() }
    }
    /**
     * Unchecking removes the key instead of storing false, so the log only ever holds true
     * entries.
     */
    fun toggleHabit(id: String, dateKey: String) {
        val h = state.habits.firstOrNull { it.id == id } ?: return
        if (h.log[dateKey] == true) h.log.remove(dateKey) else h.log[dateKey] = true
        touch()
    }
    fun deleteHabit(id: String) { state.habits.removeAll { it.id == id }; touch() }
    /**
     * Counts consecutive checked days ending today, or ending yesterday when today is not checked
     * yet, so an unchecked today does not break the run. Yesterday and the two days before checked
     * with today empty gives 3; the loop stops after 3650 days.
     */
    fun habitStreak(h: Habit): Int {
        var cursor = today(); var n = 0
        if (h.log[cursor] != true) cursor = Dates.addDays(cursor, -1)
        var guard = 0
        while (h.log[cursor] == true && guard < 3650) { n++; cursor = Dates.addDays(cursor, -1); guard++ }
        return n
    }
    /**
     * One flag per day of the week containing ref, ordered from the configured week start.
     */
    fun habitWeek(h: Habit, ref: String): List<Boolean> =
        daysOfWeek(ref).map { h.log[it] == true }

    // ── Timer & sessions ──

    fun addSession(taskId: String?, minutes: Int, kind: String = "focus", dateKey: String = today()) {
        // For today the session is back-dated so it ends now; for another day it is stamped from
        // 09:00 to 09:00 plus minutes. The first ten characters of these ISO strings are what
        // sessionsOn and focusMinutes compare with day keys.
        val now = LocalDateTime.now()
        val started = if (dateKey == today()) now.minusMinutes(minutes.toLong()).toString()
            else "${dateKey}T09:00:00"
        val ended = if (dateKey == today()) now.toString()
            else "${dateKey}T${Dates.fromMinutes(9 * 60 + minutes)}:00"
        state.sessions.add(Session(taskId = taskId, minutes = minutes, kind = kind, startedAt = started, endedAt = ended))
        // spent is floored at 0, so a negative minutes value never drives it below zero.
        if (taskId != null) task(taskId)?.let { it.spent = maxOf(0, it.spent + minutes) }
        touch()
    }
    /**
     * The task's spent time loses the session's minutes, floored at 0, before the session is
     * removed.
     */
    fun deleteSession(id: String) {
        val s = state.sessions.firstOrNull { it.id == id } ?: return
        s.taskId?.let { t -> task(t)?.let { it.spent = maxOf(0, it.spent - s.minutes) } }
        state.sessions.removeAll { it.id == id }
        touch()
    }
    /** Set a session's length (at least 1 minute), moving its task's spent time by the difference. */
    fun adjustSession(id: String, minutes: Int) {
        val s = state.sessions.firstOrNull { it.id == id } ?: return
        val next = maxOf(1, minutes)
        // The task's spent moves by the difference: a 25-minute session set to 40 adds 15; set to
        // 0 it becomes 1 and subtracts 24.
        s.taskId?.let { t -> task(t)?.let { it.spent = maxOf(0, it.spent + next - s.minutes) } }
        s.minutes = next
        touch()
    }
    /**
     * The day comes from endedAt when present, else startedAt, so a session crossing midnight
     * counts on the day it ended.
     */
    fun sessionsOn(dateKey: String): List<Session> =
        state.sessions.filter { (it.endedAt ?: it.startedAt).take(10) == dateKey }
    fun focusMinutes(dateKey: String): Int =
        state.sessions.filter { it.kind == "focus" && (it.endedAt ?: it.startedAt).take(10) == dateKey }.sumOf { it.minutes }
    /**
     * Both range ends are inclusive; sessions with no task, a missing task or a task without a
     * project are summed under "none".
     */
    fun focusByProject(fromKey: String, toKey: String): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        state.sessions.forEach { s ->
            val k = (s.endedAt ?: s.startedAt).take(10)
            if (s.kind != "focus" || k < fromKey || k > toKey) return@forEach
            val proj = s.taskId?.let { task(it)?.projectId } ?: "none"
            map[proj] = (map[proj] ?: 0) + s.minutes
        }
        return map
    }

    /**
     * At most one increment per day: the count continues only when the last active day was
     * yesterday, otherwise it restarts at 1. Last = yesterday with 4 gives today with 5; last two
     * days ago gives 1.
     */
    fun bumpStreak() {
        val today = today(); val cur = state.streak
        if (cur?.last == today) return
        val yesterday = Dates.addDays(today, -1)
        state.streak = Streak(today, if (cur != null && cur.last == yesterday) cur.count + 1 else 1)
    }

    // ── Review & stats ──

    fun doneOn(dateKey: String): List<Task> = state.tasks.filter {
        // completedAt is converted to a local day key before comparing.
        it.status == "done" && it.completedAt != null &&
                Dates.dateFromMillis(it.completedAt!!) == dateKey
    }

    /**
     * inRange uses string range membership, so both ends are inclusive. Overdue counts every open
     * past-due task whatever the range. The day count is diffDays + 1, at least 1: a start day and
     * the day six days later give 7.
     */
    fun stats(fromKey: String, toKey: String): AgendaStats {
        val inRange = { k: String -> k in fromKey..toKey }
        val done = state.tasks.filter { it.status == "done" && it.completedAt != null &&
                inRange(Dates.dateFromMillis(it.completedAt!!)) }
        val created = state.tasks.count { inRange(Dates.dateFromMillis(it.createdAt)) }
        val sessions = state.sessions.filter { it.kind == "focus" && inRange((it.endedAt ?: it.startedAt).take(10)) }
        val overdue = state.tasks.count { it.status != "done" && it.due.let { due -> due != null && due < today() } }
        return AgendaStats(done, created, sessions.sumOf { it.minutes }, sessions, overdue,
            maxOf(1, (Dates.diffDays(fromKey, toKey) + 1).toInt()))
    }

    /**
     * A missing day yields a new DayLog that is not stored; setDayLog decides whether it is kept.
     */
    fun getDayLog(dateKey: String): DayLog =
        state.dayLog[dateKey] ?: DayLog()

    /** Persist woke / slept / meals for a day. Only present fields are updated. */
    fun setDayLog(dateKey: String, woke: String? = null, slept: String? = null,
                  meals: List<String>? = null) {
        // For an existing day cur is the stored object, so the writes below change it in place.
        val cur = getDayLog(dateKey)
        woke?.let { cur.woke = it.trim() }
        slept?.let { cur.slept = it.trim() }
        // Meals are trimmed, empties dropped, duplicates removed and the rest sorted as text.
        meals?.let { list ->
            cur.meals = list.map { it.trim() }.filter { it.isNotEmpty() }
                .distinct().sorted().toMutableList()
        }
        // Drop empty entries.
        if (cur.woke.isNullOrBlank() && cur.slept.isNullOrBlank() && cur.meals.isEmpty())
            state.dayLog.remove(dateKey)
        else state.dayLog[dateKey] = cur
        // Only version and the debounced save are triggered; onChange and change listeners are not
        // called for day log, note and review edits.
        scheduleSave(); version++
    }

    /** Add a meal time to the day's log (no-op if invalid or already there). */
    fun addMeal(dateKey: String, time: String) {
        // Only times Dates.toMinutes accepts are stored; the duplicate check compares the raw
        // string, and setDayLog trims and deduplicates afterwards.
        if (Dates.toMinutes(time) == null) return
        val cur = getDayLog(dateKey)
        if (cur.meals.contains(time)) return
        setDayLog(dateKey, meals = cur.meals + time)
    }

    /**
     * Removing the last meal of an otherwise empty day deletes the day's entry in setDayLog.
     */
    fun removeMeal(dateKey: String, time: String) {
        setDayLog(dateKey, meals = getDayLog(dateKey).meals.filter { it != time })
    }

    /**
     * Unfired reminders only, sorted by their stored at text.
     */
    fun pendingReminders(): List<Reminder> =
        state.reminders.filter { it.firedAt == null }.sortedBy { it.at }

    /**
     * Blank titles and non-positive timestamps return null without storing anything. The time is
     * kept as Instant text and handed to ReminderScheduler before touch.
     */
    fun addReminder(title: String, atMillis: Long): Reminder? {
        val text = title.trim()
        if (text.isEmpty() || atMillis <= 0) return null
        val reminder = Reminder(title = text, at = Instant.ofEpochMilli(atMillis).toString())
        state.reminders.add(reminder)
        ReminderScheduler.schedule(context, reminder)
        touch()
        return reminder
    }

    /**
     * The alarm is cancelled while the reminder object can still be found, then the record is
     * removed.
     */
    fun deleteReminder(id: String) {
        state.reminders.firstOrNull { it.id == id }?.let { ReminderScheduler.cancel(context, it) }
        state.reminders.removeAll { it.id == id }
        touch()
    }

    /**
     * A second call keeps the first firing time; fired reminders are dropped by normaliseState
     * once that time is more than 30 days old.
     */
    fun markReminderFired(id: String) {
        val reminder = state.reminders.firstOrNull { it.id == id } ?: return
        if (reminder.firedAt == null) reminder.firedAt = System.currentTimeMillis()
        touch()
    }

    fun getNote(dateKey: String): String = state.notes[dateKey] ?: ""
    /**
     * Blank text removes the key, so empty notes are never saved.
     */
    fun setNote(dateKey: String, text: String) {
        if (text.isBlank()) state.notes.remove(dateKey) else state.notes[dateKey] = text
        scheduleSave(); version++
    }
    fun getReview(key: String): String = state.reviews[key] ?: ""
    /**
     * Same rule as notes: blank text deletes the review entry.
     */
    fun setReview(key: String, text: String) {
        if (text.isBlank()) state.reviews.remove(key) else state.reviews[key] = text
        scheduleSave(); version++
    }

    // ── Goals ──

    fun goal(id: String?) = id?.let { gid -> state.goals.firstOrNull { it.id == gid } }
    fun addGoal(goal: Goal): Goal { state.goals.add(goal); touch(); return goal }
    /**
     * completedAt is stamped on entering done and cleared on leaving it, as in updateTask, with no
     * other side effects.
     */
    fun updateGoal(id: String, block: Goal.() -> Unit) {
        val g = goal(id) ?: return
        val wasDone = g.status == "done"
        g.block()
        if (g.status == "done" && !wasDone) g.completedAt = System.currentTimeMillis()
        else if (g.status != "done" && wasDone) g.completedAt = null
        touch()
    }
    /**
     * Tasks linked to the goal are kept and only unlinked.
     */
    fun deleteGoal(id: String) {
        state.goals.removeAll { it.id == id }
        state.tasks.forEach { if (it.goalId == id) it.goalId = null }
        touch()
    }

    fun addMilestone(goalId: String, title: String) {
        // Blank titles are ignored and the stored title is trimmed.
        val text = title.trim(); if (text.isEmpty()) return
        goal(goalId)?.let { it.milestones.add(Milestone(title = text)); touch() }
    }
    fun toggleMilestone(goalId: String, milestoneId: String) {
        val m = goal(goalId)?.milestones?.firstOrNull { it.id == milestoneId } ?: return
        m.done = !m.done; touch()
    }
    fun removeMilestone(goalId: String, milestoneId: String) {
        goal(goalId)?.let { it.milestones.removeAll { m -> m.id == milestoneId }; touch() }
    }

    fun goalTasks(id: String): List<Task> = state.tasks.filter { it.goalId == id }

    /** 0..1, and the label explaining how it was computed. */
    fun goalProgress(g: Goal?): GoalProgress {
        if (g == null) return GoalProgress(0f, "none")
        // Sources are tried in a fixed order and the first that applies wins: numeric target,
        // milestones, linked tasks, then tasks of the goal's project. Current 6 of target 12 gives
        // 0.5 labelled "value"; values beyond the target are clamped to 1.
        if (g.target > 0) return GoalProgress((g.current / g.target).coerceIn(0.0, 1.0).toFloat(), "value")
        if (g.milestones.isNotEmpty()) {
            val done = g.milestones.count { it.done }
            return GoalProgress(done.toFloat() / g.milestones.size, "milestones")
        }
        goalTasks(g.id).let { linked ->
            if (linked.isNotEmpty()) {
                val done = linked.count { it.status == "done" }
                return GoalProgress(done.toFloat() / linked.size, "tasks")
            }
        }
        g.projectId?.let { pid ->
            val all = state.tasks.filter { it.projectId == pid }
            if (all.isNotEmpty()) {
                val done = all.count { it.status == "done" }
                return GoalProgress(done.toFloat() / all.size, "project")
            }
        }
        return GoalProgress(0f, "none")
    }

    // ── Memos ──

    fun addMemo(title: String, body: String, kind: String = "note", tags: List<String> = emptyList()): Memo {
        // Without a title the body's first line, cut to 70 characters, becomes the title; a blank
        // body gives "Untitled note". Memo tags lose a leading "#" but are not added to the tag
        // history.
        val firstLine = body.trim().lineSequence().firstOrNull()?.take(70)
        val ttl = title.trim().ifEmpty { firstLine?.ifBlank { "Untitled note" } ?: "Untitled note" }
        val memo = Memo(
            title = ttl, body = body, kind = kind,
            tags = tags.map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }.toMutableList(),
        )
        state.memos.add(memo); touch(); return memo
    }
    /**
     * updatedAt is stamped after every block even if nothing changed, and a blank title reverts to
     * "Untitled note".
     */
    fun updateMemo(id: String, block: Memo.() -> Unit) {
        val m = state.memos.firstOrNull { it.id == id } ?: return
        m.block(); m.updatedAt = System.currentTimeMillis()
        if (m.title.isBlank()) m.title = "Untitled note"
        touch()
    }
    fun deleteMemo(id: String) { state.memos.removeAll { it.id == id }; touch() }
    fun toggleMemoPin(id: String) {
        state.memos.firstOrNull { it.id == id }?.let { it.pinned = !it.pinned; touch() }
    }
    /**
     * Case-insensitive substring search over title, body and tags joined by spaces, so a query can
     * also match across the title/body boundary. Results list pinned memos first, then the most
     * recently updated.
     */
    fun searchMemos(query: String): List<Memo> {
        val q = query.trim().lowercase()
        val base = if (q.isEmpty()) state.memos else state.memos.filter { m ->
            listOf(m.title, m.body, m.tags.joinToString(" ")).joinToString(" ").lowercase().contains(q)
        }
        return base.sortedWith(compareByDescending<Memo> { it.pinned }.thenByDescending { it.updatedAt })
    }

    // ── Quick-add ──

    fun addFromQuickAdd(raw: String, dueOverride: String? = null): Task? {
        // QuickAdd.parse does the text parsing; this method only applies its result.
        val p = QuickAdd.parse(raw, state.projects, state.settings.weekStart)
        if (p.title.isBlank()) return null
        var projectId = p.projectId
        val named = p.projectName
        // A parsed project name without an id is matched case-insensitively against existing
        // projects and created when missing, so quick-add can add a project as a side effect.
        if (projectId == null && named != null) {
            val existing = state.projects.firstOrNull { it.name.equals(named, ignoreCase = true) }
            projectId = existing?.id ?: addProject(named).id
        }
        // Priority "none" from the parser becomes "med"; dueOverride beats the parsed date, which
        // beats today.
        val t = Task(
            title = p.title, projectId = projectId,
            tags = p.tags, priority = p.priority.takeIf { it != "none" } ?: "med",
            due = dueOverride ?: p.due ?: today(),
            dueTime = p.dueTime, estimate = p.estimate, time = p.time,
            energy = p.energy, notBefore = p.notBefore, repeat = p.repeat,
        )
        // The blocker reference prefers an exact case-insensitive title match, then the first
        // title containing it; open tasks whose title equals the new task's are excluded from both
        // searches.
        p.blockedByTitle?.let { ref ->
            val needle = ref.lowercase()
            val candidates = state.tasks.filter { it.status != "done" && !it.title.equals(p.title, ignoreCase = true) }
            val match = candidates.firstOrNull { it.title.lowercase() == needle }
                ?: candidates.firstOrNull { it.title.lowercase().contains(needle) }
            match?.let { t.blockedBy.add(it.id) }
        }
        // schedule = false keeps any parsed time and leaves untimed tasks unplaced.
        return addTask(t, schedule = false)
    }

    // ── Attachments ──

    fun copyAttachment(uri: Uri): Attachment? {
        return try {
            val resolver = context.contentResolver
            var displayName: String? = null; var size = 0L
            // Name and size come from the provider when it reports them; either column may be
            // absent.
            resolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    if (ni >= 0) displayName = c.getString(ni)
                    if (si >= 0) size = c.getLong(si)
                }
            }
            val dir = File(context.filesDir, "attachments").apply { mkdirs() }
            // Characters outside letters, digits, dot, underscore and dash become "_", and the
            // fresh id prefix keeps two files with the same name apart.
            val safe = (displayName ?: "attachment").replace(Regex("[^A-Za-z0-9._-]"), "_")
            val id = newId("a")
            val dest = File(dir, "${id}_$safe")
            // A null input stream returns null; any exception in this method also returns null.
            resolver.openInputStream(uri)?.use { input -> dest.outputStream().use { out -> input.copyTo(out) } }
                ?: return null
            // The kind is derived from the MIME type here and mapped back to one in
            // openAttachment.
            val type = resolver.getType(uri) ?: ""
            val kind = when {
                type.startsWith("image/") -> "image"
                type == "application/pdf" -> "pdf"
                else -> "file"
            }
            // The copied file's length is used when the provider reports no size.
            Attachment(id, safe, dest.absolutePath, kind, if (size > 0) size else dest.length())
        } catch (_: Exception) { null }
    }

    /**
     * A duplicate attachment id is not added again, but touch still runs.
     */
    fun addAttachment(taskId: String, attachment: Attachment) {
        val t = task(taskId) ?: return
        if (t.attachments.none { it.id == attachment.id }) t.attachments.add(attachment)
        touch()
    }

    /**
     * The file is deleted before the record is dropped, since the record holds its path.
     */
    fun removeAttachment(taskId: String, attachmentId: String) {
        val t = task(taskId) ?: return
        t.attachments.firstOrNull { it.id == attachmentId }?.let { deleteAttachmentFile(it) }
        t.attachments.removeAll { it.id == attachmentId }
        touch()
    }

    /**
     * Any failure while deleting is ignored.
     */
    fun deleteAttachmentFile(a: Attachment) {
        try { File(a.path).takeIf { it.exists() }?.delete() } catch (_: Exception) {}
    }

    /**
     * The file is shared through FileProvider under the "<package>.files" authority with a read
     * grant; FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity. A missing
     * file or a failing start returns silently.
     */
    fun openAttachment(a: Attachment) {
        try {
            val f = File(a.path).takeIf { it.exists() } ?: return
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", f)
            val mime = when (a.kind) { "image" -> "image/*"; "pdf" -> "application/pdf"; else -> "*/*" }
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        } catch (_: Exception) {}
    }

    // ── Timer (persisted in preferences) ──

    private fun restoreTimer() {
        // No stored timer means a fresh focus round.
        val raw = prefs.getString("state", null)
        if (raw == null) { resetTimerTo("focus"); return }
        try {
            // ignoreUnknownKeys lets stored data with extra fields still decode.
            timer.apply(Json { ignoreUnknownKeys = true }.decodeFromString(TimerData.serializer(), raw))
            // A running countdown is recomputed from its absolute endsAt, so time passed while the
            // app was closed counts; a deadline already passed resets to a fresh round of the same
            // mode without recording a session or advancing the round.
            if (timer.running && timer.endsAt != null) {
                timer.remainingSec = maxOf(0, ((timer.endsAt!! - System.currentTimeMillis()) / 1000).toInt())
                if (timer.remainingSec <= 0) {
                    timer.running = false
                    timer.endsAt = null
                    resetTimerTo(timer.mode)
                }
            }
        } catch (_: Exception) { resetTimerTo("focus") }
    }

    /**
     * SharedPreferences.apply writes asynchronously; encoding and write errors are ignored.
     */
    private fun persistTimer() {
        try {
            prefs.edit().putString("state", Json.encodeToString(TimerData.serializer(), timer.toData())).apply()
        } catch (_: Exception) {}
    }

    /**
     * Any mode other than short or long uses the focus length; the result is at least 1 minute.
     */
    fun modeMinutes(mode: String = timer.mode): Int {
        val p = state.settings.pomodoro
        val mins = when (mode) { "short" -> p.short; "long" -> p.long; else -> p.focus }
        return maxOf(1, mins)
    }

    /**
     * A null mode means focus; taskId and round are kept.
     */
    fun resetTimerTo(mode: String?) {
        timer.mode = mode ?: "focus"
        timer.totalSec = modeMinutes(timer.mode) * 60
        timer.remainingSec = timer.totalSec
        timer.running = false
        timer.endsAt = null
        timer.updatedAt = System.currentTimeMillis()
        persistTimer(); version++; notifyTimerChanged()
    }

    /**
     * A running round must be paused, completed or reset before the mode can change.
     */
    fun setTimerMode(mode: String) {
        if (timer.running) return // complete or reset the current round first
        resetTimerTo(mode)
    }

    /** Apply received timer data, converting its absolute deadline to a local countdown. */
    fun applySyncedTimer(data: TimerData) {
        // A running timer without a deadline is stopped; one whose deadline passed is stopped at 0
        // rather than completed, so no session is recorded here. notifyTimerChanged is not called.
        timer.apply(data)
        if (timer.running) {
            val endsAt = timer.endsAt
            if (endsAt == null) {
                timer.running = false
            } else {
                timer.remainingSec = maxOf(0, ((endsAt - System.currentTimeMillis()) / 1000).toInt())
                if (timer.remainingSec <= 0) {
                    timer.running = false
                    timer.endsAt = null
                }
            }
        }
        persistTimer(); version++
    }

    /**
     * Links the countdown to a task, or unlinks it with null, without touching the remaining time.
     */
    fun setTimerTask(id: String?) {
        timer.taskId = id; timer.updatedAt = System.currentTimeMillis()
        persistTimer(); version++; notifyTimerChanged()
    }

    fun startTimer(taskId: String? = null) {
        taskId?.let { timer.taskId = it }
        if (timer.remainingSec <= 0) {
            timer.totalSec = modeMinutes() * 60
            timer.remainingSec = timer.totalSec
        }
        timer.running = true
        timer.endsAt = System.currentTimeMillis() + timer.remainingSec * 1000L
        timer.updatedAt = System.currentTimeMillis()
        val linked = timer.taskId
        if (timer.mode == "focus" && linked != null) task(linked)?.let { if (it.status == "todo") it.status = "doing" }
        persistTimer(); version++; notifyTimerChanged()
    }

    /**
     * Freezes the remaining seconds computed from endsAt and drops the deadline, so resuming sets
     * a new one.
     */
    fun pauseTimer() {
        if (!timer.running) return
        timer.remainingSec = maxOf(0, (((timer.endsAt ?: 0L) - System.currentTimeMillis()) / 1000L).toInt())
        timer.running = false; timer.endsAt = null; timer.updatedAt = System.currentTimeMillis()
        persistTimer(); version++; notifyTimerChanged()
    }

    fun toggleTimer() { if (timer.running) pauseTimer() else startTimer() }
    fun resetTimer() { resetTimerTo(timer.mode) }
    /**
     * Moves to the next mode without completing: no session is recorded and the round number does
     * not change.
     */
    fun skipTimer() {
        timer.running = false; timer.endsAt = null
        advanceTimer(completed = false); persistTimer(); version++
    }

    /** Derive remaining time from the wall clock. */
    fun tickTimer() {
        // Seconds are integer-divided, so remainingSec changes at most once per second and
        // repeated ticks within the same second return early; reaching 0 hands over to
        // completeTimer.
        if (!timer.running) return
        val endsAt = timer.endsAt ?: return
        val next = maxOf(0, ((endsAt - System.currentTimeMillis()) / 1000).toInt())
        if (next == timer.remainingSec) return
        timer.remainingSec = next
        if (next <= 0) completeTimer() else { persistTimer(); version++ }
    }

    /**
     * Records a focus session of the round's full length (totalSec / 60, at least 1) rather than
     * the time actually counted, adds it to the linked task's spent and advances the streak;
     * breaks record nothing. Then come the beep and notification per settings, the callback and
     * advanceTimer; the fixed id 9100 makes each completion notification replace the previous one.
     */
    private fun completeTimer() {
        val wasFocus = timer.mode == "focus"
        val minutes = maxOf(1, timer.totalSec / 60)
        timer.running = false; timer.endsAt = null
        val linked = timer.taskId
        if (wasFocus) {
            state.sessions.add(Session(taskId = linked, minutes = minutes, kind = "focus",
                startedAt = LocalDateTime.now().minusMinutes(minutes.toLong()).toString(),
                endedAt = LocalDateTime.now().toString()))
            linked?.let { task(it)?.let { t -> t.spent += minutes } }
            bumpStreak(); touch()
        }
        val title = if (wasFocus) "Focus session complete" else "Break over"
        val body = if (wasFocus)
            "$minutes minutes${linked?.let { task(it)?.title }?.let { " on “${it.take(40)}”" } ?: ""}." else
            "Back to focus — start the next round."
        if (state.settings.pomodoro.sound) Notifications.beep()
        if (state.settings.notifications) Notifications.notify(context, 9100, title, body)
        onTimerComplete?.invoke("$title · $body")
        advanceTimer(completed = true)
        persistTimer()
    }

    private fun advanceTimer(completed: Boolean) {
        val p = state.settings.pomodoro
        if (timer.mode == "focus") {
            // round cycles through 1..rounds: with rounds = 4, round 4 becomes 4 % 4 + 1 = 1, and
            // landing on 1 after a completed focus means a long break; rounds 1, 2 and 3 lead to
            // short breaks.
            if (completed) timer.round = timer.round % maxOf(1, p.rounds) + 1
            val afterLong = completed && timer.round == 1
            resetTimerTo(if (afterLong) "long" else "short")
        } else resetTimerTo("focus")
        // With autoBreak the break starts at once after a completed focus; after a break the mode
        // is focus, so focus rounds are never started here.
        if (completed && p.autoBreak && timer.mode != "focus") startTimer()
        persistTimer(); version++
    }

    // ── Seed: rich demo so the dashboard looks alive ──

    private fun seed() {
        // Builds the demo around the current day: three projects, nine tasks due today, four
        // events, three habits with back-dated logs, past focus sessions, two MITs, a note, three
        // goals, two memos and a streak ending yesterday.
        val d = today()
        val proj1 = Project(name = "Client work", color = "#8b5cf6")
        val proj2 = Project(name = "Deep work", color = "#06b6d4")
        val proj3 = Project(name = "Admin", color = "#f59e0b")
        state.projects.addAll(listOf(proj1, proj2, proj3))

        // seedMk adds tasks straight to the list, bypassing addTask, so none is normalised or
        // auto-scheduled; only the client call gets a fixed time.
        val t1 = seedMk(d, "Review onboarding flow screens") { projectId = proj1.id; estimate = 45; energy = "deep"; priority = "high"; tags = mutableListOf("design") }
        val t2 = seedMk(d, "Write release notes for v2.4") { projectId = proj2.id; estimate = 25; energy = "deep"; priority = "med" }
        val t3 = seedMk(d, "Client call — scope the dashboard") { projectId = proj1.id; estimate = 30; priority = "high"; time = "14:00" }
        seedMk(d, "Clear inbox + invoices") { projectId = proj3.id; estimate = 20; energy = "light"; priority = "low" }
        seedMk(d, "Refactor settings panel") { projectId = proj2.id; estimate = 60; energy = "deep" }
        seedMk(d, "Prepare weekly report") { projectId = proj3.id; estimate = 25; priority = "med" }
        seedMk(d, "Draft landing page copy") { projectId = proj1.id; estimate = 40; tags = mutableListOf("design") }
        seedMk(d, "Read “Make Time” chapter 4") { estimate = 20; energy = "light"; priority = "low" }
        seedMk(d, "Fix flaky export test") { projectId = proj2.id; estimate = 35 }

        state.events.addAll(listOf(
            AgendaEvent(title = "Daily standup", date = d, start = "09:00", end = "09:15", kind = "meeting"),
            AgendaEvent(title = "Deep work block", date = d, start = "11:00", end = "12:30", kind = "work"),
            AgendaEvent(title = "Client call", date = d, start = "14:00", end = "14:45", kind = "meeting"),
            AgendaEvent(title = "Gym", date = d, start = "18:00", end = "19:00", kind = "personal"),
        ))

        val h1 = Habit(name = "Plan the day", color = "#8b5cf6")
        val h2 = Habit(name = "No inbox before 11am", color = "#06b6d4")
        val h3 = Habit(name = "20 min walk", color = "#22c55e")
        // Over the four previous days h1 is checked on all but three days ago (and today), h2 on
        // the last two days, h3 one and four days ago, so habitStreak gives 3, 2 and 1.
        listOf(1L, 2L, 3L, 4L).forEach { back ->
            val k = Dates.addDays(d, -back)
            if (back != 3L) h1.log[k] = true
            if (back < 3L) h2.log[k] = true
            if (back == 1L || back == 4L) h3.log[k] = true
        }
        h1.log[d] = true
        state.habits.addAll(listOf(h1, h2, h3))

        listOf(1L, 2L, 3L).forEach { back ->
            val k = Dates.addDays(d, -back)
            // t1's minutes are 45 + 5 × back, so 50, 55 and 60 on the previous three days; t2 gets
            // 25 each day.
            state.sessions.add(Session(taskId = t1.id, minutes = 45 + 5 * back.toInt(), kind = "focus", startedAt = "${k}T10:00:00", endedAt = "${k}T10:45:00"))
            state.sessions.add(Session(taskId = t2.id, minutes = 25, kind = "focus", startedAt = "${k}T14:00:00", endedAt = "${k}T14:25:00"))
        }
        // One more session for t1 today, running from two hours ago to 90 minutes ago.
        state.sessions.add(Session(taskId = t1.id, minutes = 25, kind = "focus", startedAt = LocalDateTime.now().minusHours(2).toString(), endedAt = LocalDateTime.now().minusMinutes(90).toString()))

        // The day's MIT list and the tasks' mit flags are set together, matching what setMit keeps
        // in step for today.
        state.mits[d] = mutableListOf(t2.id, t3.id)
        t2.mit = true; t3.mit = true
        state.notes[d] = "Protect the 11:00 block — no calls."

        val goalA = Dates.addDays(d, 12)
        state.goals.addAll(listOf(
            Goal(name = "Ship v2.4", area = "Professional", timeframe = "month", deadline = goalA, projectId = proj1.id, color = proj1.color,
                milestones = mutableListOf(Milestone(title = "Scope agreed", done = true), Milestone(title = "Build finished"), Milestone(title = "Release notes out"))),
            Goal(name = "Read 12 books this year", area = "Personal", timeframe = "year", target = 12.0, unit = "books", current = 6.0, color = "#22c55e"),
            Goal(name = "Run 5k under 30 min", area = "Health", timeframe = "quarter", deadline = Dates.addDays(d, 40), color = "#f59e0b",
                milestones = mutableListOf(Milestone(title = "Run three times a week for a month"), Milestone(title = "Beat 32 minutes"))),
        ))

        state.memos.addAll(listOf(
            Memo(title = "Ideas for the dashboard", body = "One number per widget. Hide everything that needs a click to be useful.", kind = "idea", tags = mutableListOf("product"), pinned = true),
            Memo(title = "Weekly review checklist", body = "1. Clear the inbox\n2. Pick three wins\n3. Move what slipped\n4. One line for next week", kind = "list", tags = mutableListOf("review")),
        ))

        // The streak's last day is yesterday with count 4, so the first completion today raises it
        // to 5 through bumpStreak.
        state.streak = Streak(Dates.addDays(d, -1), 4)
        state.seeded = true
    }

    /**
     * order follows the list size, so on an empty list the seeded tasks get 1 to 9 in creation
     * order; their tags go into the tag history.
     */
    private inline fun seedMk(d: String, title: String, extra: Task.() -> Unit): Task {
        val t = Task(title = title, due = d,
            createdAt = System.currentTimeMillis(), order = state.tasks.size + 1)
        t.extra(); state.tasks.add(t); t.tags.forEach { rememberTag(it) }
        return t
    }
}
