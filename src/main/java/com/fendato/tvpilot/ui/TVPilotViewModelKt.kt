package com.fendato.tvpilot.ui

/**
 * Upper bounds on channel counts per test run.
 */
private const val TEST_BATCH_LIMIT = 300
private const val AUTO_TEST_LIMIT = 2500
