/*
 * Turns successive radar snapshots into at most one alert per call. It does this by comparing each
 * snapshot with the link state, target ids and fast flag kept from the previous call, so update
 * must be called in time order.
 */
package pub.chirp.trekghostrider.radar

class RadarAlertGate {
    companion object {
        private const val SILENCE_MS = 2_000L
        const val FAST_CLOSING_KMH = 50
    }

    private var live = false
    private var ids = emptySet<Int>()
    private var fast = false
    private var lastCue = Long.MIN_VALUE

    fun update(isLive: Boolean, targets: List<RadarTarget>, now: Long): RadarAlert? {
        val newIds = targets.map { it.id }.toSet()
        val newFast = targets.any { (it.closingSpeedKmh ?: 0) >= FAST_CLOSING_KMH }
        // Priority runs link loss first, then a fast target where none was fast before, then any
        // id not seen last time. For example, a new id closing at 50 km/h with no earlier fast
        // target yields only FAST.
        val cue = when {
            live && !isLive -> RadarAlert.LOST
            isLive && newFast && !fast -> RadarAlert.FAST
            isLive && (newIds - ids).isNotEmpty() -> RadarAlert.APPROACHING
            else -> null
        }
        live = isLive
        // While the link is down, the remembered ids are cleared, so every target is new again
        // once it comes back.
        ids = if (isLive) newIds else emptySet()
        fast = isLive && newFast
        if (cue == null) return null
        // Only APPROACHING is throttled, dropped within 2 s of the last emitted cue. State is
        // already updated by then, so the suppressed id will not trigger later.
        if (cue == RadarAlert.APPROACHING && lastCue != Long.MIN_VALUE && now - lastCue < SILENCE_MS) return null
        lastCue = now
        return cue
    }
}
