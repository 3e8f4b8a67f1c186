/*
 * Builds the account screen as a scrolling stack of panels: account details at the top, then
 * either the sign-in form or the signed-in controls depending on account.signedIn, then a fixed
 * how-it-works list. Sign-out is handled through one remembered boolean state, which
 * SignedInContent receives as a MutableState and the confirmation dialog at the bottom reads.
 * Account actions run through runAccountAction. It launches them on the screen's coroutine scope
 * and, after each one finishes, reports account.message through notify only if the phase ended as
 * OK or ERROR.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AccountSync
import com.gallato.tasks.data.SyncPhase
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.Banner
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
    // The stored server wins unless it is blank, in which case the default fills the field.
    // remember reads these values only on first composition, so later changes to the account do
    // not overwrite what the user typed.
    val server = remember { mutableStateOf(account.server.ifBlank { account.defaultServer }) }
    val email = remember { mutableStateOf(account.email) }
    // The password field always starts empty and is never prefilled from the account.
    val password = remember { mutableStateOf("") }
    // The state object itself is kept so it can be handed to SignedInContent. The delegated var
    // below reads and writes that same state, so a change made inside the panel opens the dialog
    // here.
    val confirmSignOutState = remember { mutableStateOf(false) }
    var confirmSignOut by confirmSignOutState

    ScreenScroll {
        Panel(title = "Account", icon = Icons.Filled.AccountCircle) {
            AccountPanelContent(c, account, notify)
        }
        
        // The form's content is built as a value by AccountFormContent and passed as the content
        // argument. The signed-in branch instead supplies a trailing lambda.
        if (!account.signedIn) {
            Panel(
                title = "Sign in to your server", icon = Icons.Filled.Cloud,
                content = AccountFormContent(account, c, server, email, password, scope, notify),
            )
        } else {
            Panel(title = "Signed in", icon = Icons.Filled.Cloud) {
                // Body is a member extension on ColumnScope. It needs both the SignedInContent
                // instance and the panel's column scope as receivers, which with() supplies.
                with(SignedInContent(account, c, scope, notify, confirmSignOutState)) { Body() }
            }
        }

        Panel(title = "How it works", icon = Icons.Filled.Sync) {
            howItWorksContent(c)
        }
    }

    // The dialog sits outside ScreenScroll, so it is drawn over the whole screen rather than
    // inside the scrolling list.
    if (confirmSignOut) {
        ConfirmDialog(
            title = "Sign out of this account?",
            message = "The agenda already downloaded stays on this phone, and the server copy is untouched. You can sign in again at any time to continue syncing.",
            confirmLabel = "Sign out",
            destructive = false,
            onConfirm = { runAccountAction(scope, account, notify) { signOutAccount(account) } },
            onDismiss = { confirmSignOut = false },
        )
    }
}

// Runs an account action and reports its outcome once it has finished.
internal fun runAccountAction(
    scope: CoroutineScope,
    account: AccountSync,
    notify: (String) -> Unit,
    action: suspend () -> Unit,
) {
    // rememberCoroutineScope cancels this job if the screen leaves composition, so a running
    // action stops with it.
    scope.launch {
        action()
        // The phase is checked only after the action returns. A phase other than OK or ERROR
        // produces no message, and so does an action that throws before this line.
        if (account.phase == SyncPhase.OK || account.phase == SyncPhase.ERROR) notify(account.message)
    }
}

/**
 * Formats epoch milliseconds in the device's zone. For example, 0 in a UTC zone gives "1 Jan,
 * 00:00". Any exception yields an empty label instead of a crash.
 */
fun accountLastSyncLabel(ms: Long): String =
    runCatching {
        DateTimeFormatter.ofPattern("d MMM, HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(ms))
    }.getOrDefault("")

/**
 * Content of the signed-in account panel: account details, the sync and
 * sign-out actions, the auto-sync toggle and the latest sync message.
 */
class SignedInContent(
    private val account: AccountSync,
    private val colors: AgendaColors,
    private val scope: CoroutineScope,
    private val notify: (String) -> Unit,
    private val confirmSignOut: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Body() {
        Text(
            account.email,
            color = colors.text,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            account.server,
            color = colors.faint,
            fontSize = 9.5.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
        // A lastSyncAt of zero or below counts as never synced, so no date is formatted.
        Text(
            if (account.lastSyncAt > 0L) "Last sync " + accountLastSyncLabel(
                account.lastSyncAt,
            ) else "Waiting for the first sync",
            color = colors.muted,
            fontSize = 10.sp,
            modifier = Modifier.padding(top = 5.dp),
        )

        Row(
            Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A new SyncClick is built each time this row recomposes and is passed as the button's
            // onClick.
            val syncNow = SyncClick(account, scope, notify)
            // Both buttons are disabled while account.busy is true, so a second action cannot
            // start on top of one still running.
            Button(
                syncNow,
                modifier = Modifier.weight(1f),
                enabled = !account.busy,
            ) {
                Text("Sync now")
            }
            // Sign-out is confirmed in a dialog before anything happens.
            OutlinedButton(
                ShowSignOutConfirm(confirmSignOut),
                modifier = Modifier.weight(1f),
                enabled = !account.busy,
            ) {
                Text("Sign out")
            }
        }

        Row(
            Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.weight(1f)
            ) {
                Text(
                    "Sync while the app is open",
                    color = colors.text,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Checks the server about every five seconds and pushes each edit.",
                    color = colors.muted,
                    fontSize = 10.sp,
                )
            }
            // The switch shows account.auto. Toggling it goes to AutoSyncChange with the account.
            Switch(
                account.auto,
                onCheckedChange = AutoSyncChange(account),
            )
        }

        // The spacer and banner appear together, and only when there is a non-blank message, so an
        // empty message leaves no gap.
        if (account.message.isNotBlank()) {
            Spacer(
                Modifier.height(8.dp)
            )
            // A failed sync reads in the error colour; anything else stays in the accent.
            Banner(
                account.message,
                if (account.phase == SyncPhase.ERROR) colors.negative else colors.accent,
            )
        }
    }
}

@Composable
internal fun ColumnScope.howItWorksContent(colors: AgendaColors) {
    // The order of this list is the numbering shown to the user.
    val steps = listOf(
        "Run hosted/server.js on a machine you control and open the address it prints.",
        "Create an account here (or sign in with the same one on the PC and the web app).",
        "The first sync merges this phone's agenda into the account instead of replacing it.",
        "After that, edits, focus timers and settings merge in both directions.",
        "Signing out leaves the data on this phone; sign in again to keep syncing.",
    )
    // index + 1 turns the zero-based index into numbering that starts at 1.
    steps.forEachIndexed { index, step ->
        Row(modifier = Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // A fixed 18dp width for the number keeps every step's text starting at the same x
            // position. weight(1f) on the text then lets long steps wrap inside the remaining
            // width.
            Text("${index + 1}.", color = colors.accent, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(18.dp))
            Text(step, color = colors.muted, fontSize = 10.5.sp, modifier = Modifier.weight(1f))
        }
    }
    Text("One account can be used on several devices at once; every device merges against the same server copy.", color = colors.faint, fontSize = 9.sp, modifier = Modifier.padding(top = 6.dp))
}
