/*
 * A one-argument callback that ignores the String it receives and hands the shared route state and
 * Route.FOCUS to setRoute.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class AgendaAppFocusRoute(
    private val route: MutableState<Route>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        setRoute(route, Route.FOCUS)
    }
}
