/*
 * Unit tests for the location and ghost helpers without an Android runtime: track cleaning,
 * distance rules, live smoothing, typical pace medians and projection onto a recorded run. Fixes
 * are built by fix at a base of 47°N 8°E, so each case reads in metres and seconds.
 */
package pub.chirp.trekghostrider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pub.chirp.trekghostrider.ghost.PaceSample
import pub.chirp.trekghostrider.ghost.RecordedRun
import pub.chirp.trekghostrider.ghost.TypicalPace
import pub.chirp.trekghostrider.location.LivePositionSmoother
import pub.chirp.trekghostrider.location.TrackSmoother
import pub.chirp.trekghostrider.location.observedDistance
import pub.chirp.trekghostrider.location.splitTrack
import pub.chirp.trekghostrider.model.TrackPoint

class LocationRulesTest {
    /** A fix [north] and [east] metres from 47°N 8°E at second [second]. */
    private fun fix(second: Int, north: Double, east: Double = 0.0, speed: Float? = 5f) = TrackPoint(
        47.0 + north / 111_320.0, 8.0 + east / 75_924.0, null, speed, 0f, 5f, second * 1_000_000_000L, second * 1000L,
    )

    @Test
    fun smootherDropsATeleportButKeepsATurn() {
        // Fix 6 jumps 300 m east and the track returns a second later; only it is dropped, leaving
        // 10 of 11.
        val teleport = (0..5).map { fix(it, it * 5.0) } + fix(6, 30.0, 300.0) + (7..10).map { fix(it, it * 5.0) }
        val cleaned = TrackSmoother.clean(teleport)
        assertEquals(10, cleaned.size)
        assertTrue(cleaned.none { it.elapsedRealtimeNanos == 6_000_000_000L })
        // A right-angle turn at the same 5 m per second keeps all 11 fixes.
        val turn = (0..5).map { fix(it, it * 5.0) } + (6..10).map { fix(it, 25.0, (it - 5) * 5.0) }
        assertEquals(11, TrackSmoother.clean(turn).size)
    }

    @Test
    fun distanceIgnoresJitterAndGaps() {
        // Speeds of 0 and 0.1 m/s make a 2 m shift count as 0 m; with unknown speed the full 2 m
        // counts; a 20 s gap adds nothing; a 29 s gap splits four fixes into two tracks.
        assertEquals(0.0, observedDistance(fix(0, 0.0, speed = 0f), fix(1, 2.0, speed = 0.1f)), 0.0)
        assertEquals(2.0, observedDistance(fix(0, 0.0, speed = null), fix(1, 2.0, speed = 0.1f)), 0.01)
        assertEquals(0.0, observedDistance(fix(0, 0.0), fix(20, 50.0)), 0.0)
        assertEquals(2, splitTrack(listOf(fix(0, 0.0), fix(1, 5.0), fix(30, 10.0), fix(31, 15.0))).size)
    }

    @Test
    fun liveSmootherLagsSlowFixesAndIgnoresStaleOnes() {
        val smoother = LivePositionSmoother()
        smoother.accept(fix(0, 0.0))
        val slow = smoother.accept(fix(1, 10.0, speed = 1f))
        // A 10 m jump at 1 m/s moves the smoothed point only 10/2.2 m.
        assertEquals(10.0 / 2.2, (slow.latitude - 47.0) * 111_320.0, 0.05)
        // A fix with the same time as the last one returns the previous output unchanged.
        assertEquals(slow, smoother.accept(fix(1, 50.0)))
    }

    @Test
    fun typicalPaceTakesMediansAndSkipsBackwardRuns() {
        // The third run turns back from 40 m to 30 m.
        val runs = listOf(
            listOf(PaceSample(0.0, 0), PaceSample(40.0, 4_000)),
            listOf(PaceSample(0.0, 0), PaceSample(40.0, 8_000)),
            listOf(PaceSample(0.0, 0), PaceSample(40.0, 6_000), PaceSample(30.0, 7_000)),
        )
        val pace = TypicalPace.build(runs)
        // All three runs share the start; at the end the two forward runs give the median of 4 000
        // and 8 000, which is 6 000 ms.
        assertEquals(listOf(0L, 3_000L, 6_000L), pace.map { it.elapsedMillis })
        assertEquals(listOf(3, 2, 2), pace.map { it.contributors })
    }

    @Test
    fun recordedRunProjectsAndKnowsItsDirection() {
        // Points 10 m apart due north, one second apart.
        val run = RecordedRun((0..10).map { fix(it, it * 10.0) })
        // A fix 35 m north and 4 m east projects 35 m along the run and 4 m off it.
        val projection = run.nearest(fix(0, 35.0, east = 4.0))!!
        assertEquals(35.0, projection.distance, 0.1)
        assertEquals(4.0, projection.separation, 0.1)
        assertTrue(run.sameDirection(projection.segment, 10f))
        assertTrue(!run.sameDirection(projection.segment, 180f))
        val middle = (run.distances[3] + run.distances[4]) / 2
        // Halfway between points 3 and 4 is 3 500 ms; the pace from there is 0, then 500 ms to
        // point 4 and 1 500 ms to point 5.
        assertEquals(3_500L, run.elapsedAt(middle))
        assertEquals(listOf(0L, 500L, 1_500L), run.paceFrom(middle).take(3).map { it.elapsedMillis })
    }
}
