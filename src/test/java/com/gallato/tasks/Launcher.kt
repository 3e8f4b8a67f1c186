package com.gallato.tasks

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccountServer
import stubs.PcPeer

/**
 * The start, not a test: Robolectric is the app's host here. It starts the stand-in servers from
 * stubs/, launches the real MainActivity and prints what is on the screen (dialogs are roots of their
 * own). README's start command runs it; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val account = AccountServer(Integer.getInteger("account.port", 0)).start()
        println("Account server (stand-in): ${account.address}")
        val pc = PcPeer(Integer.getInteger("pc.port", 47823)).start()
        app.waitForIdle()
        println(app.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        pc.stop()
        account.stop()
    }
}
