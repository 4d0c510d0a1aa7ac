/*
 * Unit tests for screen-side rules: which message the status line shows when several apply, speed
 * and distance formatting in both unit systems, streak revisions and the ghost streak clock, and
 * when the vertical speed estimate is available.
 */
package pub.chirp.trekghostrider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pub.chirp.trekghostrider.model.BikeConnectionState
import pub.chirp.trekghostrider.model.RideUiState
import pub.chirp.trekghostrider.model.TrackPoint
import pub.chirp.trekghostrider.ride.GhostStreakClock
import pub.chirp.trekghostrider.ride.StreakTracker
import pub.chirp.trekghostrider.sensors.VerticalSpeedEstimator
import pub.chirp.trekghostrider.ui.DisplayUnits
import pub.chirp.trekghostrider.ui.radarDistance
import pub.chirp.trekghostrider.ui.rideStatus

class ScreenRulesTest {
    private val point = TrackPoint(47.0, 8.0, null, 5f, null, 5f, 0, 0)

    @Test
    fun statusLinePrecedence() {
        val riding = RideUiState(currentPoint = point, recording = true, connectionState = BikeConnectionState.CONNECTED, bikeName = "welcometohyena")
        // With the third argument false, the precise-location message beats recording. Demo mode
        // still shows with both flags false, and a storage error beats demo.
        assertEquals("Recording · welcometohyena", rideStatus(riding, true, true))
        assertEquals("Precise location is required to record", rideStatus(riding, true, false))
        assertEquals("Demo · Simulated ride", rideStatus(riding.copy(demoMode = true), false, false))
        assertEquals("Disk full", rideStatus(riding.copy(demoMode = true, storageError = "Disk full"), true, true))
        // An accuracy of 60 m counts as approximate.
        assertEquals("Approximate location · Waiting for GPS · Bike unavailable",
            rideStatus(RideUiState(currentPoint = point.copy(accuracyMeters = 60f), connectionState = BikeConnectionState.UNAVAILABLE), true, true))
        // A plain status message such as Ready is not shown; the connection state is shown
        // instead.
        assertEquals("Bike disconnected", rideStatus(RideUiState(currentPoint = point, statusMessage = "Ready"), true, true))
    }

    @Test
    fun units() {
        assertEquals("6.2 mph", DisplayUnits.IMPERIAL.speed(10.0))
        assertEquals("1.00 km", DisplayUnits.METRIC.distance(1_000.0))
        assertEquals("31 mi", DisplayUnits.IMPERIAL.range(50.0))
        // 0.5 m/s is 30 m/min, or about 98 ft/min, shown as +100. 0.001 m/s rounds to 0 with no
        // sign.
        assertEquals("+100 ft/min", DisplayUnits.IMPERIAL.verticalSpeed(0.5))
        assertEquals("-30 m/min", DisplayUnits.METRIC.verticalSpeed(-0.5))
        assertEquals("0 m/min", DisplayUnits.METRIC.verticalSpeed(0.001))
        assertEquals("328 ft", radarDistance(100, DisplayUnits.IMPERIAL))
    }

    @Test
    fun streaks() {
        val tracker = StreakTracker()
        // A new value (60 to 70) raises the revision and a repeat of 60 does not. invalidate makes
        // the next observation count as new even with unchanged values.
        assertEquals(1, tracker.observe(2, 60, 0).revision)
        assertEquals(false, tracker.observe(2, 60, 5).changed)
        assertEquals(2, tracker.observe(2, 70, 9).revision)
        tracker.invalidate()
        assertEquals(3, tracker.observe(2, 70, 12).revision)
        val clock = GhostStreakClock()
        clock.update(true, 1_000_000_000)
        // Two seconds between updates give 2000 ms. A time earlier than the last update, or an
        // update with false, gives 0.
        assertEquals(2_000L, clock.update(true, 3_000_000_000))
        assertEquals(0L, clock.update(true, 500_000_000))
        assertEquals(0L, clock.update(false, 4_000_000_000))
    }

    @Test
    fun verticalSpeedNeedsSteadyRecentSamples() {
        val estimator = VerticalSpeedEstimator()
        // 140 samples 50 ms apart, about 7 s at a fixed altitude, give exactly 0.
        repeat(140) { estimator.add(1000.0, it * 50_000_000L) }
        assertEquals(0.0, estimator.metersPerSecond(139 * 50_000_000L)!!, 0.0)
        // 600 ms after the last sample, the estimate is gone.
        assertNull(estimator.metersPerSecond(139 * 50_000_000L + 600_000_000L))
        // A 4 s gap starts the history over.
        estimator.add(1000.0, 139 * 50_000_000L + 4_000_000_000L)
        assertNull(estimator.metersPerSecond(139 * 50_000_000L + 4_000_000_000L))
        // A NaN altitude must be accepted without throwing.
        estimator.add(Double.NaN, 139 * 50_000_000L + 4_100_000_000L)
    }
}
