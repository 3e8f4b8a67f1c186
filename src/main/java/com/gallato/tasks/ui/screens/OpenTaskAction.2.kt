package com.gallato.tasks.ui.screens

import androidx.compose.runtime.Composable

/**
 * The returned lambda only calls onNewTask, passing no arguments.
 */
@Composable internal fun NewTaskAction(onNewTask: () -> Unit): () -> Unit = { onNewTask() }
