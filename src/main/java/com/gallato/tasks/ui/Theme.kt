/*
 * Holds two fixed color palettes, one dark and one light, and a theme composable that picks one of
 * them by a flag that defaults to the system dark-mode setting. The chosen palette is provided
 * through a composition local and also mapped onto a Material 3 color scheme, so content can read
 * either the custom palette or the standard Material roles.
 */
package com.gallato.tasks.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The isDark value here is true, matching the branch in AgendaTheme that selects this palette.
 */
private val DarkColors = AgendaColors(
  bg = Color(0xFF131722),
  panel = Color(0xFF1E222D),
  panelAlt = Color(0xFF242836),
  border = Color(0xFF2A2E39),
  text = Color(0xFFD1D4DC),
  muted = Color(0xFF9AA4B2),
  faint = Color(0xFF787F8C),
  accent = Color(0xFFA78BFA),
  accentDark = Color(0xFFC4B5FD),
  accentSoft = Color(0xFF2C2344),
  positive = Color(0xFF34D399),
  negative = Color(0xFFF87171),
  today = Color(0xFFFBBF24),
  divider = Color(0xFF2A2E39),
  isDark = true,
  warning = Color(0xFFF59E0B),
  track = Color(0xFF2E3342),
)

/**
 * In this palette, today and warning share one value.
 */
private val LightColors = AgendaColors(
  bg = Color(0xFFF7F4FF),
  panel = Color(0xFFFFFEFE),
  panelAlt = Color(0xFFF3EDFF),
  border = Color(0xFFE7DEF7),
  text = Color(0xFF2B2540),
  muted = Color(0xFF6B6280),
  faint = Color(0xFF9B93AB),
  accent = Color(0xFF8B5CF6),
  accentDark = Color(0xFF6D28D9),
  accentSoft = Color(0xFFF1E9FF),
  positive = Color(0xFF16A34A),
  negative = Color(0xFFDC2626),
  today = Color(0xFFD97706),
  divider = Color(0xFFECE2FF),
  isDark = false,
  warning = Color(0xFFD97706),
  track = Color(0xFFEAE3F7),
)

/**
 * Code that reads this outside any AgendaTheme gets the dark palette, not an error.
 */
val LocalAgendaColors = staticCompositionLocalOf { DarkColors }

@Composable
fun AgendaTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
  // One flag picks both the palette and the Material scheme, so the two always describe the same
  // mode.
  val c = if (dark) DarkColors else LightColors
  // Each role comes from a palette field except onPrimary, which is a literal that differs between
  // the two branches.
  val scheme = if (dark) darkColorScheme(
    primary = c.accent, onPrimary = Color(0xFF1B1030),
    primaryContainer = c.accentSoft, onPrimaryContainer = c.accentDark,
    background = c.bg, onBackground = c.text,
    surface = c.panel, onSurface = c.text,
    surfaceVariant = c.panelAlt, onSurfaceVariant = c.muted,
    error = c.negative, outline = c.border,
  ) else lightColorScheme(
    primary = c.accent, onPrimary = Color.White,
    primaryContainer = c.accentSoft, onPrimaryContainer = c.accentDark,
    background = c.bg, onBackground = c.text,
    surface = c.panel, onSurface = c.text,
    surfaceVariant = c.panelAlt, onSurfaceVariant = c.muted,
    error = c.negative, outline = c.border,
  )
  // The local wraps MaterialTheme, so content sees both the custom palette and the Material
  // scheme.
  CompositionLocalProvider(LocalAgendaColors provides c) {
    MaterialTheme(colorScheme = scheme, content = content)
  }
}
