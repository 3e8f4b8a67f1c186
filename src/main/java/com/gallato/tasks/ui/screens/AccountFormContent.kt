/*
 * Builds the sign-in form as the body of a Column. AccountFormContent returns a ColumnScope lambda
 * that calls the private ColumnContent, so the caller supplies the enclosing Column. The server,
 * email and password values live in MutableState holders owned by the caller. Each input reads its
 * holder and writes back through a remembered change handler. Both buttons get the same account,
 * inputs, scope and notify, and the buttons, progress bar and banner read their state from account
 * on each recomposition.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AccountSync
import com.gallato.tasks.data.SyncPhase
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.Banner
import com.gallato.tasks.ui.TextInput
import kotlinx.coroutines.CoroutineScope

/** Labelled server / email / password inputs and the two account
 *  buttons of the sign-in form. */
@Composable
private fun ColumnContent(
        account: AccountSync,
        c: AgendaColors,
        server: MutableState<String>,
        email: MutableState<String>,
        password: MutableState<String>,
        scope: CoroutineScope,
        notify: (String) -> Unit,
) {
    // remember without keys creates the handler once for this call site and reuses it across
    // recompositions, so it keeps the first state holder passed in.
    TextInput(server.value, remember { ServerChange(server) },
        "Server address — e.g. https://sync.example")
    Spacer(Modifier.height(8.dp))
    TextInput(email.value, remember { EmailChange(email) }, "Email")
    Spacer(Modifier.height(8.dp))
    TextInput(password.value, remember { PasswordChange(password) },
        "Password (7+ characters)", password = true)
    Row(
        Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Unlike the input handlers, the click actions are rebuilt on every recomposition; both
        // buttons are disabled exactly while account.busy is true.
        OutlinedButton(
            onClick = SignInAction(
                account, server, email, password, scope, notify),
            modifier = Modifier.weight(1f),
            enabled = !account.busy,
        ) {
            Text(
                "Sign in",
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Weights 1.2 and 1 split the row width left after the 8 dp gap, giving this button about
        // 55% and Sign in about 45%. Labels stay on one line and end in an ellipsis if the button
        // is too narrow.
        Button(
            onClick = CreateAccountAction(
                account, server, email, password, scope, notify),
            modifier = Modifier.weight(1.2f),
            enabled = !account.busy,
        ) {
            Text(
                "Create account",
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    if (account.busy) {
        LinearProgressIndicator(Modifier
            .fillMaxWidth()
            .padding(top = 10.dp))
    }
    // The banner shows only for a non-blank message, in the negative colour when phase is ERROR
    // and in the accent colour otherwise.
    if (account.message.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Banner(
            account.message,
            if (account.phase == SyncPhase.ERROR) c.negative else c.accent)
    }
    Text(
        "The first sync merges this phone's agenda into the account. " +
            "After that, edits on any signed-in device merge both ways. " +
            "The server stores your password only as a scrypt hash.",
        color = c.faint, fontSize = 9.5.sp,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/** Content of the account sign-in panel. [notify] reports one-shot
 *  results. */
internal fun AccountFormContent(
        account: AccountSync,
        c: AgendaColors,
        server: MutableState<String>,
        email: MutableState<String>,
        password: MutableState<String>,
        scope: CoroutineScope,
        notify: (String) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    ColumnContent(account, c, server, email, password, scope, notify)
}
