package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState
import com.gallato.tasks.data.AccountSync
import kotlinx.coroutines.CoroutineScope

internal class CreateAccountAction(
    private val account: AccountSync,
    private val serverState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val scope: CoroutineScope,
    private val notifier: (String) -> Unit,
) : Function0<Unit> {
    /**
     * Same as SignInAction, but passes create = true. The Create account button uses it to
     * register a new account.
     */
    override fun invoke() {
        runAccountAction(scope, account, notifier) {
            account.signIn(serverState.value, emailState.value, passwordState.value, create = true)
        }
    }
}
