/*
 * Drives RideService through START and STOP with a simulated powered-on bike and checks what
 * reaches RideRepository's state: the connection going from scanning to connected, decoded
 * telemetry, how assist streaks split, and which earlier streaks become ghost contributors. host,
 * idle and ride come from ServiceTest; idling for SCAN_WINDOW_MILLIS lets the connection become
 * CONNECTED before fixes are sent.
 */
package pub.chirp.trekghostrider

import devices.HyenaBike
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pub.chirp.trekghostrider.bluetooth.HyenaBleClient
import pub.chirp.trekghostrider.model.BikeConnectionState
import pub.chirp.trekghostrider.ride.RideRepository
import pub.chirp.trekghostrider.ui.rideStatus

@RunWith(RobolectricTestRunner::class)
class BikeTest : ServiceTest() {
    /**
     * Read on every use, since the state value is replaced on each update.
     */
    private val state get() = RideRepository.state.value

    @Test
    fun rideConnectsToTheBikeAndShowsItsFrames() {
        val bike = HyenaBike().apply { powerOn() }
        host.send("START")
        assertEquals(BikeConnectionState.SCANNING, state.connectionState)
        idle(HyenaBleClient.SCAN_WINDOW_MILLIS)
        assertEquals(BikeConnectionState.CONNECTED, state.connectionState)
        assertEquals("Finding your location… · welcometohyena", rideStatus(state, true, true))
        bike.send(0x0201, 0xd2, 0x04)                                   // 12.34 km/h
        bike.send(0x0203, 0x70, 0x0d, 0x40, 0x1f, 0, 0, 0x2a, 0)        // 86 rpm, 200 W, 42 km
        bike.send(0x0300, 2, 0, 1, 0, 60, 0, 0, 0)                      // level 2, setting 60 %
        bike.send(0x0402, 77, 0, 0, 0)                                  // battery 77 %
        idle()
        with(state.telemetry) {
            assertEquals(12.34, bikeSpeedKmh!!, 1e-9)
            assertEquals(86.0, cadenceRpm!!, 1e-9)
            assertEquals(200.0, riderPowerWatts!!, 1e-9)
            assertEquals(42, estimatedRangeKm)
            assertEquals(2, assistLevel)
            assertEquals(60, assistSettingPercent)
            assertEquals(77, batteryPercent)
        }
        ride(1)
        host.send("STOP")
        // STOP ends both the session and the bike link, as the status text shows.
        assertEquals("Ride ended · Bike disconnected", rideStatus(state, true, true))
    }

    /** One fix a second at assist [level] and setting 55 %, the bike reporting its pair before each. */
    private fun assisted(bike: HyenaBike, level: Int, seconds: Int, from: Int = 0) =
        repeat(seconds) { bike.send(0x0300, level, 0, 1, 0, 55, 0, 0, 0); ride(1, offsetSeconds = from + it) }

    @Test
    fun ghostKeepsItsAssistPairAfterTheReload() {
        val bike = HyenaBike().apply { powerOn() }
        // Two earlier rides of 30 s each at level 2 and 55 %.
        repeat(2) { host.send("START"); idle(HyenaBleClient.SCAN_WINDOW_MILLIS); assisted(bike, 2, 30); host.send("STOP") }
        host.send("START"); idle(HyenaBleClient.SCAN_WINDOW_MILLIS)
        // The new streak at level 3 lasts 15 s, longer than the 10 s reload interval, and still
        // matches none of the level-2 streaks, because the ghost query filters on the assist pair.
        assisted(bike, 3, 15)
        assertEquals(0, state.ghostContributors)
    }

    @Test
    fun rideBegunBeforeTheBikeConnectsIsFiledUnderTheBike() {
        val bike = HyenaBike().apply { powerOn() }
        host.send("START")
        // These fixes come without waiting out the scan window, so the ride can begin before the
        // bike is connected.
        ride(6)
        assisted(bike, 2, 24, from = 6)
        host.send("STOP")
        host.send("START"); idle(HyenaBleClient.SCAN_WINDOW_MILLIS)
        assisted(bike, 2, 5, from = 10)
        // The first ride counts as a contributor only because it was filed under the bike's key
        // once the bike connected.
        assertEquals(1, state.ghostContributors)
    }

    @Test
    fun assistChangeStartsANewStreak() {
        val bike = HyenaBike().apply { powerOn() }
        host.send("START")
        idle(HyenaBleClient.SCAN_WINDOW_MILLIS)
        repeat(10) { bike.send(0x0300, 2, 0, 1, 0, 60, 0, 0, 0); ride(1, offsetSeconds = it) }
        val revision = state.streakRevision
        repeat(5) { bike.send(0x0300, 3, 0, 1, 0, 60, 0, 0, 0); ride(1, offsetSeconds = 10 + it) }
        assertEquals(revision + 1, state.streakRevision)
        // The switch to level 3 raises the revision by one; the clock restarts at offset 10,
        // leaving 4 s up to offset 14.
        assertEquals(4_000L, state.streakElapsedMillis)
    }
}
