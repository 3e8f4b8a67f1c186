package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState
import com.gallato.tasks.data.AccountSync
import kotlinx.coroutines.CoroutineScope

internal class SignInAction(
    private val account: AccountSync,
    private val serverState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val scope: CoroutineScope,
    private val notifier: (String) -> Unit,
) : Function0<Unit> {
    /**
     * The field values are read only when the block runs, not when this object is built. That way
     * the latest typed text is sent with create = false.
     */
    override fun invoke() {
        runAccountAction(scope, account, notifier) {
            account.signIn(serverState.value, emailState.value, passwordState.value, create = false)
        }
    }
}
