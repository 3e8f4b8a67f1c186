/*
 * Shared Compose building blocks that every screen draws with. Each composable reads the palette
 * from LocalAgendaColors, so it follows the current theme without taking colours as parameters.
 * Input widgets keep no app state themselves: they report edits through callbacks, and the date
 * and time fields hold partial text locally until it forms a valid value. TaskRow is the one
 * component that talks to AgendaStore directly, reading project and overdue state and toggling
 * completion.
 */
package com.gallato.tasks.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallato.tasks.R
import com.gallato.tasks.data.AgendaStore
import com.gallato.tasks.data.Dates
import com.gallato.tasks.data.PROJECT_COLORS
import com.gallato.tasks.data.Task
import java.time.LocalDate

/** Monospaced face for figures. */
val IBMPlexMono = FontFamily(Font(R.font.ibm_plex_mono))

/** Parses "#rrggbb" (or "#aarrggbb"); anything else gives the default project violet. */
fun hexColor(hex: String): Color {
    // Surrounding spaces and a leading '#' are dropped before parsing, so " #1E90FF " and "1E90FF"
    // both become "1E90FF".
    val h = hex.trim().removePrefix("#")
    // Text that is not hexadecimal, for example "zzzzzz", gives null and so the default violet.
    val v = h.toLongOrNull(16) ?: return Color(0xFF8B5CF6)
    // Only the digit count picks the format; a three-digit shorthand such as "#fff" falls to the
    // default violet.
    return when (h.length) {
        // Six digits carry no alpha, so the top byte is forced to FF: "1E90FF" becomes 0xFF1E90FF,
        // fully opaque.
        6 -> Color(0xFF000000 or v)
        // Eight digits already hold alpha in the top byte, so "80FF0000" is red at about half
        // opacity.
        8 -> Color(v)
        else -> Color(0xFF8B5CF6)
    }
}

/** The scrolling body every screen sits in. */
@Composable
fun ScreenScroll(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // scrolls away with it rather than staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** A bordered card with an optional header row (icon, title, subtitle and an action at the end). */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    icon: ImageVector? = null,
    action: (@Composable () -> Unit)? = null,
    padding: Dp = 14.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalAgendaColors.current
    // The clip comes before the background and the border uses the same shape, so the fill and the
    // outline share the 14 dp rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.panel)
            .border(1.dp, c.border, RoundedCornerShape(14.dp))
            .padding(padding),
    ) {
        // The header row appears only when a title, icon or action is given; a subtitle alone
        // shows no header and is not drawn.
        if (title != null || icon != null || action != null) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                if (icon != null) {
                    Icon(icon, contentDescription = null, tint = c.accent, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                }
                // The weighted text column takes the free width, which pushes the action to the
                // end of the row.
                Column(Modifier.weight(1f)) {
                    if (title != null) Text(title, color = c.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    if (!subtitle.isNullOrEmpty()) Text(subtitle, color = c.muted, fontSize = 11.sp)
                }
                action?.invoke()
            }
            // This gap is added only along with the header, so a panel without a header starts its
            // content directly under the padding.
            Spacer(Modifier.height(10.dp))
        }
        content()
    }
}

/** Small bold heading inside a form or panel. */
@Composable
fun SectionTitle(text: String) {
    val c = LocalAgendaColors.current
    Text(
        text,
        color = c.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
    )
}

/** A full-width outlined text field; the placeholder stays visible as the field's label. */
@Composable
fun TextInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    singleLine: Boolean = true,
    keyboardNumber: Boolean = false,
    password: Boolean = false,
) {
    // An empty placeholder means no label at all, rather than an empty label slot.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = if (placeholder.isEmpty()) null else ({ Text(placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis) }),
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        keyboardOptions = when {
            // The number flag is checked first, so a field marked both number and password gets
            // the numeric keyboard but its text is still masked.
            keyboardNumber -> KeyboardOptions(keyboardType = KeyboardType.Number)
            password -> KeyboardOptions(keyboardType = KeyboardType.Password)
            else -> KeyboardOptions.Default
        },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/** A single-line field with a search icon. */
@Composable
fun SearchBox(value: String, onValueChange: (String) -> Unit, placeholder: String = "Search") {
    val c = LocalAgendaColors.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = c.faint) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = c.muted) },
        trailingIcon = if (value.isEmpty()) null else ({
            // The clear button appears only while there is text and reports "" through
            // onValueChange, so the caller's state is what empties the field.
            IconButton(onClick = { onValueChange("") }) { Icon(Icons.Filled.Clear, contentDescription = "Clear search") }
        }),
        singleLine = true,
    )
}

/** A figure with its label, and an optional line under it. */
@Composable
fun StatTile(label: String, value: String, sub: String? = null, highlight: Boolean = false, modifier: Modifier = Modifier) {
    val c = LocalAgendaColors.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (highlight) c.accentSoft else c.panelAlt)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // Label and sub line are cut with an ellipsis, while the value is kept to one line without
        // one.
        Text(label, color = c.muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, color = if (highlight) c.accent else c.text, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        if (sub != null) Text(sub, color = c.faint, fontSize = 9.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A rounded label; selected ones take the accent. Clickable when onClick is given. */
@Composable
fun Pill(label: String, selected: Boolean = false, onClick: (() -> Unit)? = null) {
    val c = LocalAgendaColors.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) c.accentSoft else c.panelAlt)
            .border(1.dp, if (selected) c.accent else c.border, RoundedCornerShape(50))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(label, color = if (selected) c.accent else c.muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/** One pill per (key, label) option; the pill whose key equals selected is highlighted. */
@Composable
fun ChipsRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Horizontal scrolling keeps every option on one line however many there are.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for ((key, label) in options) {
            // A pill is selected only when its key equals selected exactly; if no key matches,
            // none is highlighted.
            Pill(label, key == selected, onClick = { onSelect(key) })
        }
    }
}

/** A small tag. color defaults to muted; filled puts a tint of it behind the label. */
@Composable
fun InfoChip(label: String, color: Color? = null, filled: Boolean = false) {
    val c = LocalAgendaColors.current
    // One tone drives text, border and fill: the border is the tone at 40 % opacity and the
    // optional fill at 16 %.
    val tone = color ?: c.muted
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (filled) tone.copy(alpha = 0.16f) else Color.Transparent)
            .border(1.dp, tone.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(label, color = tone, fontSize = 10.sp, maxLines = 1)
    }
}

/** A read-only field showing the label of the selected (key, label) option; tapping opens the list. */
@Composable
fun DropdownField(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Whether the menu is open is held only in this composable and resets when it leaves the
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // Shows the label of the option whose key equals value; with no match the raw value is
        // shown, so value "x" with options [("high", "High")] shows "x".
        OutlinedTextField(
            value = options.firstOrNull { it.first == value }?.second ?: value,
            onValueChange = {},
            readOnly = true,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            singleLine = true,
        )
        // The field itself is read-only; this layer takes the taps.
        Box(Modifier.matchParentSize().clickable { expanded = true })
        // Picking an item closes the menu first and then reports its key.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            for ((key, text) in options) {
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        expanded = false
                        onChange(key)
                    },
                )
            }
        }
    }
}

/**
 * A "yyyy-MM-dd" text field. onChange gets each complete, valid date typed, and "" when the field
 * is emptied or the clear button pressed (only if clearable).
 */
@Composable
fun DateField(
    label: String,
    value: String?,
    onChange: (String) -> Unit,
    clearable: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Keying remember on value resets the text whenever the caller passes a different value;
    // between such changes, half-typed text is kept here and not reported.
    var text by remember(value) { mutableStateOf(value.orEmpty()) }
    OutlinedTextField(
        value = text,
        onValueChange = { t ->
            text = t
            if (t.isEmpty()) {
                // Emptying a non-clearable field reports nothing, so the caller keeps its last
                // date while the field shows blank.
                if (clearable) onChange("")
            } else if (Regex("\\d{4}-\\d{2}-\\d{2}").matches(t) && runCatching { LocalDate.parse(t) }.isSuccess) {
                onChange(t)
            }
        },
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text("yyyy-mm-dd") },
        trailingIcon = if (clearable && text.isNotEmpty()) ({
            // The clear button empties the local text and reports "" in one step, since the local
            // text would otherwise stay until value changes.
            IconButton(onClick = { text = ""; onChange("") }) { Icon(Icons.Filled.Clear, contentDescription = "Clear $label") }
        }) else null,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/** An "HH:mm" text field. onChange gets each complete, valid time typed, and "" when emptied. */
@Composable
fun TimeField(label: String, value: String?, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // As in DateField, the local text resets only when the caller's value changes.
    var text by remember(value) { mutableStateOf(value.orEmpty()) }
    OutlinedTextField(
        value = text,
        onValueChange = { t ->
            text = t
            if (t.isEmpty()) onChange("")
            else if (Regex("\\d{2}:\\d{2}").matches(t) && Dates.toMinutes(t) != null) onChange(t)
        },
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text("hh:mm") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/** A ring filled to progress (0..1) with a label in the middle. */
@Composable
fun ScoreRing(
    progress: Float,
    label: String,
    size: Dp = 72.dp,
    stroke: Dp = 7.dp,
    color: Color = LocalAgendaColors.current.accent,
) {
    val c = LocalAgendaColors.current
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // A stroke is drawn centred on its path, so the arc is shrunk by the stroke width and
            // moved in by half of it to keep the ring inside the canvas: with 72 dp and 7 dp the
            // arc is 65 dp square at an offset of 3.5 dp.
            val w = stroke.toPx()
            val arc = Size(this.size.width - w, this.size.height - w)
            val topLeft = Offset(w / 2, w / 2)
            // The full-circle track is drawn first so that the progress arc covers it.
            drawArc(c.track, 0f, 360f, false, topLeft, arc, style = Stroke(w))
            // The sweep starts at -90°, the top, and runs clockwise; progress is clamped, so 0.25
            // sweeps 90° to the right-hand side and 1.4 draws the full circle.
            drawArc(color, -90f, 360f * progress.coerceIn(0f, 1f), false, topLeft, arc, style = Stroke(w, cap = StrokeCap.Round))
        }
        // The label scales with the ring at one fifth of its size, so the default 72 dp ring gets
        // 14.4 sp text.
        Text(label, color = c.text, fontSize = (size.value / 5).sp, fontWeight = FontWeight.Bold, fontFamily = IBMPlexMono)
    }
}

/** A thin bar filled to pct (0..1). */
@Composable
fun ProgressLine(pct: Float, color: Color = LocalAgendaColors.current.accent) {
    val c = LocalAgendaColors.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(c.track),
    ) {
        // The filled width is the clamped fraction of the track, so a pct above 1 fills the bar
        // and a negative one shows only the track.
        Box(
            Modifier
                .fillMaxWidth(pct.coerceIn(0f, 1f))
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(color),
        )
    }
}

/** Time spent on a task against its estimate, in minutes; the bar turns red past the estimate. */
@Composable
fun TimeComparison(spent: Int, estimate: Int, modifier: Modifier = Modifier, compact: Boolean = false) {
    val c = LocalAgendaColors.current
    // Over only when there is an estimate of at least 1 and spent is strictly above it: estimate
    // 30 and spent 30 is not over, spent 45 is, and estimate 0 never is.
    val over = estimate in 1 until spent
    // An estimate of 0 gives 0 rather than dividing by zero; spent 45 of estimate 30 gives 1.5,
    // which ProgressLine clamps to a full bar.
    val pct = if (estimate > 0) spent.toFloat() / estimate else 0f
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The compact form puts both figures in one line and leaves out the overrun line.
        if (compact) {
            Text(
                "${Dates.fmtMinutes(spent)} spent of ${if (estimate > 0) Dates.fmtMinutes(estimate) else "no"} estimate",
                color = if (over) c.negative else c.muted, fontSize = 11.sp,
            )
        } else {
            Row(Modifier.fillMaxWidth()) {
                Text("Spent ${Dates.fmtMinutes(spent)}", color = c.text, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text(
                    if (estimate > 0) "Estimate ${Dates.fmtMinutes(estimate)}" else "No estimate",
                    color = c.muted, fontSize = 12.sp,
                )
            }
        }
        // The bar takes the negative colour under the same rule as the text.
        ProgressLine(pct, if (over) c.negative else c.accent)
        if (over && !compact) {
            // The overrun shown is spent minus estimate, so 45 spent of 30 reports 15 minutes
            // over.
            Text("${Dates.fmtMinutes(spent - estimate)} over the estimate", color = c.negative, fontSize = 10.5.sp)
        }
    }
}

/** A tinted notice line with up to two text actions. */
@Composable
fun Banner(
    text: String,
    color: Color = LocalAgendaColors.current.accent,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    val c = LocalAgendaColors.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(text, color = c.text, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // An action is drawn only when it has both a label and a callback; the secondary one is
        // placed first, so the main action sits at the right end.
        if (secondaryLabel != null && onSecondary != null) {
            TextButton(onClick = onSecondary) { Text(secondaryLabel, color = c.muted, fontSize = 12.sp) }
        }
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/** Asks before an action. Confirming runs onConfirm, then onDismiss, so callers need not clear their flag. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String = "Delete",
    destructive: Boolean = true,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    ask: Boolean = true,
) {
    // Deletes pass the "Confirm destructive actions" setting as ask; with it off the action runs at once.
    if (!ask) {
        // When asking is off, the effect runs onConfirm and then onDismiss once when this enters
        // the composition; onDismiss is what removes the dialog, otherwise the effect would not
        // run again while it stays.
        LaunchedEffect(Unit) { onConfirm(); onDismiss() }
        return
    }
    val c = LocalAgendaColors.current
    // Dismissing by back or outside tap, like Cancel, calls only onDismiss, so the action never
    // runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismiss()
            }) { Text(confirmLabel, color = if (destructive) c.negative else c.accent) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = c.muted) }
        },
        containerColor = c.panel,
    )
}

/** The placeholder shown where a list is empty, with an optional action button. */
@Composable
fun EmptyBox(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val c = LocalAgendaColors.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp, horizontal = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(icon, contentDescription = null, tint = c.faint, modifier = Modifier.size(28.dp))
        Text(title, color = c.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (subtitle != null) Text(subtitle, color = c.muted, fontSize = 11.sp, textAlign = TextAlign.Center)
        // The button needs both a label and a callback; with either missing only the icon and text
        // show.
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel, color = c.accent) }
        }
    }
}

/** The preset colours as dots; the chosen one is ringed. Colours are "#rrggbb" strings. */
@Composable
fun ColorSwatches(color: String, onChange: (String) -> Unit) {
    val c = LocalAgendaColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every preset colour is shown in PROJECT_COLORS order, whatever the current colour is.
        for (hex in PROJECT_COLORS) {
            // Compared without case, so "#8b5cf6" still rings the "#8B5CF6" swatch.
            val chosen = hex.equals(color, ignoreCase = true)
            // The outer ring is 2 dp in the text colour when chosen and transparent otherwise; the
            // 3 dp padding leaves a gap, and the inner clip and fill draw a 20 dp dot inside it,
            // which alone takes taps because clickable comes after the padding.
            Box(
                Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .border(BorderStroke(if (chosen) 2.dp else 0.dp, if (chosen) c.text else Color.Transparent), CircleShape)
                    .padding(3.dp)
                    .clip(CircleShape)
                    .background(hexColor(hex))
                    .clickable { onChange(hex) },
            )
        }
    }
}

/** A task line: a done toggle, the title and a meta line; tapping the row opens the task. */
@Composable
fun TaskRow(task: Task, store: AgendaStore, onOpen: () -> Unit) {
    val c = LocalAgendaColors.current
    // Only the status "done" counts as done; any other status is shown as open.
    val done = task.status == "done"
    // Missing parts are left out, so a task in project "Home" with no due date and a 30-minute
    // estimate shows the project name and the estimate joined by " · ", and an estimate of 0 adds
    // nothing.
    val meta = listOfNotNull(
        store.project(task.projectId)?.name,
        task.due?.let { Dates.relativeDay(it) },
        task.estimate.takeIf { it > 0 }?.let { Dates.fmtMinutes(it) },
    ).joinToString(" · ")
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 4.dp),
    ) {
        // The toggle has its own click handler, so tapping it changes the status through the store
        // without the row's onOpen running.
        IconButton(onClick = { store.toggleTask(task.id) }, modifier = Modifier.size(36.dp)) {
            Icon(
                if (done) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = if (done) "Mark not done" else "Mark done",
                tint = if (done) c.positive else c.faint,
            )
        }
        Spacer(Modifier.width(6.dp))
        Column(Modifier.weight(1f)) {
            Text(
                task.title,
                color = if (done) c.muted else c.text,
                fontSize = 13.sp,
                textDecoration = if (done) TextDecoration.LineThrough else null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (meta.isNotEmpty()) {
                // The overdue colour is used only for tasks that are not done, so a finished task
                // never shows red.
                Text(meta, color = if (!done && store.isOverdue(task)) c.negative else c.muted, fontSize = 10.5.sp, maxLines = 1)
            }
        }
        // Only the priorities "high", "med" and "low" get a dot; any other value shows none.
        val dot = when (task.priority) {
            "high" -> c.negative
            "med" -> c.warning
            "low" -> c.positive
            else -> null
        }
        if (dot != null) Box(Modifier.padding(start = 8.dp).size(8.dp).clip(CircleShape).background(dot))
    }
}
