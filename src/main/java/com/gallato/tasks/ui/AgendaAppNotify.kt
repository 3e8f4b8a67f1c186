/*
 * Shows message in the given snackbar host and suspends until the snackbar ends, so it must be
 * called from a coroutine.
 */
package com.gallato.tasks.ui

import androidx.compose.material3.SnackbarHostState

suspend fun notify(snackbar: SnackbarHostState, message: String) {
    // The SnackbarResult that showSnackbar returns is discarded.
    snackbar.showSnackbar(message)
}
