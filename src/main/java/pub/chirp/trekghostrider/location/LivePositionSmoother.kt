/*
 * Smooths a stream of live fixes by pulling each new fix partway from the last returned point, and
 * keeps only that point between calls.
 */
package pub.chirp.trekghostrider.location

import pub.chirp.trekghostrider.model.TrackPoint

/** Deterministic realtime position smoother. */
class LivePositionSmoother {
    private var previous: TrackPoint? = null
    fun reset() { previous = null }

    fun accept(point: TrackPoint): TrackPoint {
        val old = previous
        // A repeated or earlier timestamp returns the previous result unchanged.
        if (old != null && point.elapsedRealtimeNanos <= old.elapsedRealtimeNanos) return old
        val seconds = old?.let { (point.elapsedRealtimeNanos - it.elapsedRealtimeNanos) / 1_000_000_000.0 }
        // With no earlier point, or with a gap over 5 seconds, the fix is returned as is.
        val result = if (old == null || seconds == null || seconds > 5.0 || !continuousSegment(old, point)) {
            point
        } else {
            val slow = (point.speedMetersPerSecond ?: 0f) < 2f
            val time = if (slow) 1.2 else 0.4
            // A 1 second gap at slow speed gives a fraction of 1/2.2, about 0.45 of the way to the
            // new fix.
            val position = interpolatePoint(old, point, seconds / (seconds + time))
            point.copy(latitude = position.latitude, longitude = position.longitude)
        }
        previous = result
        return result
    }
}
