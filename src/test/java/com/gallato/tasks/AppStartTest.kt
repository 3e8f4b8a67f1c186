/*
 * Robolectric test that launches MainActivity without signing in and checks that the sign-in
 * screen rejects an empty email and then a password that is too short.
 */
package com.gallato.tasks

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInScreenWhichChecksItsFields() {
        app.onNodeWithText("Sign in to continue").assertIsDisplayed()
        app.onNodeWithText("Create account").assertExists()
        // The field is scrolled into view before clicking, since it may sit below the visible
        // area.
        app.onNodeWithText("Sign in").performScrollTo().performClick()
        app.onNodeWithText("Enter your email address").assertExists()

        app.onNodeWithText("Email").performTextInput("ann@example.org")
        // "12345" has five characters, below the seven-character minimum shown in the label.
        app.onNodeWithText("Password (7+ characters)").performTextInput("12345")
        app.onNodeWithText("Sign in").performScrollTo().performClick()
        app.onNodeWithText("Use a password of at least 7 characters").assertExists()
    }
}
