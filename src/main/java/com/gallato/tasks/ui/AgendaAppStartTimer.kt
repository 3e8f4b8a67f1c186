/*
 * A callback taking a task id: it asks the store to start that task's timer and then hands
 * Route.FOCUS to setRoute.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState
import com.gallato.tasks.data.AgendaStore
import kotlin.jvm.internal.Lambda

internal class AgendaAppStartTimer(
    private val store: AgendaStore,
    private val route: MutableState<Route>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(id: String) {
        // The timer call comes before the route change.
        store.startTimer(id)
        setRoute(route, Route.FOCUS)
    }
}
