/*
 * A one-argument callback that hands the shared route state and whichever Route it receives to
 * setRoute.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class AgendaAppSetRoute(
    private val route: MutableState<Route>,
) : Lambda<Unit>(1), Function1<Route, Unit> {
    override fun invoke(it: Route) {
        setRoute(route, it)
    }
}
