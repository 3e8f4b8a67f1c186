package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

// Appends the tag to the comma-separated tag text unless it is already present (case-insensitive).
internal class AddTagAction(
    private val tag: String,
    private val tagsText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val current = tagsText.value
        // " #work, ,home" becomes [work, home]: entries are trimmed, a leading '#' is stripped,
        // and blanks are dropped.
        val list = current.split(",").map { s -> s.trim().removePrefix("#") }.filter { s -> s.isNotEmpty() }.toMutableList()
        if (list.none { tag.equals(it, true) }) list.add(tag)
        // The text is always rewritten, so even a duplicate tag reformats it to "a, b".
        tagsText.value = list.joinToString(", ")
    }
}
