/*
 * Checks whether consecutive GPS fixes form one continuous stretch, measures distance between them
 * while ignoring stationary jitter, splits a point list into stretches, and thins a stretch with
 * Douglas-Peucker. observedDistance and splitTrack both use continuousSegment, so changing its
 * limits moves both distances and segment breaks.
 */
package pub.chirp.trekghostrider.location

import pub.chirp.trekghostrider.model.TrackPoint

// Two fixes belong to one segment when they are close in time and the jump fits a plausible speed.
internal fun continuousSegment(a: TrackPoint, b: TrackPoint): Boolean {
    val seconds = (b.elapsedRealtimeNanos - a.elapsedRealtimeNanos) / 1_000_000_000.0
    // Gaps of zero, negative or over 15 seconds always break; the allowed jump is 100 m up to 4 s,
    // then 25 m per second, so a 10 s gap allows 250 m.
    return seconds > 0 && seconds <= 15 && a.trackDistance(b) <= maxOf(100.0, 25.0 * seconds)
}

// Distance between two fixes, ignoring jitter within accuracy while both report standing still.
internal fun observedDistance(a: TrackPoint, b: TrackPoint): Double {
    if (!continuousSegment(a, b)) return 0.0
    val distance = a.trackDistance(b)
    // A missing speed counts as 99, so both fixes must report 0 to 0.2 m/s to count as still.
    val stationary = (a.speedMetersPerSecond ?: 99f) in 0f..0.2f &&
        (b.speedMetersPerSecond ?: 99f) in 0f..0.2f
    return if (stationary && distance <= maxOf(3.0, a.accuracyMeters.toDouble(), b.accuracyMeters.toDouble())) {
        0.0
    } else {
        distance
    }
}

internal fun splitTrack(points: List<TrackPoint>): List<List<TrackPoint>> {
    val segments = mutableListOf<MutableList<TrackPoint>>()
    points.forEach { point ->
        val last = segments.lastOrNull()?.lastOrNull()
        // Each point is checked only against the last point of the newest segment.
        if (last == null || !continuousSegment(last, point)) segments += mutableListOf<TrackPoint>()
        segments.last() += point
    }
    // Lone points between two breaks are dropped.
    return segments.filter { it.size >= 2 }
}

// Iterative Douglas-Peucker simplification.
internal fun simplifyTrack(points: List<TrackPoint>, tolerance: Double = 2.0): List<TrackPoint> {
    if (points.size <= 2) return points
    val keep = BooleanArray(points.size)
    keep[0] = true
    keep[points.lastIndex] = true
    val stack = ArrayDeque<Pair<Int, Int>>().apply { add(0 to points.lastIndex) }
    while (stack.isNotEmpty()) {
        val (start, end) = stack.removeLast()
        var farthest = -1
        // Starting at the tolerance keeps only points whose separation strictly exceeds it.
        var farthestDistance = tolerance
        for (index in start + 1 until end) {
            val distance = project(points[index], points[start], points[end]).separation
            if (distance > farthestDistance) {
                farthest = index
                farthestDistance = distance
            }
        }
        if (farthest >= 0) {
            keep[farthest] = true
            stack += start to farthest
            stack += farthest to end
        }
    }
    return points.filterIndexed { index, _ -> keep[index] }
}
