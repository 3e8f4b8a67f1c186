/*
 * Lays out a title and hint on the left with a switch on the right; each toggle goes to a
 * ThemeSwitchHandler built from the same settings and store.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.AppSettings
import com.gallato.tasks.ui.AgendaColors

// Dark theme toggle row shown inside the settings panel.
@Composable
internal fun ColumnScope.SettingsThemeRow(
    settings: AppSettings,
    colors: AgendaColors,
    store: AgendaStore,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the text column take the width the switch leaves, so the switch sits at
        // the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("Dark theme", color = colors.text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            Text("Match the desktop app's violet night palette", color = colors.muted, fontSize = 10.sp)
        }
        // Any theme other than exactly "light", including an unknown value, shows the switch as
        // on.
        Switch(checked = settings.theme != "light", onCheckedChange = ThemeSwitchHandler(settings, store))
    }
}
