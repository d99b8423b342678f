package com.fendato.tvpilot.iptv

/** Quality hint from channel name/group (not verified by network probe). */
fun hdLabel(name: String, groupTitle: String = ""): String? =
    hdLabelFromText(name) ?: hdLabelFromText(groupTitle)

private fun hdLabelFromText(text: String): String? {
    if (text.isBlank()) return null
    val u = text.uppercase()
    // Rules are tried top to bottom, so "4K 1080P" gives "4K". Chinese terms are matched against
    // the original text.
    return when {
        "4K" in u || "2160" in u || "超高清" in text -> "4K"
        "1080P" in u || "1080I" in u -> "1080P"
        "720P" in u -> "720P"
        "HD" in u || "高清" in text -> "HD"
        "HEVC" in u || "50FPS" in u || "50 FPS" in u -> "HD"
        else -> null
    }
}

/** Sort rank for quality hints (higher = better quality). */
fun hdRank(name: String, groupTitle: String = ""): Int = when (hdLabel(name, groupTitle)) {
    "4K" -> 4
    "1080P" -> 3
    "720P" -> 2
    "HD" -> 1
    else -> 0
}
