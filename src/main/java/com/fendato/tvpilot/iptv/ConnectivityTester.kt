/*
 * Checks whether channel URLs answer with a playable stream manifest. testBatch starts one probe
 * per channel, running at most 16 at once on IO threads, and reports each verdict by list index as
 * it finishes, so results can arrive out of order. probe uses the client ProxyStore gives for the
 * channel's source, reads only the start of the body and turns every error into false.
 */
package com.fendato.tvpilot.iptv

import com.fendato.tvpilot.data.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.Request
import okio.Buffer

object ConnectivityTester {
    private const val READ_CAP_BYTES = 4096L

    /**
     * True only when the URL looks like a playable IPTV manifest (HLS M3U8 / DASH MPD),
     * not a provider placeholder like "service is not available".
     */
    fun probe(url: String, source: String): Boolean {
        return try {
            val request = Request.Builder().url(url).get().build()
            val response = ProxyStore.clientForSource(
                source,
                3L,
                3L,
                8L
            ).newCall(request).execute()
            response.use { resp ->
                if (!resp.isSuccessful) return false
                val body = resp.body ?: return false
                val buffer = Buffer()
                try {
                    // One read returns at most READ_CAP_BYTES, possibly fewer, and the rest of the
                    // body is never downloaded.
                    body.source().read(buffer, READ_CAP_BYTES)
                    val snippet = buffer.readUtf8()
                    isPlayableManifest(snippet)
                } catch (_: Exception) {
                    false
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun isPlayableManifest(snippet: String): Boolean {
        if (snippet.isBlank()) return false
        // The placeholder check runs first, so a manifest containing "not available" anywhere in
        // the snippet is rejected.
        if (snippet.contains("not available", ignoreCase = true)) return false
        val trimmed = snippet.removePrefix("\uFEFF").trimStart()
        if (trimmed.startsWith("#EXTM3U")) return true
        if (snippet.contains("<MPD")) return true
        return false
    }

    suspend fun testBatch(channels: List<Channel>, onResult: suspend (Int, Boolean) -> Unit) {
        coroutineScope {
            val dispatcher = Dispatchers.IO.limitedParallelism(16)
            val jobs = channels.mapIndexed { idx, channel ->
                async(dispatcher) {
                    val ok = probe(channel.url, channel.source)
                    onResult(idx, ok)
                }
            }
            jobs.awaitAll()
        }
    }
}
