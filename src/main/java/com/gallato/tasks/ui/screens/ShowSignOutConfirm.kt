/*
 * Sets a caller-owned flag to true so the caller shows the sign-out confirmation.
 */
package com.gallato.tasks.ui.screens

import androidx.compose.runtime.MutableState

/** Opens the sign-out confirmation. */
internal class ShowSignOutConfirm(
        private val confirmSignOut: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        confirmSignOut.value = true
    }

}
