package com.gallato.tasks.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.gallato.tasks.data.AccountSync
import com.gallato.tasks.data.SyncPhase
import com.gallato.tasks.ui.ConfirmDialog
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.ScreenScroll
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the account details, a sign-in form or the signed-in controls, and how syncing works.
 */
@Composable
fun AccountScreen(account: AccountSync, notify: (String) -> Unit) {
    val c = LocalAgendaColors.current
    val scope = rememberCoroutineScope()
    // Blank counts as unset here, so an empty or whitespace-only saved server shows the default
    // address instead.
    var server by remember { mutableStateOf(account.server.ifBlank { account.defaultServer }) }
    var email by remember { mutableStateOf(account.email) }
    // The password is never prefilled and is only kept while this screen stays composed.
    var password by remember { mutableStateOf("") }
    var confirmSignOut by remember { mutableStateOf(false) }

    ScreenScroll {
        Panel(title = "Account", icon = Icons.Filled.AccountCircle) {
            accountDetailsContent(c, account)
        }
        
        if (!account.signedIn) {
            Panel(title = "Sign in to your server", icon = Icons.Filled.Cloud) {
                signInContent(
                    account, c,
                    server, { server = it },
                    email, { email = it },
                    password, { password = it },
                    scope, notify,
                )
            }
        } else {
            Panel(title = "Signed in", icon = Icons.Filled.Cloud) {
                signedInContent(account, c, scope, notify, confirmSignOut) { confirmSignOut = it }
            }
        }

        Panel(title = "How it works", icon = Icons.Filled.Sync) {
            howItWorksContent(c)
        }
    }

    if (confirmSignOut) {
        ConfirmDialog(
            title = "Sign out of this account?",
            message = "The agenda already downloaded stays on this phone, and the server copy is untouched. You can sign in again at any time to continue syncing.",
            confirmLabel = "Sign out",
            destructive = false,
            onConfirm = { runAccountAction(scope, account, notify) { account.signOut() } },
            onDismiss = { confirmSignOut = false },
        )
    }
}

// Runs an account action and reports its outcome once it has finished.
private fun runAccountAction(
    scope: CoroutineScope,
    account: AccountSync,
    notify: (String) -> Unit,
    action: suspend () -> Unit,
) {
    // The scope comes from rememberCoroutineScope, so leaving the screen cancels the action and
    // skips the message.
    scope.launch {
        action()
        // Only a finished outcome, OK or ERROR, is reported; any other phase left by the action
        // shows no message.
        if (account.phase == SyncPhase.OK || account.phase == SyncPhase.ERROR) notify(account.message)
    }
}

fun accountLastSyncLabel(ms: Long): String =
    runCatching {
        DateTimeFormatter.ofPattern("d MMM, HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(ms))
    }.getOrDefault("")
