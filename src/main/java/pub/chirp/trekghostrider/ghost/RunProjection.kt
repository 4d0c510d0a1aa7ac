package pub.chirp.trekghostrider.ghost

import pub.chirp.trekghostrider.location.bearingDifference
import pub.chirp.trekghostrider.location.interpolatePoint
import pub.chirp.trekghostrider.location.project
import pub.chirp.trekghostrider.location.trackBearing
import pub.chirp.trekghostrider.location.trackDistance
import pub.chirp.trekghostrider.model.TrackPoint

/** Projection of a position onto one run. */
internal data class RunProjection(
    val distance: Double,
    val separation: Double,
    val segment: Int,
    val point: TrackPoint,
)

/** A recorded run with the distance along it at each of its points. */
internal class RecordedRun(val points: List<TrackPoint>) {
    val distances: List<Double> = points.zipWithNext().runningFold(0.0) { total, (a, b) -> total + trackDistance(a, b) }

    /** The nearest point of the run to [position], or null for a run of fewer than two points. */
    fun nearest(position: TrackPoint): RunProjection? = points.indices.drop(1).map { index ->
        val projection = project(position, points[index - 1], points[index])
        RunProjection(
            distances[index - 1] + (distances[index] - distances[index - 1]) * projection.fraction,
            projection.separation,
            index - 1,
            projection.point,
        )
    }.minByOrNull { it.separation }

    /** True when the segment at [segment] heads within [tolerance] degrees of [bearing]. */
    fun sameDirection(segment: Int, bearing: Float, tolerance: Float = 60f) =
        bearingDifference(trackBearing(points[segment], points[segment + 1]), bearing) <= tolerance

    /** Milliseconds from the run's first point to [distance] along it. */
    fun elapsedAt(distance: Double): Long = pointAt(distance).let { (it.elapsedRealtimeNanos - points.first().elapsedRealtimeNanos) / 1_000_000L }

    fun pointAt(distance: Double): TrackPoint {
        val index = distances.indexOfFirst { it >= distance }
        if (index <= 0) return if (index == 0) points.first() else points.last()
        val span = distances[index] - distances[index - 1]
        return interpolatePoint(points[index - 1], points[index], if (span > 0) (distance - distances[index - 1]) / span else 0.0)
    }

    /** Pace samples of this run from [start] (distance along it) onward, relative to that start. */
    fun paceFrom(start: Double): List<PaceSample> {
        val origin = elapsedAt(start)
        return listOf(PaceSample(0.0, 0L)) + distances.indices.filter { distances[it] > start }.map {
            PaceSample(distances[it] - start, elapsedAt(distances[it]) - origin)
        }
    }
}

/** Elapsed milliseconds of the typical pace at [distance], interpolated between its points. */
internal fun List<TypicalPacePoint>.elapsedAt(distance: Double): Long {
    val after = indexOfFirst { it.distanceMeters >= distance }
    if (after <= 0) return if (after == 0) first().elapsedMillis else last().elapsedMillis
    val a = this[after - 1]
    val b = this[after]
    return a.elapsedMillis + ((b.elapsedMillis - a.elapsedMillis) * (distance - a.distanceMeters) / (b.distanceMeters - a.distanceMeters)).toLong()
}

/** Distance the typical pace has covered after [elapsedMillis], interpolated between its points. */
internal fun List<TypicalPacePoint>.distanceAt(elapsedMillis: Long): Double {
    val after = indexOfFirst { it.elapsedMillis >= elapsedMillis }
    if (after <= 0) return if (after == 0) first().distanceMeters else last().distanceMeters
    val a = this[after - 1]
    val b = this[after]
    val span = b.elapsedMillis - a.elapsedMillis
    return a.distanceMeters + if (span > 0) (b.distanceMeters - a.distanceMeters) * (elapsedMillis - a.elapsedMillis) / span else 0.0
}
