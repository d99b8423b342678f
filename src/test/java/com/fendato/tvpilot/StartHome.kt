package com.fendato.tvpilot

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start (README): Robolectric, the app's host here, launches MainActivity, lets the first sync and its
 * automatic connectivity test run to their end, then prints the texts the Home screen shows, top to bottom.
 * Not a test: surefire runs it only when named (-Dtest=StartHome).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class StartHome {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val vm = compose.activity.appViewModel()
        // The snackbar clears each message once shown, so the first sync's closing one is kept as it passes.
        var summary: String? = null
        await("the first sync and its connectivity test", timeoutMs = 180_000) {
            val s = vm.uiState.value
            s.message?.takeIf { it.startsWith("列表已就绪") || it.startsWith("拉取失败") }?.let { summary = it }
            // A successful first sync goes on with the automatic connectivity test: wait for its end too.
            val ended = summary?.startsWith("拉取失败") == true || s.testing?.let { it.done == it.total } == true
            summary != null && !s.isFirstSync && ended
        }
        compose.waitForIdle()
        println("==== TVPilot Home screen ====")
        fun walk(node: SemanticsNode, depth: Int) {
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            val desc = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            val selected = node.config.getOrNull(SemanticsProperties.Selected)
            val line = listOfNotNull(text, desc?.let { "[$it]" }).joinToString(" ")
            if (line.isNotEmpty()) println("  ".repeat(depth) + line + if (selected == true) "  (selected)" else "")
            node.children.forEach { walk(it, depth + 1) }
        }
        walk(compose.onRoot().fetchSemanticsNode(), 0)
        println("==== first sync: $summary")
        println("==== message now: ${vm.uiState.value.message}")
    }
}
