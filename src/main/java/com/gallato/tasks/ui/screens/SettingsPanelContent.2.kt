package com.gallato.tasks.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.ui.AgendaColors
import java.io.File

/**
 * Settings panel content showing the app name, edition and version, a storage note
 * and the size of the locally cached state file.
 */
class SettingsPanelContent(
    private val c: AgendaColors,
    private val context: Context
) {
    /**
     * As a ColumnScope extension, this only runs inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            "Emit · daily work OS",
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            color = c.text
        )
        Text(
            "Native Android edition · version 1.4.0",
            fontSize = 10.5.sp,
            color = c.muted
        )
        Text(
            "Your agenda is stored on your Emit account and cached on this device; login is required to use the app. There is no third-party cloud service and no analytics.",
            fontSize = 9.5.sp,
            color = c.faint,
            modifier = Modifier.padding(top = 5.dp)
        )
        // File.length() already yields 0 when the file is missing; the catch also maps any thrown
        // exception to 0. The file is read again on each recomposition.
        val size = try { File(context.filesDir, "agenda-state.json").length() } catch (_: Exception) { 0L }
        // Integer division truncates, and exactly 1024 stays in bytes: 1024 shows "1024 B", 2047
        // shows "1 KB".
        Text(
            "State file: " + if (size > 1024) "${size / 1024} KB" else "${size} B",
            fontSize = 9.sp,
            color = c.faint,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
