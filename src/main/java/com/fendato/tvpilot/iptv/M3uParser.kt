/*
 * Turns M3U playlist text into a list of ParsedChannel records. parse walks the text line by line,
 * and parseExtinf turns each #EXTINF line into a pending record with its attributes, its name and
 * an empty url. The next line that does not start with # supplies the url. A second #EXTINF before
 * any url replaces the pending record, and a channel whose name starts with a date is dropped.
 */
package com.fendato.tvpilot.iptv

object M3uParser {

    // key="value"
    private val ATTR_REGEX = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")
    // 以日期开头的频道名，解析时直接丢弃。
    private val TIMESTAMP_NAME = Regex("""^\d{4}[-/]\d{1,2}[-/]\d{1,2}""")

    fun parse(text: String): List<ParsedChannel> {
        val out = ArrayList<ParsedChannel>()
        var pending: ParsedChannel? = null

        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) continue

            when {
                line.startsWith("#EXTINF") -> {
                    pending = parseExtinf(line)
                }
                !line.startsWith("#") -> {
                    val head = pending
                    if (head != null) {
                        // Clearing pending ties each url line to at most one #EXTINF, so later
                        // stray non-# lines are ignored.
                        pending = null
                        val url = line.trim()
                        if (
                            url.isNotEmpty() &&
                            !TIMESTAMP_NAME.containsMatchIn(head.name)
                        ) {
                            out.add(head.copy(url = url))
                        }
                    }
                }
                // 其余 #EXT 指令（如 #EXTM3U、#EXTVLCOPT）忽略即可。
            }
        }
        return out
    }

    private fun parseExtinf(line: String): ParsedChannel {
        // 在属性区与频道名之间找第一个“引号外”的逗号。
        val comma = run {
            var inQuotes = false
            var idx = -1
            for (i in line.indices) {
                val c = line[i]
                if (c == '"') inQuotes = !inQuotes
                if (c == ',' && !inQuotes) {
                    idx = i
                    break
                }
            }
            idx
        }

        val attrPart = if (comma >= 0) line.substring(0, comma) else line
        val rawName = if (comma >= 0) line.substring(comma + 1).trim() else ""

        // If a key repeats, associate keeps its last value.
        val attrs = ATTR_REGEX.findAll(attrPart).associate { it.groupValues[1] to it.groupValues[2] }

        val tvgId = attrs["tvg-id"]?.ifBlank { null }
        val logo = attrs["tvg-logo"]?.ifBlank { null }
        // A missing or blank group-title becomes "General".
        val group = attrs["group-title"]?.ifBlank { null } ?: "General"
        val userAgent = attrs["http-user-agent"]?.ifBlank { null }

        // A blank name falls back to tvg-id, then to a fixed placeholder.
        val name = if (rawName.isBlank()) (tvgId ?: "未命名频道") else rawName

        return ParsedChannel(
            name = name,
            tvgId = tvgId,
            logo = logo,
            group = group,
            url = "",
            userAgent = userAgent,
        )
    }
}
