/*
 * A zero-argument callback that hands the shared route state and Route.ACCOUNT to setRoute each
 * time it is invoked.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class AgendaAppAccountRoute(
    private val route: MutableState<Route>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        setRoute(route, Route.ACCOUNT)
    }
}
