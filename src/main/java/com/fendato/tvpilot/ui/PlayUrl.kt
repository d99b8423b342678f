/*
 * A value that pairs a playback URL with its source string.
 */
package com.fendato.tvpilot.ui

data class PlayUrl(val url: String, val source: String)
