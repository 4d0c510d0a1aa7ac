/*
 * Unit tests for the radar's pure rules: packet decoding, joining a two-part packet in time, which
 * target changes raise an alert, the fixed order of the light-option experiment, and the growth
 * and reset of the reconnect delay.
 */
package pub.chirp.trekghostrider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pub.chirp.trekghostrider.bluetooth.ReconnectBackoff
import pub.chirp.trekghostrider.radar.RadarAlert
import pub.chirp.trekghostrider.radar.RadarAlertGate
import pub.chirp.trekghostrider.radar.RadarExperiment
import pub.chirp.trekghostrider.radar.RadarProtocol
import pub.chirp.trekghostrider.radar.RadarTarget
import pub.chirp.trekghostrider.radar.RadarTracker
import pub.chirp.trekghostrider.radar.VariaBleClient

class RadarRulesTest {
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun packets() {
        // Header 0x12 carries one target as id, distance and speed. A 255 in the speed slot
        // becomes a null speed, and the trailing zeros add no target.
        assertEquals(listOf(RadarTarget(5, 40, null)), RadarProtocol.decode(bytes(0x12, 5, 40, 255, 0, 0, 0))!!.targets)
        // Each remaining case yields null: header 0x13, a distance of 255, a packet listing id 5
        // twice, and header 0x10.
        assertNull(RadarProtocol.decode(bytes(0x13, 5, 40, 20)))
        assertNull(RadarProtocol.decode(bytes(0x12, 5, 255, 20)))
        assertNull(RadarProtocol.decode(bytes(0x12, 5, 40, 20, 5, 30, 20)))
        assertNull(RadarProtocol.decode(bytes(0x10, 5, 40, 20)))
    }

    @Test
    fun trackerJoinsHalvesInTimeAndSortsByDistance() {
        val tracker = RadarTracker()
        // First half of a split packet; on its own it yields no targets.
        val first = bytes(0x30, 1, 90, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        assertNull(tracker.accept(first, 0))
        // The second half 400 ms later completes it, and the targets come out nearest first: id 2
        // at 30 before id 1 at 90.
        assertEquals(listOf(2, 1), tracker.accept(bytes(0x32, 2, 30, 25), 400)!!.map { it.id })
        tracker.accept(first, 1_000)
        // With 600 ms between the halves, nothing is joined.
        assertNull(tracker.accept(bytes(0x32, 2, 30, 25), 1_600))
        // 4600 ms is 3000 ms after the last packet at 1600.
        assertTrue(tracker.isStale(4_600))
        assertEquals(1_800L, tracker.remainingMillis(1_600, 0))
    }

    @Test
    fun alertsFireOnChangesAndThrottleArrivals() {
        val gate = RadarAlertGate()
        // The first target raises APPROACHING and a new target 1.5 s later is held back. A jump in
        // speed to 50 at 2600 still raises FAST at once, and staying fast does not repeat it.
        assertEquals(RadarAlert.APPROACHING, gate.update(true, listOf(RadarTarget(1, 80, 20)), 1_000))
        assertNull(gate.update(true, listOf(RadarTarget(1, 60, 20), RadarTarget(2, 90, 20)), 2_500))
        assertEquals(RadarAlert.FAST, gate.update(true, listOf(RadarTarget(1, 40, 50)), 2_600))
        assertNull(gate.update(true, listOf(RadarTarget(1, 30, 55)), 2_700))
        // Losing the link raises LOST even with no targets.
        assertEquals(RadarAlert.LOST, gate.update(false, emptyList(), 2_800))
    }

    @Test
    fun experimentRunsInOrder() {
        val experiment = RadarExperiment()
        experiment.begin(2)
        // Steps out of order throw, so applied() before original() fails.
        assertEquals(true, runCatching { experiment.applied() }.isFailure)
        experiment.original(1); experiment.applied(); experiment.readback(); experiment.restore(); experiment.writtenRestore()
        // The option read back, 2, differs from the original 1, so verification fails.
        assertEquals(false, experiment.verified(2))
        assertEquals(false, experiment.busy)
        // Once the run is finished, begin is refused.
        assertEquals(true, runCatching { experiment.begin(1) }.isFailure)
        assertTrue(VariaBleClient.legacyName("rvr2a") && !VariaBleClient.legacyName("RTLX"))
    }

    @Test
    fun backoffGrowsToItsCapAndStartsOverAfterAHealthyLink() {
        val backoff = ReconnectBackoff()
        // Delays double from 1 s and stop at the 10 s cap.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L, 10_000L, 10_000L), List(6) { backoff.nextDelay() })
        backoff.healthy(0)
        // Healthy calls 9,999 ms apart leave the delay at the cap, while the calls at 20,000 and
        // 30,000 reset it.
        backoff.healthy(9_999)
        assertEquals(10_000L, backoff.nextDelay())
        backoff.healthy(20_000)
        backoff.healthy(30_000)
        assertEquals(1_000L, backoff.nextDelay())
        backoff.nextDelay()
        // reset() also starts the sequence over.
        backoff.reset()
        assertEquals(1_000L, backoff.nextDelay())
    }
}
