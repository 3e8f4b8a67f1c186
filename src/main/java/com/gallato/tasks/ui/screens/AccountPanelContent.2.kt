package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AccountSync
import com.gallato.tasks.data.SyncPhase
import com.gallato.tasks.ui.AgendaColors
import com.gallato.tasks.ui.Banner

import kotlinx.coroutines.CoroutineScope

/**
 * Content of the signed-in account panel: account details, the sync and
 * sign-out actions, the auto-sync toggle and the latest sync message.
 */
class AccountPanelContent(
    private val account: AccountSync,
    private val colors: AgendaColors,
    private val scope: CoroutineScope,
    private val notify: (String) -> Unit,
    private val confirmSignOut: MutableState<Boolean>,
) {
    /**
     * The ColumnScope receiver lets these children go straight into the caller's column, so Body
     * can only be called from inside one.
     */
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
        // A lastSyncAt of zero or below counts as never synced, so the placeholder shows instead
        // of a formatted time.
        Text(
            if (account.lastSyncAt > 0L) "Last sync " + accountLastSyncLabel(
                account.lastSyncAt,
            ) else "Waiting for the first sync",
            color = colors.muted,
            fontSize = 10.sp,
            modifier = Modifier.padding(top = 5.dp),
        )

        // With equal weights the two buttons always split the row width evenly.
        Row(
            Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val syncNow = syncNowClick(account, scope, notify)
            // Both actions are disabled while the account is busy, so neither a second sync nor a
            // sign-out can start mid-operation.
            Button(
                syncNow,
                modifier = Modifier.weight(1f),
                enabled = !account.busy,
            ) {
                Text("Sync now")
            }
            // Sign-out is confirmed in a dialog before anything happens.
            OutlinedButton(
                { confirmSignOut.value = true },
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
            // The text column takes the remaining width, which keeps the switch at the end of the
            // row.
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
            Switch(
                account.auto,
                onCheckedChange = setAutoSync(account),
            )
        }

        // A blank or whitespace-only message hides both the spacer and the banner, so no empty gap
        // is left.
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
