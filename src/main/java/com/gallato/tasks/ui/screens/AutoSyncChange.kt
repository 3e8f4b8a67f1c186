package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AccountSync

/** Turns automatic sync on or off for the account. */
internal class AutoSyncChange(
        private val account: AccountSync,
) : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        // The new value is stored as given. This handler starts no sync itself.
        account.setAutoSync(it)
    }

}
