/*
 * Draws the account panel body from an AccountSync: a status row whose dot colour, label and
 * detail come from the account's busy flag, phase and signedIn flag, then a fixed note, then a
 * sign-in form shown only while signed out. The form's three texts live in saveable MutableState
 * holders. ServerChange, EmailChange and PasswordChange write typed text into them. SignInAction
 * or CreateAccountAction read them at click time and call account.signIn with create false or true
 * in this composable's coroutine scope, and onNotify is handed on to them.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AccountSync
import com.gallato.tasks.data.SyncPhase
import com.gallato.tasks.ui.AgendaColors

/**
 * Body of the account panel: a sync-status row, a quick note, and the sign-in / create-account
 * controls. Shown inside a Panel.
 */
@Composable
internal fun ColumnScope.AccountPanelContent(
    colors: AgendaColors,
    account: AccountSync,
    onNotify: (String) -> Unit,
) {
    // Another name for account, not a snapshot, so every recomposition reads its current busy,
    // phase and signedIn values.
    val status = account
    // Busy is tested first, so a busy account shows the accent dot whatever its phase; for example
    // busy = true with phase ERROR gives accent, not negative. A phase other than OK or ERROR,
    // when not busy, falls to faint.
    val statusDotColor = when {
        status.busy -> colors.accent
        status.phase == SyncPhase.OK -> colors.positive
        status.phase == SyncPhase.ERROR -> colors.negative
        else -> colors.faint
    }
    // Uses the same branch order as the dot colour, so label and colour always agree; for example
    // busy = false with phase OK gives "Connected" and the positive dot.
    val statusLabel = when {
        status.busy -> "Working…"
        status.phase == SyncPhase.OK -> "Connected"
        status.phase == SyncPhase.ERROR -> "Needs attention"
        else -> "Not signed in"
    }
    // Depends only on signedIn, not on phase, so "Server sync" can appear beside "Needs
    // attention".
    val statusDetail = if (status.signedIn) "Server sync" else "Sign in required"

    // Sync status row — a coloured dot, the state, and whether server sync is active
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An 8 dp filled circle in the colour chosen above.
        Box(Modifier.size(8.dp).background(statusDotColor, CircleShape))
        Spacer(Modifier.width(7.dp))
        // weight(1f) takes the remaining row width, which pushes the detail text to the right
        // edge.
        Text(statusLabel, color = colors.text, fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text(statusDetail, color = if (status.signedIn) colors.positive else colors.faint, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
    Text(
        "An account keeps the same agenda on this phone, the Windows app and the web app. Your tasks are stored on your own Emit server under this account. Login is required to use the app on this phone.",
        color = colors.muted, fontSize = 10.5.sp, modifier = Modifier.padding(top = 6.dp),
    )

    // These holders sit outside the if below, so typed text survives while the form is hidden.
    // rememberSaveable also keeps it across recreation, for example a rotation. All three start
    // empty.
    val serverState = rememberSaveable { mutableStateOf("") }
    val emailState = rememberSaveable { mutableStateOf("") }
    val passwordState = rememberSaveable { mutableStateOf("") }
    // Scope bound to this composable's place in the composition; work launched in it is cancelled
    // when the panel leaves the composition. Both button actions receive it.
    val scope = rememberCoroutineScope()

    // The sign-in form is for a signed-out account only; signed in, the "Signed in" panel takes over.
    if (!status.signedIn)
    // The form column has a panelAlt rounded background, with 9 dp of padding inside it.
    Column(Modifier.fillMaxWidth().padding(top = 10.dp).background(colors.panelAlt, RoundedCornerShape(10.dp)).padding(9.dp)) {
        // The server text is not part of either button's enable rule, so a blank server can still
        // be submitted.
        OutlinedTextField(
            value = serverState.value, onValueChange = ServerChange(serverState), label = { Text("Server", fontSize = 11.sp) },
            singleLine = true, textStyle = LocalTextStyle.current.copy(fontSize = 12.sp, color = colors.text),
            shape = RoundedCornerShape(9.dp), modifier = Modifier.fillMaxWidth())

        OutlinedTextField(
            value = emailState.value, onValueChange = EmailChange(emailState), label = { Text("Email", fontSize = 11.sp) },
            singleLine = true, textStyle = LocalTextStyle.current.copy(fontSize = 12.sp, color = colors.text),
            shape = RoundedCornerShape(9.dp), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))

        // The mask changes only what is shown; passwordState holds the plain typed text.
        OutlinedTextField(
            value = passwordState.value, onValueChange = PasswordChange(passwordState), label = { Text("Password", fontSize = 11.sp) },
            singleLine = true, textStyle = LocalTextStyle.current.copy(fontSize = 12.sp, color = colors.text),
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(9.dp), modifier = Modifier.fillMaxWidth().padding(top = 5.dp))

        // Needs non-whitespace text in both email and password. For example, email "a@b" with
        // password "   " leaves the button disabled.
        Button(
            enabled = emailState.value.isNotBlank() && passwordState.value.isNotBlank(),
            onClick = SignInAction(account, serverState, emailState, passwordState, scope, onNotify),
            colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.bg),
            shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) { Text("Sign in", fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }

        // Same enable rule as Sign in. It differs only in its action, which passes create =
        // true.
        OutlinedButton(
            enabled = emailState.value.isNotBlank() && passwordState.value.isNotBlank(),
            onClick = CreateAccountAction(account, serverState, emailState, passwordState, scope, onNotify),
            shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        ) { Text("Create account", fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
    }
}
