/*
 * The README's start command: starts the node stand-in from stubs/ with 3 blocks on a loopback port,
 * points the rpc_url setting at it, launches MainActivity under Robolectric and prints the texts that
 * the screen shows. Not a test: surefire runs it only when asked, with -Dtest=StartApp.
 */
package com.talrilio.wallet

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import brahnode.BrahNode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val node = BrahNode(premined = 3).start()
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("wallet", Context.MODE_PRIVATE)
            .edit().putString("rpc_url", node.url).commit()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        println("Node stand-in at ${node.url}; MainActivity shows:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        node.stop()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
