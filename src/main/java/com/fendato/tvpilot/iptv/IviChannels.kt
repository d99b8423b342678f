/*
 * Holds a fixed catalogue of HLS channels served from one host and converts it into the parser's
 * channel type. Each entry keeps a short id, a display name and a group, and toParsed builds every
 * playback URL from the shared prefix and the id. The list has no shared mutable state, so
 * toParsed can be called at any time and returns a fresh list on each call.
 */
package com.fendato.tvpilot.iptv

object IviChannels {
    /**
     * Every stream URL is this prefix plus the id plus ".m3u8"; the host is in the cn domain, so
     * BypassProxySelector would route it directly.
     */
    private const val BASE_URL = "http://ivi.bupt.edu.cn/hls/"

    /**
     * The id is used only to form the playlist file name, while name and group pass unchanged into
     * the parsed channel.
     */
    data class IviChannel(
        val id: String,
        val name: String,
        val group: String
    )

    /**
     * The list is kept in display order with groups 央视 or 卫视, and high-definition entries (ids
     * ending in "hd") sit beside their standard versions instead of replacing them.
     */
    val CHANNELS: List<IviChannel> = listOf(
        IviChannel("cctv1hd", "CCTV-1 高清", "央视"),
        IviChannel("cctv3hd", "CCTV-3 高清", "央视"),
        IviChannel("cctv5hd", "CCTV-5 高清", "央视"),
        IviChannel("cctv5phd", "CCTV-5+ 高清", "央视"),
        IviChannel("cctv6hd", "CCTV-6 高清", "央视"),
        IviChannel("cctv8hd", "CCTV-8 高清", "央视"),
        IviChannel("chchd", "CHC 高清电影", "央视"),
        IviChannel("cctv1", "CCTV-1 综合", "央视"),
        IviChannel("cctv2", "CCTV-2 财经", "央视"),
        IviChannel("cctv3", "CCTV-3 综艺", "央视"),
        IviChannel("cctv4", "CCTV-4 中文国际", "央视"),
        IviChannel("cctv5", "CCTV-5 体育", "央视"),
        IviChannel("cctv5plus", "CCTV-5+ 体育赛事", "央视"),
        IviChannel("cctv6", "CCTV-6 电影", "央视"),
        IviChannel("cctv7", "CCTV-7 国防军事", "央视"),
        IviChannel("cctv8", "CCTV-8 电视剧", "央视"),
        IviChannel("cctv9", "CCTV-9 纪录", "央视"),
        IviChannel("cctv10", "CCTV-10 科教", "央视"),
        IviChannel("cctv11", "CCTV-11 戏曲", "央视"),
        IviChannel("cctv12", "CCTV-12 社会与法", "央视"),
        IviChannel("cctv13", "CCTV-13 新闻", "央视"),
        IviChannel("cctv14", "CCTV-14 少儿", "央视"),
        IviChannel("cctv15", "CCTV-15 音乐", "央视"),
        IviChannel("cctv16", "CCTV-16 奥林匹克", "央视"),
        IviChannel("cctv17", "CCTV-17 农业农村", "央视"),
        IviChannel("btv1", "北京卫视", "卫视"),
        IviChannel("btv2", "北京文艺", "卫视"),
        IviChannel("btv3", "北京科教", "卫视"),
        IviChannel("btv4", "北京影视", "卫视"),
        IviChannel("btv5", "北京财经", "卫视"),
        IviChannel("btv6", "北京体育休闲", "卫视"),
        IviChannel("btv7", "北京生活", "卫视"),
        IviChannel("btv8", "北京青年", "卫视"),
        IviChannel("btv9", "北京新闻", "卫视"),
        IviChannel("btv10", "北京卡酷少儿", "卫视"),
        IviChannel("btv11", "北京冬奥纪实", "卫视"),
        IviChannel("btv1hd", "北京卫视高清", "卫视"),
        IviChannel("btv2hd", "北京文艺高清", "卫视"),
        IviChannel("btv6hd", "北京体育高清", "卫视"),
        IviChannel("btv11hd", "北京纪实高清", "卫视"),
        IviChannel("hunantv", "湖南卫视", "卫视"),
        IviChannel("zjtv", "浙江卫视", "卫视"),
        IviChannel("dftv", "东方卫视", "卫视"),
        IviChannel("jstv", "江苏卫视", "卫视"),
        IviChannel("hunanhd", "湖南卫视高清", "卫视"),
        IviChannel("zjhd", "浙江卫视高清", "卫视"),
        IviChannel("jshd", "江苏卫视高清", "卫视"),
        IviChannel("dfhd", "东方卫视高清", "卫视"),
        IviChannel("ahhd", "安徽卫视高清", "卫视")
    )

    /**
     * Maps each entry in list order to a ParsedChannel built positionally from the name, the group
     * and a URL such as the prefix followed by "cctv1hd.m3u8"; the three remaining arguments are
     * always null.
     */
    fun toParsed(): List<ParsedChannel> = CHANNELS.map { ch ->
        ParsedChannel(
            ch.name,
            null,
            null,
            ch.group,
            "$BASE_URL${ch.id}.m3u8",
            null
        )
    }
}
