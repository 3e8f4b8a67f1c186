package com.gallato.tasks

import android.os.Looper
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
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.time.Duration
import org.robolectric.Shadows.shadowOf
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

/**
 * Leaves the app while a live sync waits on [peer], the stand-in holding its requests: the clock is
 * moved on by [cycleMs], one live cycle, then the app goes to the background and the request ends.
 */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.leaveDuringALiveSync(peer: Any, cycleMs: Long) {
    synchronized(peer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cycleMs))
        activityRule.scenario.moveToState(Lifecycle.State.STARTED)
    }
    Thread.sleep(1_000); shadowOf(Looper.getMainLooper()).idle()
}

/** The clickable node with [text]. */
fun AndroidComposeTestRule<*, MainActivity>.button(text: String) = onNode(hasText(text) and hasClickAction())

/** Checks a snackbar [message] is shown, then lets it time out so it no longer covers the screen. */
fun AndroidComposeTestRule<*, MainActivity>.snack(message: String) {
    onNodeWithText(message).assertExists()
    mainClock.advanceTimeBy(10_000)
    waitForIdle()
}
