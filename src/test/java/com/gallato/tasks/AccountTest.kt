package com.gallato.tasks

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val server = AccountServer().start()

    @After fun stop() = server.stop()

    @Test
    fun createAccountLiftsTheGateAndTheAccountAdoptsThePhonesAgenda() {
        app.signUp(server)
        app.onNodeWithText("Sign in to continue").assertDoesNotExist()
        val tasks = server.stateOf("ann@example.org")!!["tasks"].toString()
        app.activity.store.state.tasks.forEach { assert(tasks.contains(it.id)) }
    }
}
