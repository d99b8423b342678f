package com.fendato.tvpilot.iptv

/**
 * url stays empty from parseExtinf until the following URL line is copied in.
 */
data class ParsedChannel(
    val name: String,
    val tvgId: String?,
    val logo: String?,
    val group: String,
    /** 紧跟在 #EXTINF 后面、非以 # 开头的那一行（播放 URL） */
    val url: String,
    /** EXTINF 属性里若带 http-user-agent="..." 就解析出来 */
    val userAgent: String?,
)
