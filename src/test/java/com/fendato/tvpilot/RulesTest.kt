/*
 * Checks the rules beneath the UI without drawing it: M3U parsing, quality labels and their order,
 * when proxies apply, how proxy settings persist, which probe responses count as playable, and
 * that a failed re-sync keeps a source's rows. Tests that need the network use a MockWebServer,
 * which serves its queued responses in order. FreshApp runs around every test.
 */
package com.fendato.tvpilot

import android.content.Context
import com.fendato.tvpilot.iptv.BypassProxySelector
import com.fendato.tvpilot.iptv.ConnectivityTester
import com.fendato.tvpilot.iptv.M3uParser
import com.fendato.tvpilot.iptv.ParsedChannel
import com.fendato.tvpilot.iptv.PlaylistRepository
import com.fendato.tvpilot.iptv.ProxyConfig
import com.fendato.tvpilot.iptv.ProxyStore
import com.fendato.tvpilot.iptv.ProxyType
import com.fendato.tvpilot.iptv.hdLabel
import com.fendato.tvpilot.iptv.hdRank
import com.fendato.tvpilot.ui.HdRankDescendingComparator
import java.net.Proxy
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: parsing, quality labels, proxies, probes and the stored lists. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val fresh = FreshApp()

    @Test
    fun m3uParserReadsAttributesAndQuotedCommasAndDropsWhatIsNotAChannel() {
        // The input has a BOM, a quoted group with a comma, an entry with no URL line, an id-only
        // entry with a padded URL, an entry titled with a date and 更新, and a stray URL with no
        // #EXTINF before it.
        val text = "\uFEFF#EXTINF:-1 tvg-id=\"a\" tvg-logo=\"http://l/a.png\" group-title=\"A,B\" http-user-agent=\"UA/1\",News\n" +
            "http://s/news\n" +
            "#EXTINF:-1 group-title=\"X\",No URL\n" +
            "#EXTINF:-1 tvg-id=\"only-id\"\n" +
            "  http://s/id  \n" +
            "#EXTINF:-1,2024-05-01 更新\nhttp://s/dated\n" +
            "http://s/stray\n"
        // Only two channels remain. The no-URL entry, the dated entry and the stray URL are
        // dropped. A missing name falls back to tvg-id and a missing group to General. The URL is
        // trimmed.
        assertEquals(
            listOf(
                ParsedChannel("News", "a", "http://l/a.png", "A,B", "http://s/news", "UA/1"),
                ParsedChannel("only-id", "only-id", null, "General", "http://s/id", null),
            ),
            M3uParser.parse(text),
        )
    }

    @Test
    fun hdLabelsAreRankedAndTheFilterOrdersByThem() {
        // The group counts too: y gets HD only from the group HEVC. "4K 1080P" takes the higher
        // 4K, 1080i maps to 1080P and 高清 to HD, while z gets none.
        assertEquals(listOf("4K", "1080P", "720P", "HD", "HD", null), listOf("4K 1080P", "CCTV 1080i", "x 720P", "高清", "y", "z").map { hdLabel(it, if (it == "y") "HEVC" else "") })
        assertEquals(listOf(4, 3, 2, 1, 0), listOf("超高清", "1080P", "720P", "HD", "SD").map { hdRank(it) })
        val sorted = listOf("A HD", "B 4K", "C", "D 720P").map { channel(it, "u:$it") }.sortedWith(HdRankDescendingComparator())
        // The order is by rank, highest first, and unlabelled C comes last.
        assertEquals(listOf("B 4K", "D 720P", "A HD", "C"), sorted.map { it.name })
    }

    @Test
    fun proxiesApplyOnlyWhenEnabledAndNotForDirectSourcesOrCnHosts() {
        val proxy = Proxy(Proxy.Type.HTTP, java.net.InetSocketAddress.createUnresolved("proxy.example", 8080))
        val selector = BypassProxySelector(proxy)
        // The IVI host skips the proxy. A host that merely contains cn as a label, as in
        // example.cn.com, still goes through it.
        assertEquals(listOf(Proxy.NO_PROXY), selector.select(URI("http://ivi.bupt.edu.cn/hls/x.m3u8")))
        assertEquals(listOf(proxy), selector.select(URI("http://example.cn.com/x")))

        // Port 0 or type NONE each leave a config disabled.
        assertFalse(ProxyConfig(ProxyType.HTTP, "h", 0).enabled)
        assertFalse(ProxyConfig(ProxyType.NONE, "h", 80).enabled)
        // With nothing saved the client has no bypass selector. After SOCKS5 is saved, it gets
        // one.
        assertNull(ProxyStore.client(5, 5).proxySelector.let { it as? BypassProxySelector })
        ProxyStore.save(ProxyConfig(ProxyType.SOCKS5, "localhost", 1080, "me", "pw"))
        assertTrue(ProxyStore.client(5, 5).proxySelector is BypassProxySelector)
        // The ivi source connects directly, while a custom source goes through the bypass
        // selector.
        assertEquals(Proxy.NO_PROXY, ProxyStore.clientForSource("ivi", 5, 5).proxy)
        assertTrue(ProxyStore.clientForSource("custom:1", 5, 5).proxySelector is BypassProxySelector)
    }

    @Test
    fun proxyStorePersistsAndFallsBackOnAnUnknownType() {
        ProxyStore.save(ProxyConfig(ProxyType.HTTP, "proxy.example", 3128, "u", "p"))
        ProxyStore.init(app)
        assertEquals(ProxyConfig(ProxyType.HTTP, "proxy.example", 3128, "u", "p"), ProxyStore.current())
        // An unknown stored type name falls back to NONE on the next init.
        app.getSharedPreferences("tvpilot_proxy", Context.MODE_PRIVATE).edit().putString("type", "FTP").commit()
        ProxyStore.init(app)
        assertEquals(ProxyType.NONE, ProxyStore.current().type)
    }

    @Test
    fun probeAcceptsOnlyPlayableManifests() {
        val server = MockWebServer()
        val bodies = listOf(
            "#EXTM3U\n#EXTINF:6,\na.ts" to true,
            "\uFEFF  #EXTM3U\n" to true,
            "<?xml version=\"1.0\"?><MPD type=\"dynamic\">" to true,
            "#EXTM3U\nThis channel is not available" to false,
            "<html>hello</html>" to false,
        )
        bodies.forEach { server.enqueue(MockResponse().setBody(it.first)) }
        server.enqueue(MockResponse().setResponseCode(503).setBody("#EXTM3U"))
        server.start()
        // Adding bodies.size appends one index for the queued 503 response.
        val results = (bodies.indices + bodies.size).map { ConnectivityTester.probe(server.url("/$it").toString(), "custom:1") }
        // A 503 fails even with a manifest body. A BOM and spaces before #EXTM3U are accepted and
        // so is a DASH MPD, but a manifest with no segment and plain HTML are not.
        assertEquals(bodies.map { it.second } + false, results)
        server.shutdown()
    }

    @Test
    fun replacingASourceKeepsItsRowsWhenTheFetchFailsAndStoresLargeLists() {
        val db = app.database
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody((0 until 2500).joinToString("\n", "#EXTM3U\n") { "#EXTINF:-1,C$it\nhttp://s/$it" }))
        server.enqueue(MockResponse().setResponseCode(500))
        server.start()
        runBlocking {
            assertEquals(2500, PlaylistRepository.syncSource(db, "custom:7", server.url("/a").toString()))
            // The second fetch gets a 500 and syncSource throws. The count stays at 2500, so the
            // earlier rows survive.
            assertTrue(runCatching { PlaylistRepository.syncSource(db, "custom:7", server.url("/a").toString()) }.isFailure)
            assertEquals(2500, db.channelDao().countBySource("custom:7"))
        }
        server.shutdown()
    }
}
