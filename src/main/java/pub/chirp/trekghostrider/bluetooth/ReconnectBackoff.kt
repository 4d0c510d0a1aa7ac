package pub.chirp.trekghostrider.bluetooth

/**
 * Delays between reconnect attempts: 1 s, doubling per attempt up to RETRY_MILLIS. A link that
 * has stayed healthy for RETRY_MILLIS starts over from 1 s after its next failure.
 */
class ReconnectBackoff {
    private var attempts = 0
    private var healthySince: Long? = null

    fun reset() {
        attempts = 0
        healthySince = null
    }

    fun healthy(nowMillis: Long) {
        val since = healthySince ?: nowMillis.also { healthySince = it }
        if (nowMillis - since >= HyenaBleClient.RETRY_MILLIS) attempts = 0
    }

    fun nextDelay(): Long {
        // A failure ends the healthy run, so only frames after it count toward the next reset.
        healthySince = null
        val delay = minOf(1_000L shl minOf(attempts, 4), HyenaBleClient.RETRY_MILLIS)
        attempts++
        return delay
    }
}
