package com.fendato.tvpilot

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.fendato.tvpilot.data.Channel
import com.fendato.tvpilot.data.TVPilotDatabase
import com.fendato.tvpilot.iptv.ProxyConfig
import com.fendato.tvpilot.iptv.ProxyStore
import com.fendato.tvpilot.ui.TVPilotViewModel
import com.fendato.tvpilot.ui.TVPilotViewModelFactory
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

val app: TVPilotApp get() = ApplicationProvider.getApplicationContext()

/** Runs Robolectric's paused main looper (where the IO threads' results land) until [cond] holds. */
fun await(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    do {
        check(System.nanoTime() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    } while (!cond())
}

/** The app's ViewModel as TVPilotApp() gets it: for an activity, the one it already holds. */
fun viewModelOf(owner: ViewModelStoreOwner): TVPilotViewModel =
    ViewModelProvider(owner, TVPilotViewModelFactory(app))[TVPilotViewModel::class.java]

fun ComponentActivity.appViewModel() = viewModelOf(this)

/**
 * The first sync ends here at the first built-in list (its host maps to 127.0.0.1, where nothing listens); the
 * list load it starts then ends too, so that it can't land after a test's own.
 */
fun TVPilotViewModel.awaitFirstSync() = await("the first sync") {
    !uiState.value.isFirstSync && !uiState.value.isLoadingList && runBlocking { channelDao.countBySource("ivi") } == 49
}

/**
 * The database and ProxyStore are process-wide singletons, and Robolectric keeps them from test to test:
 * each test starts (and ends) with none open and no proxy.
 */
class FreshApp : ExternalResource() {
    override fun before() = reset()
    override fun after() = reset()

    private fun reset() {
        val field = TVPilotDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as TVPilotDatabase?)?.close()
        field.set(null, null)
        ProxyStore.save(ProxyConfig())
    }
}

fun channel(name: String, url: String, source: String = "custom:1", group: String = "G", testOk: Boolean? = null) =
    Channel(source = source, name = name, tvgId = null, logo = null, groupTitle = group, url = url, userAgent = null, testOk = testOk)

/**
 * A playlist host: /list.m3u lists [names] as they are at the request (stream i at /s<i>.m3u8), and the streams
 * in [playable] answer #EXTM3U.
 */
fun playlistServer(names: List<String>, playable: Set<Int> = emptySet()): MockWebServer {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.path ?: ""
            if (path == "/list.m3u") {
                val body = names.mapIndexed { i, n -> "#EXTINF:-1 group-title=\"G$i\",$n\n${server.url("/s$i.m3u8")}" }
                return MockResponse().setBody("#EXTM3U\n" + body.joinToString("\n"))
            }
            val i = Regex("/s(\\d+)\\.m3u8").matchEntire(path)?.groupValues?.get(1)?.toInt()
            return if (i != null && i in playable) MockResponse().setBody("#EXTM3U\n#EXTINF:6,\nseg.ts") else MockResponse().setResponseCode(404)
        }
    }
    server.start()
    return server
}
