/*
 * Carries a test run's progress: steps finished, steps planned, passing steps.
 */
package com.fendato.tvpilot.ui

data class TestProgress(val done: Int, val total: Int, val okCount: Int)
