/*
 * Click handler that passes the sync object, scope, entered host, port and code, and the notify
 * callback to runSync, with pc.test() as the step to run.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

import com.gallato.tasks.data.PcSync

import kotlinx.coroutines.CoroutineScope

internal class PcSyncRunAction(
    private val pc: PcSync,
    private val scope: CoroutineScope,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
    private val code: MutableState<String>,
    private val notify: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        runSync(pc, scope, host, port, code, notify) { pc.test() }
    }
}
