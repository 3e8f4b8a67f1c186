package com.gallato.tasks

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import stubs.AccountServer

/** Fills the sign-in screen against the stand-in server and presses [button], as a person would. */
fun AndroidComposeTestRule<*, MainActivity>.signInForm(
    server: AccountServer, email: String, password: String, button: String,
) {
    onNodeWithText("Server address — e.g. https://sync.example").performTextReplacement(server.address)
    onNodeWithText("Email").performTextReplacement(email)
    onNodeWithText("Password (7+ characters)").performTextReplacement(password)
    onNodeWithText(button).performScrollTo().performClick()
}

/** Creates an account and waits until the gate lifts after the first pull. */
fun AndroidComposeTestRule<*, MainActivity>.signUp(server: AccountServer, email: String = "ann@example.org") {
    signInForm(server, email, "secret-pass", "Create account")
    waitUntil(15_000) { activity.accountSync.signedIn && !activity.accountSync.restoring && activity.accountSync.lastSyncAt > 0 }
    waitForIdle()
}

/** The node with [text] inside a dialog (dialogs are roots of their own). */
fun AndroidComposeTestRule<*, MainActivity>.inDialog(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog()))

/** Opens [screen] from the More sheet. */
fun AndroidComposeTestRule<*, MainActivity>.openFromMore(screen: String) {
    onNode(hasText("More") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    inDialog(screen).performScrollTo().performClick()
    waitForIdle()
}

/** The clickable node with [text]. */
fun AndroidComposeTestRule<*, MainActivity>.button(text: String) = onNode(hasText(text) and hasClickAction())

/** Checks a snackbar [message] is shown, then lets it time out so it no longer covers the screen. */
fun AndroidComposeTestRule<*, MainActivity>.snack(message: String) {
    onNodeWithText(message).assertExists()
    mainClock.advanceTimeBy(10_000)
    waitForIdle()
}
