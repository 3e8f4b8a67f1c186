/*
 * Draws an account button's content in a row: a 14 dp account icon, a 4 dp gap, then a small label
 * chosen by sign-in state.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.data.AccountSync

internal class AccountButtonContent(
    private val account: AccountSync?,
) {

    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // A null description leaves the icon to accessibility as decoration, so the label beside
        // it carries the meaning.
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.AccountCircle,
            contentDescription = null,
            modifier = Modifier.width(14.dp),
        )
        Spacer(Modifier.width(4.dp))
        // A null account and one not signed in both show "Sign in".
        Text(
            text = if (account?.signedIn == true) "Account settings" else "Sign in",
            fontSize = 10.5.sp,
        )
    }
}
