/*
 * Builds a click callback that passes the given task's id to onOpenTask.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.Composable
import com.gallato.tasks.data.Task

@Composable internal fun OpenTaskAction(onOpenTask: (String) -> Unit, t: Task): () -> Unit = { onOpenTask(t.id) }
