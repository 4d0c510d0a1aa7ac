/*
 * Joins a summary with the tails of the control-event and raw logs, capped at 40,000 and 16,000
 * characters.
 */
package pub.chirp.trekghostrider.radar

object RadarLogExcerpt {
    fun format(summary: String, events: String, packets: String): String = buildString {
        appendLine(summary)
        appendLine("CONTROL EVENTS (latest; packet traffic omitted)")
        appendLine(events.tailLines(40_000).ifBlank { "No control events recorded yet." })
        appendLine("RECENT RAW LOG (latest entries; export for full packet capture)")
        append(packets.tailLines(16_000))
    }

    private fun String.tailLines(limit: Int): String {
        if (length <= limit) return this
        // Drops the cut first line, and a tail with no newline comes back empty.
        return takeLast(limit).substringAfter('\n', "")
    }
}
