/*
 * Stores raw tag text as typed; AddTagAction later splits it on commas.
 */
package com.gallato.tasks.ui

import androidx.compose.runtime.MutableState

internal class TagsTextListener(private val tagsText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { tagsText.value = it }
}
