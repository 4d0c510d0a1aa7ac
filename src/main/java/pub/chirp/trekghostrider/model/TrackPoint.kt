/*
 * Holds one location fix: position, optional altitude, speed and bearing, accuracy, and both a
 * monotonic and a wall-clock timestamp.
 */
package pub.chirp.trekghostrider.model

data class TrackPoint(
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double?,
    val speedMetersPerSecond: Float?,
    val bearingDegrees: Float?,
    val accuracyMeters: Float,
    val elapsedRealtimeNanos: Long,
    val utcMillis: Long,
)
