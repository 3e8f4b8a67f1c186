/*
 * Suspends while the given AccountSync signs out, so callers need a coroutine.
 */
package com.gallato.tasks.ui.screens

import com.gallato.tasks.data.AccountSync

internal suspend fun signOutAccount(account: AccountSync) {
    account.signOut()
}
