/*
 * Geometry on latitude and longitude: great-circle distance, initial bearing and the angle between
 * two bearings, plus interpolation and projection onto a segment. The last two handle the
 * longitude wrap at ±180 degrees.
 */
package pub.chirp.trekghostrider.location

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import pub.chirp.trekghostrider.model.TrackPoint

fun trackDistance(a: TrackPoint, b: TrackPoint): Double {
    val dLat = Math.toRadians(b.latitude - a.latitude)
    val dLon = Math.toRadians(b.longitude - a.longitude)
    val h = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2)
    // 12,742,000 meters is twice the 6,371 km mean Earth radius. Clamping h keeps asin defined
    // when rounding pushes h just past 1.
    return 12_742_000.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
}

@JvmName("trackDistanceTo")
internal fun TrackPoint.trackDistance(other: TrackPoint): Double = trackDistance(this, other)

fun trackBearing(a: TrackPoint, b: TrackPoint): Float {
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val dLon = Math.toRadians(b.longitude - a.longitude)
    val y = sin(dLon) * cos(lat2)
    val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
    // atan2 returns −180 to 180; adding 360 and taking the remainder maps this to 0 up to 360, so
    // −90 becomes 270.
    return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
}

fun bearingDifference(a: Float, b: Float): Float {
    // Takes the shorter way round the circle: 350 and 10 differ by 340, which folds to 20.
    val difference = abs(a - b) % 360f
    return minOf(difference, 360f - difference)
}

/**
 * Gives the shortest signed step: from 170 to −170, (−340 + 540) % 360 − 180 is 20, not −340.
 */
private fun longitudeDelta(from: Double, to: Double): Double = ((to - from + 540.0) % 360.0) - 180.0
/**
 * Maps a longitude back into range: 190 becomes −170.
 */
private fun wrapLongitude(longitude: Double): Double = ((longitude + 540.0) % 360.0) - 180.0

fun interpolatePoint(a: TrackPoint, b: TrackPoint, fraction: Double): TrackPoint =
    a.copy(
        latitude = a.latitude + (b.latitude - a.latitude) * fraction,
        longitude = wrapLongitude(a.longitude + longitudeDelta(a.longitude, b.longitude) * fraction),
        accuracyMeters = maxOf(a.accuracyMeters, b.accuracyMeters),
        elapsedRealtimeNanos = a.elapsedRealtimeNanos +
            ((b.elapsedRealtimeNanos - a.elapsedRealtimeNanos) * fraction).toLong(),
        utcMillis = a.utcMillis + ((b.utcMillis - a.utcMillis) * fraction).toLong(),
    )

fun project(point: TrackPoint, a: TrackPoint, b: TrackPoint): Projection {
    // Scaling longitude by the cosine of a's latitude makes degrees roughly equal in length, a
    // flat approximation that suits short segments.
    val scale = cos(Math.toRadians(a.latitude))
    val ex = longitudeDelta(a.longitude, b.longitude) * scale
    val ey = b.latitude - a.latitude
    val px = longitudeDelta(a.longitude, point.longitude) * scale
    val py = point.latitude - a.latitude
    val denominator = ex * ex + ey * ey
    // The dot product gives the position along the segment, clamped to the ends. A segment of
    // near-zero length gives 0, which is point a.
    val fraction = if (denominator < 1e-20) 0.0 else ((px * ex + py * ey) / denominator).coerceIn(0.0, 1.0)
    val projected = interpolatePoint(a, b, fraction)
    // Separation is the great-circle distance, not the flat distance used to find the fraction.
    return Projection(projected, fraction, trackDistance(point, projected))
}
