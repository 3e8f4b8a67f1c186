/*
 * Hosts the app's signed-in shell: a sign-in gate, a scaffold with four bottom tabs and a "More"
 * sheet for the other routes, and dialogs for quick add, editing a task and ranking a new task.
 * AgendaApp keeps the current route and the task editor's five values in remembered state, then
 * hands that state to small callbacks that the screens call to switch route or open the editor.
 * Any task created from the quick-add or editor dialog records its id, which makes the rank dialog
 * appear until it reports done. The store also receives a once-registered timer-completion
 * callback and a tick every half second for as long as the shell stays composed.
 */
package com.gallato.tasks.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AccountSync
import com.gallato.tasks.data.PcSync
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.QuickAdd
import com.gallato.tasks.data.Task
import com.gallato.tasks.ui.screens.AccountScreen
import com.gallato.tasks.ui.screens.AgendaScreen
import com.gallato.tasks.ui.screens.AssistantScreen
import com.gallato.tasks.ui.screens.FocusScreen
import com.gallato.tasks.ui.screens.GoalsScreen
import com.gallato.tasks.ui.screens.HabitsScreen
import com.gallato.tasks.ui.screens.LoginScreen
import com.gallato.tasks.ui.screens.NotesScreen
import com.gallato.tasks.ui.screens.PcSyncScreen
import com.gallato.tasks.ui.screens.PriorityScreen
import com.gallato.tasks.ui.screens.ProjectsScreen
import com.gallato.tasks.ui.screens.ReviewScreen
import com.gallato.tasks.ui.screens.SettingsScreen
import com.gallato.tasks.ui.screens.TasksScreen
import com.gallato.tasks.ui.screens.TodayScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun AgendaApp(store: AgendaStore, accountSync: AccountSync, pcSync: PcSync) {
    // Login gate: only the sign-in screen is shown until the user is
    // signed in and any session restore has finished.
    if (!accountSync.signedIn || accountSync.restoring) {
        // Returning early means no state below is remembered while signed out, so after signing in
        // again the route, dialogs and editor all start fresh, and the tick loop stops because its
        // effect leaves composition.
        LoginScreen(accountSync)
        return
    }
    // The palette comes from a composition local, so every colour below follows whatever theme
    // provider wraps this call.
    val C = LocalAgendaColors.current
    // The small AgendaApp* callbacks take the state itself; route reads and writes go through it.
    val routeState = remember { mutableStateOf(Route.TODAY) }
    // Route changes made through routeState by the screen callbacks and the plain writes in this
    // function both land in the same state, so all of them recompose the scaffold.
    var route by routeState
    // moreOpen drives both the More dialog and the selected look of the last navigation item.
    var moreOpen by remember { mutableStateOf(false) }
    var quickAddOpen by remember { mutableStateOf(false) }

    // Single task editor: id null = new task.
    val editorId = remember { mutableStateOf<String?>(null) }
    // These five values are always written together by openTask or newTask, and only editorOpen is
    // cleared on close, so the next open overwrites the rest.
    val editorOpen = remember { mutableStateOf(false) }
    val editorDue = remember { mutableStateOf<String?>(null) }
    val editorProject = remember { mutableStateOf<String?>(null) }
    val editorGoal = remember { mutableStateOf<String?>(null) }

    // Holds the id of a just-created task awaiting ranking; null means no rank dialog is shown,
    // and a second creation before it closes replaces the first id.
    var rankNewId by remember { mutableStateOf<String?>(null) }

    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    fun notify(message: String) {
        // Launching in the composition scope lets screens report a message from a plain click
        // handler without suspending themselves.
        scope.launch { notify(snack, message) }
    }

    // Timer completion messages are shown as a snackbar.
    LaunchedEffect(Unit) {
        // Assigned once when the shell enters composition; it replaces any earlier callback on the
        // store and shows the line straight on the snackbar host.
        store.onTimerComplete = { line -> scope.launch { snack.showSnackbar(line) } }
    }
    // Tick the focus timer twice a second.
    LaunchedEffect(Unit) {
        // delay is cancellable, so this endless loop ends when the effect leaves composition
        // rather than running on after sign-out.
        while (true) {
            delay(500)
            store.tickTimer()
        }
    }

    // Only enabled off the Today tab or while More is open, so on Today with nothing open the
    // system gets Back. Example: on Notes with More open, the first Back closes More, the second
    // returns to Today, and a third is left to the system.
    BackHandler(enabled = route != Route.TODAY || moreOpen) {
        when {
            moreOpen -> moreOpen = false
            else -> route = Route.TODAY
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(route.title, color = C.text)
                },
                actions = {
                    IconButton(onClick = { quickAddOpen = true }) {
                        Icon(Icons.Filled.Add, contentDescription = "Quick add")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = C.bg,
                ),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = C.panel, tonalElevation = 0.dp) {
                // Tab order follows BOTTOM_ROUTES, and tapping a tab also closes the More sheet so
                // the two never show at once.
                for (r in BOTTOM_ROUTES) {
                    NavigationBarItem(
                        selected = route == r,
                        onClick = {
                            route = r
                            moreOpen = false
                        },
                        icon = {
                            Icon(r.icon, contentDescription = null)
                        },
                        label = {
                            Text(
                                when (r) {
                                    // All four entries of BOTTOM_ROUTES are matched here, so the
                                    // else branch with the route title is not reached from this
                                    // loop.
                                    Route.TODAY -> "Today"
                                    Route.TASKS -> "Tasks"
                                    Route.AGENDA -> "Agenda"
                                    Route.FOCUS -> "Focus"
                                    else -> r.title
                                },
                            )
                        },
                    )
                }
                // Toggling rather than only opening lets a second tap on More close the sheet.
                NavigationBarItem(
                    selected = moreOpen,
                    onClick = { moreOpen = !moreOpen },
                    icon = {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    },
                    label = { Text("More") },
                )
            }
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = C.bg,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The when covers every Route, and each branch gets the same notify; for Agenda,
            // substringAfter returns the whole message when it has no colon, and "done:Moved"
            // shows as "Moved".
            when (route) {
                Route.TODAY -> TodayScreen(
                    store,
                    notify = ::notify,
                    onOpenTask = AgendaAppOpenTaskFromToday(editorId, editorDue, editorProject, editorGoal, editorOpen),
                    onNewTask = AgendaAppNewTaskToday(store, editorId, editorDue, editorProject, editorGoal, editorOpen),
                    onGo = AgendaAppSetRoute(routeState),
                )
                Route.TASKS -> TasksScreen(
                    store,
                    notify = ::notify,
                    onOpenTask = AgendaAppOpenTaskFromTasks(editorId, editorDue, editorProject, editorGoal, editorOpen),
                    onNewTask = AgendaAppNewTask(editorId, editorDue, editorProject, editorGoal, editorOpen),
                )
                Route.PRIORITY -> PriorityScreen(
                    store,
                    notify = ::notify,
                    onOpenTask = AgendaAppOpenTaskFromPriority(editorId, editorDue, editorProject, editorGoal, editorOpen),
                    onFocusTask = AgendaAppStartTimer(store, routeState),
                )
                // AgendaScreen's messages carry their kind before the colon; the snackbar shows the text.
                Route.AGENDA -> AgendaScreen(store, notify = { notify(it.substringAfter(':')) }, onOpenTask = AgendaAppOpenTaskFromAgendaOrFocus(editorId, editorDue, editorProject, editorGoal, editorOpen))
                Route.FOCUS -> FocusScreen(store, notify = ::notify, onOpenTask = AgendaAppOpenTaskFromAgendaOrFocus(editorId, editorDue, editorProject, editorGoal, editorOpen))
                Route.PROJECTS -> ProjectsScreen(
                    store,
                    notify = ::notify,
                    onOpenTask = AgendaAppOpenTaskFromProjects(editorId, editorDue, editorProject, editorGoal, editorOpen),
                    onNewTask = AgendaAppNewTaskForProject(editorId, editorDue, editorProject, editorGoal, editorOpen),
                )
                Route.HABITS -> HabitsScreen(store, notify = ::notify)
                Route.GOALS -> GoalsScreen(
                    store,
                    notify = ::notify,
                    onOpenTask = AgendaAppOpenTaskFromGoalsOrAssistant(editorId, editorDue, editorProject, editorGoal, editorOpen),
                    onNewTask = AgendaAppNewTaskForGoal(editorId, editorDue, editorProject, editorGoal, editorOpen),
                )
                Route.NOTES -> NotesScreen(store, notify = ::notify)
                Route.ASSISTANT -> AssistantScreen(
                    store,
                    notify = ::notify,
                    onOpenTask = AgendaAppOpenTaskFromGoalsOrAssistant(editorId, editorDue, editorProject, editorGoal, editorOpen),
                    onFocusTask = AgendaAppStartTimer(store, routeState),
                )
                Route.REVIEW -> ReviewScreen(store, notify = ::notify)
                Route.ACCOUNT -> AccountScreen(accountSync, notify = ::notify)
                Route.PC_SYNC -> PcSyncScreen(pcSync, notify = ::notify)
                // Settings gets notify as a positional argument and a callback that can move the
                // shell to the account route.
                Route.SETTINGS -> SettingsScreen(store, ::notify, accountSync, onOpenAccount = AgendaAppAccountRoute(routeState))
            }
        }
    }

    // "More" sheet -- the non-bottom-tab screens.
    if (moreOpen) {
        AlertDialog(
            onDismissRequest = { moreOpen = false },
            confirmButton = {
                TextButton(onClick = { moreOpen = false }) {
                    Text("Close")
                }
            },
            title = { Text("More") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The sheet lists every route whose bottom flag is false, while the tabs come
                    // from BOTTOM_ROUTES, so the flag and that list have to agree for each route
                    // to show in exactly one place.
                    for (r in Route.entries.filter { !it.bottom }) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Picking a route closes the sheet in the same click so the
                                    // new screen is not hidden behind it.
                                    route = r
                                    moreOpen = false
                                }
                                .padding(vertical = 10.dp),
                        ) {
                            Icon(
                                r.icon,
                                contentDescription = null,
                                tint = C.accent,
                                modifier = Modifier.size(19.dp),
                            )
                            Spacer(Modifier.width(12.dp))
                            // The weight lets the title and subtitle take the width left after the
                            // icon and spacer.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    r.title,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = C.text,
                                )
                                Text(
                                    r.sub,
                                    fontSize = 10.sp,
                                    color = C.muted,
                                )
                            }
                        }
                    }
                }
            },
            containerColor = C.panel,
        )
    }

    if (quickAddOpen) {
        // Both this dialog and the editor pass their new task to rankNewId, so the rank dialog
        // follows any creation.
        QuickAddDialog(
            store = store,
            notify = ::notify,
            onCreated = { t -> rankNewId = t.id },
            onClose = { quickAddOpen = false },
        )
    }
    // The editor gets the saved defaults only as initial values; a null taskId marks a new task,
    // as set by newTask.
    if (editorOpen.value) {
        TaskEditorDialog(
            store = store,
            taskId = editorId.value,
            initialDue = editorDue.value,
            initialProject = editorProject.value,
            initialGoal = editorGoal.value,
            onClose = { editorOpen.value = false },
            onCreated = { t -> rankNewId = t.id },
        )
    }
    // The rank dialog stays up as long as an id is stored and clears it through its closing
    // callback.
    rankNewId?.let { id ->
        RankNewTaskDialog(store, id, notify = ::notify) { rankNewId = null }
    }
}

@Composable
private fun QuickAddDialog(
    store: AgendaStore,
    notify: (String) -> Unit,
    onCreated: (Task) -> Unit,
    onClose: () -> Unit,
) {
    val C = LocalAgendaColors.current
    val textState = remember { mutableStateOf("") }
    var text by textState
    // Parsing is redone only when the text changes; a change to the store's projects or week start
    // alone does not refresh the preview until the next keystroke.
    val parsed = remember(text) {
        QuickAdd.parse(text, store.state.projects, store.state.settings.weekStart)
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Quick add") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = C.text,
                        fontSize = 12.5.sp,
                    ),
                    placeholder = {
                        Text("What needs doing?", color = C.faint)
                    },
                    shape = RoundedCornerShape(9.dp),
                )
                // The preview and the confirm button both depend on non-blank text, so whitespace
                // alone shows nothing and cannot be added.
                if (text.isNotBlank()) {
                    // Each line of the preview shows one field the parser found: the title always,
                    // then only fields it actually set, such as a due day with " · " and a time
                    // when one was read.
                    val bits = buildList {
                        add(parsed.title)
                        parsed.due?.let { p ->
                            add("Due ${Dates.relativeDay(p)}${parsed.dueTime?.let { " · $it" } ?: ""}")
                        }
                        // A priority of "none" is the parser's empty value here, so it gets no
                        // line.
                        if (parsed.priority != "none") add("Priority: ${parsed.priority}")
                        // A project line appears only if the parsed id still resolves to a project
                        // in the store; otherwise it is silently left out.
                        parsed.projectId?.let { pid ->
                            store.project(pid)?.name?.let { add("Project: $it") }
                        }
                        // Estimates of zero or less count as unset and get no line.
                        if (parsed.estimate > 0) add("Estimate: ${Dates.fmtMinutes(parsed.estimate)}")
                        parsed.time?.let { add("Block: $it") }
                        if (parsed.tags.isNotEmpty()) add(parsed.tags.joinToString(" ") { "#$it" })
                        parsed.repeat?.let { add("Repeats ${it.kind}") }
                    }
                    Text(
                        bits.joinToString("\n"),
                        color = C.muted,
                        fontSize = 10.5.sp,
                    )
                }
                Text(
                    "Tags, priority, project, estimate, repeat and dates are read automatically.",
                    color = C.faint,
                    fontSize = 9.5.sp,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = AgendaAppQuickAddConfirm(store, notify, onCreated, onClose, textState),
                enabled = text.isNotBlank(),
            ) {
                Text("Add task")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text("Cancel", color = C.muted)
            }
        },
        containerColor = C.panel,
    )
}

/**
 * Opening an existing task clears the due, project and goal defaults so values left by an earlier
 * new-task call cannot leak into the editor; editorOpen is set last, after the other four.
 */
internal fun openTask(
    editorId: MutableState<String?>,
    editorDue: MutableState<String?>,
    editorProject: MutableState<String?>,
    editorGoal: MutableState<String?>,
    editorOpen: MutableState<Boolean>,
    id: String,
) {
    editorId.value = id
    editorDue.value = null
    editorProject.value = null
    editorGoal.value = null
    editorOpen.value = true
}

/**
 * A null editorId is how the editor knows to create a task; the optional date, project and goal
 * become its starting values, and any left out are reset to null.
 */
internal fun newTask(
    editorId: MutableState<String?>,
    editorDue: MutableState<String?>,
    editorProject: MutableState<String?>,
    editorGoal: MutableState<String?>,
    editorOpen: MutableState<Boolean>,
    date: String? = null,
    projectId: String? = null,
    goalId: String? = null,
) {
    editorId.value = null
    editorDue.value = date
    editorProject.value = projectId
    editorGoal.value = goalId
    editorOpen.value = true
}

/**
 * A plain write to the shared state, so callers holding only the MutableState can switch screens.
 */
internal fun setRoute(route: MutableState<Route>, to: Route) {
    route.value = to
}

// The raw quick-add text; QuickAdd.parse reads the tokens out of it.
internal fun quickAddText(text: MutableState<String>): String = text.value

/**
 * Fixes which routes sit on the bottom bar and in what order; any change here must match the
 * routes' bottom flags used by the More sheet.
 */
internal val BOTTOM_ROUTES = listOf(
    Route.TODAY,
    Route.TASKS,
    Route.AGENDA,
    Route.FOCUS,
)

/**
 * Negative seconds are clamped to zero and minutes are not wrapped into hours, so 3725 gives
 * "62:05" and -5 gives "00:00"; Locale.US keeps ASCII digits whatever the device locale.
 */
internal fun timerLabel(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    val m = s / 60
    val r = s % 60
    return String.format(Locale.US, "%02d:%02d", m, r)
}

@Composable
internal fun QuickStat(label: String, value: String, accent: Boolean = false) {
    val C = LocalAgendaColors.current
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            label.uppercase(),
            color = C.muted,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            value,
            color = if (accent) C.accent else C.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
