package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AccountSync
import kotlinx.coroutines.CoroutineScope

/** Starts a sync right away through the account screen's shared
 *  runner, which reports the outcome via [notify]. */
internal class SyncClick(
        private val account: AccountSync,
        private val scope: CoroutineScope,
        private val notify: (String) -> Unit,
) : () -> Unit {

    /**
     * As a () -> Unit, an instance can be passed straight as a click handler.
     */
    override fun invoke() {
        runAccountAction(scope, account, notify) { account.syncNow() }
    }

}
