package com.gallato.tasks.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** The app palette; Theme.kt holds the dark and light instances. */
@Immutable
data class AgendaColors(
  val bg: Color,
  val panel: Color,
  val panelAlt: Color,
  val border: Color,
  val text: Color,
  val muted: Color,
  val faint: Color,
  val accent: Color,
  val accentDark: Color,
  val accentSoft: Color,
  val positive: Color,
  val negative: Color,
  val today: Color,
  val divider: Color,
  val isDark: Boolean,
  val warning: Color,
  // Background of progress bars and rings.
  val track: Color,
) {
  /** Secondary body text; the same tone as muted. */
  val muted2: Color get() = muted

  /** Readable colour on the accent: the same tones AgendaTheme gives onPrimary. */
  val accentOn: Color get() = if (isDark) Color(0xFF1B1030) else Color.White
}
