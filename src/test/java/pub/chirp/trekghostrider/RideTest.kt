package pub.chirp.trekghostrider

import android.database.sqlite.SQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pub.chirp.trekghostrider.ride.RideRepository

@RunWith(RobolectricTestRunner::class)
class RideTest {
    @get:Rule
    val permissions = ridePermissions
    private val host = ServiceHost()
    private val state get() = RideRepository.state.value

    @After
    fun tearDown() { host.stop() }

    private fun rides(bike: String = "unknown-bike") = SQLiteDatabase.openDatabase(app.getDatabasePath("ghostrider.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
        it.rawQuery("SELECT COUNT(*) FROM rides WHERE bike_key = ? AND ended_utc_ms IS NOT NULL", arrayOf(bike)).use { c -> c.moveToFirst(); c.getInt(0) }
    }

    @Test
    fun rideIsRecordedAndSaved() {
        host.send("START")
        assertEquals("Waiting for movement", state.statusMessage)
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
        host.send("START"); ride(40, speed = 6f)
        assertNotNull(state.ghostPoint)
        assertEquals(1, state.ghostContributors)
        assertTrue(state.ghostStatus, state.ghostStatus.startsWith("Ahead of your ghost by"))
        assertTrue(state.ghostDeltaMillis!! < 0)
    }

    @Test
    fun demoReplaysAndRidesAgainstTheFirstDemo() {
        host.send("DEMO")
        assertTrue(state.demoMode)
        idle(300_000)
        assertEquals("Ride ended", state.statusMessage)
        assertEquals(1, rides("demo-bike"))
        assertTrue(state.historicalTracks.isEmpty())
        host.send("DEMO")
        idle(60_000)
        assertNotNull(state.ghostPoint)
        host.send("STOP")
        assertEquals(2, rides("demo-bike"))
    }
}
