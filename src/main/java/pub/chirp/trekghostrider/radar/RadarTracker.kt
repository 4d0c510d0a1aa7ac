/*
 * Turns raw frames into a target list sorted by distance. A frame whose low nibble is 0 is joined
 * with the next frame whose first byte is two higher. The tracker also records when targets last
 * arrived, for staleness checks.
 */
package pub.chirp.trekghostrider.radar

class RadarTracker {
    private var pending: RadarPacket? = null
    private var pendingAt = 0L
    private var pendingSequence: Int? = null
    private var receivedAt: Long? = null

    fun accept(bytes: ByteArray, now: Long): List<RadarTarget>? {
        val packet = RadarProtocol.decode(bytes) ?: run {
            // A rejected first half still records its sequence and clears pending, so its partner
            // is dropped.
            bytes.firstOrNull()?.toInt()?.and(0xff)?.takeIf { it and 0x0f == 0 }?.let {
                pendingSequence = it
                pending = null
                pendingAt = now
            }
            return null
        }
        if (packet.sequence and 0x0f == 0) {
            pending = packet
            pendingSequence = packet.sequence
            pendingAt = now
            return null
        }

        val continuation = pending
        val expected = pendingSequence
        pending = null
        pendingSequence = null
        // For example, a first half of 0x30 expects 0x32, and any other frame stands alone.
        val pair = expected?.let { packet.sequence == ((it + 2) and 0xff) } == true
        // A second half without its first half, or arriving too late, is dropped
        if (pair && (continuation == null || now - pendingAt !in 0..500)) return null
        val targets = when {
            // On duplicate ids, the second half's entry wins.
            pair -> (continuation!!.targets + packet.targets).associateBy { it.id }.values.toList()
            else -> packet.targets
        }
        receivedAt = now
        return targets.sortedBy { it.distanceMeters }
    }

    /**
     * Counts from the last delivery, or from subscription if there was none, and never goes below
     * 0.
     */
    fun remainingMillis(now: Long, subscribedAt: Long): Long =
        (STALE_MILLIS - (now - (receivedAt ?: subscribedAt))).coerceAtLeast(0)

    fun isStale(now: Long) = receivedAt == null || now - receivedAt!! >= STALE_MILLIS

    fun reset() {
        pending = null
        pendingSequence = null
        receivedAt = null
    }

    companion object {
        const val STALE_MILLIS = 3_000L
    }
}
