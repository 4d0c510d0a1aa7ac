/*
 * Filters GPS fixes one at a time. Fixes that jump away from the path extrapolated from the last
 * two committed fixes are held back, up to three at a time, until a later fix shows whether they
 * were a real turn or a brief teleport. previous and anchor are those last two committed fixes and
 * feed every prediction. accept returns committed points one call late, because the newest fix
 * always waits in pending. flush releases what is left, and reset starts over.
 */
package pub.chirp.trekghostrider.location

import pub.chirp.trekghostrider.model.TrackPoint

internal class TrackSmoother {
    private var previous: TrackPoint? = null
    private var anchor: TrackPoint? = null
    private val pending = mutableListOf<TrackPoint>()

    fun accept(point: TrackPoint): SmoothedPoints {
        // The very first fix is committed and returned at once.
        val current = anchor ?: run {
            commit(point)
            return SmoothedPoints(listOf(point))
        }
        if (pending.isEmpty()) {
            pending += point
            return SmoothedPoints(emptyList())
        }

        val earlier = previous

        // Detect a whole bad run once the recovered fix proves it was temporary.
        // The point before the run supplies direction; the accepted fix after
        // it supplies the time scale for the missing portion.
        if (earlier != null && returnedToTrajectory(earlier, current, point) &&
            pending.all { suspicious(earlier, current, it) &&
                project(it, current, point).separation > tolerance(current, it) }
        ) {
            // Every held fix is dropped as a detour, and the recovered fix commits at once,
            // leaving pending empty.
            val rejected = pending.toList()
            pending.clear()
            commit(point)
            return SmoothedPoints(listOf(point), rejected)
        }

        // Hold up to three suspicious fixes until one ordinary follow-up confirms the
        // movement. A genuine turn survives; a temporary teleport does not.
        if (earlier != null && pending.size < 3 &&
            seconds(current, point) <= 6.0 &&
            pending.all { suspicious(earlier, current, it) } &&
            suspicious(earlier, current, point)
        ) {
            pending += point
            return SmoothedPoints(emptyList())
        }

        // Otherwise the held fixes count as real, and the new fix waits to be judged against them.
        val accepted = pending.toList()
        pending.clear()
        accepted.forEach(::commit)
        pending += point
        return SmoothedPoints(accepted)
    }

    fun flush(): List<TrackPoint> {
        val remaining = pending.toList()
        pending.clear()
        remaining.forEach(::commit)
        return remaining
    }

    fun reset() {
        previous = null
        anchor = null
        pending.clear()
    }

    private fun commit(point: TrackPoint) {
        previous = anchor
        anchor = point
    }

    private fun seconds(from: TrackPoint, to: TrackPoint) =
        (to.elapsedRealtimeNanos - from.elapsedRealtimeNanos) / 1_000_000_000.0

    private fun tolerance(from: TrackPoint, to: TrackPoint) =
        maxOf(18.0, from.accuracyMeters.toDouble() + to.accuracyMeters)

    private fun prediction(
        earlier: TrackPoint,
        current: TrackPoint,
        point: TrackPoint
    ): TrackPoint? {
        val previousInterval = seconds(earlier, current)
        val pointInterval = seconds(current, point)
        // Outside these intervals there is no prediction, so suspicious and returnedToTrajectory
        // give false; this also keeps the speed division in suspicious away from zero.
        if (previousInterval !in 0.3..5.0 || pointInterval !in 0.1..6.0) return null
        // The factor is 1 plus the ratio of intervals, so 2 s between earlier and current and then
        // 1 s to the point gives 1.5.
        return interpolatePoint(
            earlier,
            current,
            1.0 + pointInterval / previousInterval
        )
    }

    private fun suspicious(
        earlier: TrackPoint,
        current: TrackPoint,
        candidate: TrackPoint
    ): Boolean {
        val predicted = prediction(earlier, current, candidate) ?: return false
        val interval = seconds(current, candidate)
        val recentSpeed = earlier.trackDistance(current) / seconds(earlier, current)
        val reportedSpeed = current.speedMetersPerSecond?.coerceIn(0f, 25f)?.toDouble() ?: 0.0
        val reasonableSpeed = maxOf(recentSpeed, reportedSpeed, 2.0)
        // With a recent speed of 5 m/s, 2 s elapsed and 5 m accuracy on each fix, tolerance is 18
        // and the allowed jump is 5 × 2 × 2.5 + 18 = 43 m; a fix must exceed this and also miss
        // the prediction by more than the tolerance.
        val allowedJump = reasonableSpeed * interval * 2.5 + tolerance(current, candidate)

        return current.trackDistance(candidate) > allowedJump &&
            predicted.trackDistance(candidate) > tolerance(current, candidate)
    }

    private fun returnedToTrajectory(
        earlier: TrackPoint,
        current: TrackPoint,
        point: TrackPoint
    ): Boolean {
        val predicted = prediction(earlier, current, point) ?: return false
        // The allowance runs from 10 to 25 m, depending on the summed accuracies.
        val allowance = maxOf(
            10.0,
            (current.accuracyMeters.toDouble() + point.accuracyMeters).coerceAtMost(25.0)
        )
        return predicted.trackDistance(point) <= allowance
    }

    companion object {
        fun clean(points: List<TrackPoint>): List<TrackPoint> {
            val smoother = TrackSmoother()
            // Rejected fixes are discarded, and anything still pending is appended at the end.
            return points.flatMap { smoother.accept(it).accepted } + smoother.flush()
        }
    }
}
