/*
 * Renders the sign-in form and keeps the typed server, email and password in remembered local
 * state. It checks the email and password locally before anything is sent, then passes the
 * credentials to AccountSync.beginSignIn. The account's busy, phase and message then decide
 * whether the buttons are enabled, whether the progress bar shows and what the banner says. A
 * local submitting flag covers the gap between the tap and the account reporting its own state. An
 * effect clears that flag when the attempt fails.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AccountSync
import com.gallato.tasks.ui.Banner
import com.gallato.tasks.ui.LocalAgendaColors
import com.gallato.tasks.ui.Panel
import com.gallato.tasks.ui.TextInput

/**
 * The sign-in screen: server address, email and password, with sign-in and create-account actions.
 */
@Composable
fun LoginScreen(account: AccountSync) {
    val c = LocalAgendaColors.current
    // The address is read only on the first composition: the stored server is used unless it is
    // blank, then defaultServer. Because of remember, later changes to account.server do not
    // refill the field.
    var server by remember { mutableStateOf(account.server.ifBlank { account.defaultServer }) }
    var email by remember { mutableStateOf(account.email) }
    // The password always starts empty and is never taken from the account.
    var password by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    var hardError by remember { mutableStateOf(false) }
    // The local flag lets the buttons disable in the same frame as the tap, before the account
    // itself reports busy.
    val busy = submitting || account.busy
    // Clear the in-flight state once a sign-in attempt ends in an error, leaving the failure visible.
    // Also restarted when submitting changes: an attempt that fails within one frame leaves phase and
    // busy as they were before it, and would otherwise keep the buttons disabled.
    key(submitting) {
        LaunchedEffect(account.phase, account.busy) {
            // All three conditions must hold. While the account is still busy, or in any phase
            // other than ERROR, the flag stays set.
            if (submitting && !account.busy && account.phase == com.gallato.tasks.data.SyncPhase.ERROR) submitting = false
        }
    }

    // Validates the form locally before handing the credentials to the account sync.
    fun submit(create: Boolean) {
        // Ignores repeated taps while an attempt is in flight, so only one beginSignIn call runs
        // at a time.
        if (submitting || account.busy) return
        // Only blankness is checked here; the email format is not validated locally.
        if (email.isBlank()) {
            notice = "Enter your email address"
            hardError = true
            return
        }
        // A 6-character password is rejected and a 7-character one is accepted. Nothing else about
        // the password is checked.
        if (password.length < 7) {
            notice = "Use a password of at least 7 characters"
            hardError = true
            return
        }
        // The flag is set before the call, so the buttons disable at once and the keyed effect
        // above restarts with the new value.
        submitting = true
        hardError = false
        // hardError was cleared above, so this progress notice shows in the accent colour rather
        // than the negative one.
        notice = if (create) "Creating account…" else "Signing in…"
        account.beginSignIn(server, email, password, create)
    }

    Box(
        Modifier.fillMaxSize().background(c.bg).padding(18.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Caps the form at 440dp on wide screens. Scrolling keeps every field reachable when the
        // height is short.
        Column(
            Modifier.fillMaxWidth().widthIn(max = 440.dp).verticalScroll(rememberScrollState()),
        ) {
            Panel(title = "Emit", subtitle = "daily work OS", icon = Icons.Filled.Bolt) {
                Text("Sign in to continue", color = c.text, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Your agenda belongs to your account, so every task, project and setting follows you to the web, Windows and Android.",
                    color = c.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp, bottom = 12.dp),
                )

                TextInput(server, { server = it }, "Server address — e.g. https://sync.example")
                Spacer(Modifier.height(8.dp))
                TextInput(email, { email = it }, "Email")
                Spacer(Modifier.height(8.dp))
                TextInput(password, { password = it }, "Password (7+ characters)", password = true)

                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The weights split the row 1 : 1.2, giving Create account about 55% of the
                    // width left after the 8dp gap.
                    OutlinedButton(
                        onClick = { submit(create = false) },
                        modifier = Modifier.weight(1f), enabled = !busy,
                    ) { Text("Sign in") }
                    Button(
                        onClick = { submit(create = true) },
                        modifier = Modifier.weight(1.2f), enabled = !busy,
                    ) { Text("Create account") }
                }

                // Shows whenever either the local flag or the account reports work in progress.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 10.dp))
                // In the ERROR phase the account's message wins and the local notice is only a
                // fallback. For example, if a previous attempt left the phase at ERROR with a
                // message, a new "Enter your email address" notice stays hidden.
                val shown = if (account.phase == com.gallato.tasks.data.SyncPhase.ERROR) account.message.ifBlank { notice } else notice
                if (shown.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    // The banner turns red for a local validation failure or for any account
                    // error, and uses the accent colour otherwise.
                    Banner(shown, if (hardError || account.phase == com.gallato.tasks.data.SyncPhase.ERROR) c.negative else c.accent)
                }

                Text(
                    "Login is required to use Emit. Your tasks are stored on your server under this account; the first sync merges this phone's agenda into it. The server keeps only a scrypt hash of the password.",
                    color = c.faint, fontSize = 9.5.sp, modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}
