/*
 * Runs the ride service against simulated fixes and checks the ride state and the ghostrider.db
 * database. The cases are recording and saving a ride, racing a ghost from an earlier ride on the
 * same path, demo mode, waiting for movement, and rejecting a jumping fix. They also cover
 * refusing ghosts from the other direction or another path, and starting a streak over.
 */
package pub.chirp.trekghostrider

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pub.chirp.trekghostrider.radar.RadarConnection
import pub.chirp.trekghostrider.radar.RadarStore
import pub.chirp.trekghostrider.ride.RideRepository

@RunWith(RobolectricTestRunner::class)
class RideTest : ServiceTest() {
    private val state get() = RideRepository.state.value

    /**
     * Counts one bike's finished rides, those with an end time, by opening the database read-only.
     */
    private fun rides(bike: String = "unknown-bike") = SQLiteDatabase.openDatabase(app.getDatabasePath("ghostrider.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
        it.rawQuery("SELECT COUNT(*) FROM rides WHERE bike_key = ? AND ended_utc_ms IS NOT NULL", arrayOf(bike)).use { c -> c.moveToFirst(); c.getInt(0) }
    }

    @Test
    fun rideIsRecordedAndSaved() {
        host.send("START")
        assertEquals("Waiting for movement", state.statusMessage)
        // 60 fixes a second apart span 59 s, so at 5 m/s the ride covers about 295 m.
        ride(60)
        assertTrue(state.recording)
        host.send("STOP")
        assertEquals("Ride ended", state.statusMessage)
        assertEquals(1, rides())
        assertEquals(295.0, state.distanceMeters, 10.0)
        assertEquals(59_000L, state.rideElapsedMillis)
        assertEquals(1, state.historicalTracks.size)
    }

    @Test
    fun secondRideOnTheSamePathGetsAGhost() {
        host.send("START"); ride(60); host.send("STOP")
        // 6 m/s beats the first ride's 5 m/s, so the rider leads and the delta is negative.
        host.send("START"); ride(40, speed = 6f)
        assertNotNull(state.ghostPoint)
        assertEquals(1, state.ghostContributors)
        assertTrue(state.ghostStatus, state.ghostStatus.startsWith("Ahead of your ghost by"))
        assertTrue(state.ghostDeltaMillis!! < 0)
    }

    @Test
    fun lagStaysPastTheEndOfTheGhost() {
        host.send("START"); ride(30); host.send("STOP")
        // The second ride runs 20 s past the end of the 30 s ghost.
        host.send("START"); ride(50)
        assertEquals("Level with your ghost", state.ghostStatus)
    }

    @Test
    fun demoReplaysAndRidesAgainstTheFirstDemo() {
        host.send("DEMO")
        assertTrue(state.demoMode)
        // After 5 s of the demo, the radar shows a simulated target at 70.
        idle(5_000)
        assertEquals(RadarConnection.DEMO, RadarStore.state.value.connection)
        assertEquals(70, RadarStore.state.value.targets.single().distanceMeters)
        // 300 s in all is enough for the demo ride to end and be saved under demo-bike, with no
        // historical tracks listed.
        idle(295_000)
        assertEquals("Ride ended", state.statusMessage)
        assertEquals(1, rides("demo-bike"))
        assertTrue(state.historicalTracks.isEmpty())
        // The second demo rides against the first, so a ghost appears.
        host.send("DEMO")
        idle(60_000)
        assertNotNull(state.ghostPoint)
        host.send("STOP")
        assertEquals(2, rides("demo-bike"))
    }

    /**
     * Counts points by path_state; the jump test expects exactly one point with state -1.
     */
    private fun points(state: Int) = SQLiteDatabase.openDatabase(app.getDatabasePath("ghostrider.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
        it.rawQuery("SELECT COUNT(*) FROM points WHERE path_state = ?", arrayOf(state.toString())).use { c -> c.moveToFirst(); c.getInt(0) }
    }

    @Test
    fun standingStillKeepsWaitingForMovement() {
        host.send("START")
        ride(10, speed = 0f)
        assertEquals("Waiting for movement", state.statusMessage)
        assertTrue(!state.recording)
        host.send("STOP")
        assertEquals(0, rides())
    }

    @Test
    fun aJumpingFixIsRejected() {
        host.send("START")
        ride(20)
        // One fix 400 m off the line, then back on it.
        ride(1, start = 47.0 to 8.005, offsetSeconds = 20)
        ride(10, offsetSeconds = 21)
        host.send("STOP")
        assertEquals(1, points(-1))
        // The kept fixes span 30 s, and 30 s at 5 m/s is 150 m, so the 400 m jump adds nothing.
        assertEquals(150.0, state.distanceMeters, 10.0)
    }

    @Test
    fun noGhostFromTheOppositeDirectionOrAnotherPath() {
        host.send("START"); ride(60); host.send("STOP")
        // The same road ridden the other way.
        host.send("START"); ride(30, start = 47.0027 to 8.0, bearing = 180.0)
        // That run starts about 300 m north, near where the first ride ended, and heads south with
        // bearing 180.
        assertNull(state.ghostPoint)
        // The earlier ride is examined but not matched.
        assertTrue(state.ghostDiagnostics, state.ghostDiagnostics.startsWith("1 earlier streaks examined · 0 on this path"))
        host.send("STOP")
        // A parallel street 80 m away.
        host.send("START"); ride(30, start = 47.0 to 8.00105)
        assertNull(state.ghostPoint)
    }

    @Test
    fun startOverBeginsANewStreak() {
        host.send("START"); ride(20)
        val revision = state.streakRevision
        RideRepository.resetGhost()
        // After the reset only the five fixes from 20 to 24 s count, which span 4 s.
        ride(5, offsetSeconds = 20)
        assertEquals(revision + 1, state.streakRevision)
        assertEquals(4_000L, state.streakElapsedMillis)
    }
}
