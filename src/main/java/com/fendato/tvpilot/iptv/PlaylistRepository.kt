/*
 * Downloads M3U playlists and replaces the stored channels for one source key. fetchPlaylist
 * fetches and parses on the IO dispatcher and wraps any failure in a Result. syncSource unwraps
 * that Result, so a failure is thrown before the database is touched, and then passes the list to
 * replaceSource. syncIvi sends built-in channels through the same replace step. Both sync methods
 * return the number of channels written.
 */
package com.fendato.tvpilot.iptv

import androidx.room.withTransaction
import com.fendato.tvpilot.data.Channel
import com.fendato.tvpilot.data.ChannelDao
import com.fendato.tvpilot.data.TVPilotDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object PlaylistRepository {
    /**
     * Source keys stored on each Channel row, which replaceSource deletes and reinserts by.
     */
    const val SOURCE_GLOBAL = "global"
    const val SOURCE_CN = "cn"
    const val SOURCE_GUOVIN = "relay"
    const val SOURCE_FM_HD = "fmhd"
    const val SOURCE_FM_ITV = "fmitv"
    const val SOURCE_FM_V6 = "fmv6"
    const val SOURCE_IVI = "ivi"

    const val GLOBAL_URL = "https://iptv-org.github.io/iptv/index.m3u"
    const val CN_URL = "https://iptv-org.github.io/iptv/countries/cn.m3u"
    const val GUOVIN_URL = "https://playlist-relay.example/output/result.m3u"
    const val FM_HD_URL = "https://live-lists.example/tv/m3u/index.m3u"
    const val FM_ITV_URL = "https://live-lists.example/tv/m3u/itv.m3u"
    const val FM_V6_URL = "https://live-lists.example/tv/m3u/ipv6.m3u"

    // 自定义订阅的 sourceKey 形如 "custom:<id>"
    fun customSource(id: Long): String = "custom:$id"

    /** 只获取并解析播放列表，不触碰数据库 */
    suspend fun fetchPlaylist(url: String): Result<List<ParsedChannel>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(url).get().build()
            // A client is built for each call with 30-second connect and read timeouts, and use
            // closes the response even when an error is thrown inside.
            ProxyStore.client(connectTimeoutSec = 30, readTimeoutSec = 30).newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                val body = resp.body?.string() ?: error("空响应")
                M3uParser.parse(body)
            }
        }
    }

    /** 拉取 M3U 订阅并整体替换对应 sourceKey 的频道列表，返回频道数 */
    suspend fun syncSource(db: TVPilotDatabase, source: String, url: String): Int = withContext(Dispatchers.IO) {
        // getOrThrow rethrows the captured exception, so a failed fetch leaves the existing
        // channels unchanged.
        val parsed = fetchPlaylist(url).getOrThrow()
        replaceSource(db, source, parsed)
        parsed.size
    }

    /** 用内置的 IVI 频道替换对应 sourceKey 的频道列表，返回频道数 */
    suspend fun syncIvi(db: TVPilotDatabase): Int = withContext(Dispatchers.IO) {
        val parsed = IviChannels.toParsed()
        replaceSource(db, SOURCE_IVI, parsed)
        parsed.size
    }

    private suspend fun replaceSource(db: TVPilotDatabase, source: String, parsed: List<ParsedChannel>) {
        val dao = db.channelDao()
        // The delete and the inserts run in one transaction, so a failure partway through rolls
        // back and the old list stays in place.
        db.withTransaction {
            dao.deleteBySource(source)
            // Inserts run in batches of 1000, so 2500 channels become batches of 1000, 1000 and
            // 500. An empty list leaves the source with no channels.
            parsed.chunked(1000).forEach { chunk ->
                dao.insertAll(chunk.map {
                    Channel(
                        source = source,
                        name = it.name,
                        tvgId = it.tvgId,
                        logo = it.logo,
                        groupTitle = it.group,
                        url = it.url,
                        userAgent = it.userAgent,
                    )
                })
            }
        }
    }
}
