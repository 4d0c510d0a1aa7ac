/*
 * Reports milliseconds since tracking began; the first tracking update records the start, and any
 * non-tracking update clears it and returns zero.
 */
package pub.chirp.trekghostrider.ride

class GhostStreakClock {
    private var started: Long? = null

    fun reset() {
        started = null
    }

    fun update(tracking: Boolean, nowNanos: Long): Long {
        if (!tracking) {
            reset()
            return 0L
        }
        val start = started ?: nowNanos.also { started = it }
        return ((nowNanos - start) / 1_000_000L).coerceAtLeast(0L)
    }
}
