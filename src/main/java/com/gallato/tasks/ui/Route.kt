/*
 * Lists every screen the app can show, each with the title, subtitle and icon that name it, and a
 * flag that puts it in the bottom tab bar rather than the More sheet.
 */
package com.gallato.tasks.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's screens; bottom ones are tabs (BOTTOM_ROUTES), the rest sit in the More sheet. */
enum class Route(val title: String, val sub: String, val icon: ImageVector, val bottom: Boolean = false) {
  /**
   * Only the first four entries pass bottom = true, and they are declared together, so their
   * declaration order is also the enum's ordinal order.
   */
  TODAY("Today", "Plan the day", Icons.Filled.Today, bottom = true),
  TASKS("Tasks", "Everything on your list", Icons.Filled.Checklist, bottom = true),
  AGENDA("Agenda", "Time blocks and the week", Icons.Filled.CalendarMonth, bottom = true),
  FOCUS("Focus", "Pomodoro timer and sessions", Icons.Filled.Timer, bottom = true),
  /**
   * From PRIORITY down, bottom is left at its default of false, so adding a tab means passing
   * bottom = true on the new entry.
   */
  PRIORITY("Priority", "Open work ranked by score", Icons.AutoMirrored.Filled.Sort),
  PROJECTS("Projects", "Group tasks by area", Icons.Filled.Folder),
  HABITS("Habits", "Routines and streaks", Icons.Filled.LocalFireDepartment),
  GOALS("Goals", "Longer-term targets", Icons.Filled.TrackChanges),
  NOTES("Notes", "Ideas, journal and meeting notes", Icons.AutoMirrored.Filled.Note),
  ASSISTANT("Assistant", "Rule-based planning help", Icons.Filled.AutoAwesome),
  REVIEW("Review", "Look back on the week", Icons.Filled.BarChart),
  ACCOUNT("Account", "Sign in and sync", Icons.Filled.AccountCircle),
  /**
   * The sub text is the second argument, separate from the title, so a screen can have a short
   * title and a longer line under it.
   */
  PC_SYNC("PC sync", "Pair and sync with your PC", Icons.Filled.Sync),
  SETTINGS("Settings", "Preferences and data", Icons.Filled.Settings),
}
