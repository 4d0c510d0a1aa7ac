/*
 * Tests RideDatabase directly on a file of its own, closed after each test. ride() writes a ride
 * whose fixes step 0.00005° north, about 5.6 m each. Fix i carries time 1000 + i × 1000 ms, so the
 * tenth fix is at 10 000 ms; the ride ends at 20 000 ms unless end is false. The tests cover
 * streak matching by bike, revision, assist pair and place, what the history hides and how it
 * closes interrupted rides, and the schema upgrade from version 3.
 */
package pub.chirp.trekghostrider

import android.database.sqlite.SQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pub.chirp.trekghostrider.model.BikeTelemetry
import pub.chirp.trekghostrider.model.TrackPoint
import pub.chirp.trekghostrider.storage.RideDatabase

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val database = RideDatabase(app, "storage-test.db")

    @After
    fun close() = database.close()

    /** A finished ride of [count] fixes northward from [latitude], [longitude] at one assist pair. */
    private fun ride(bike: String, revision: String = "A11 factory", longitude: Double = 8.0, latitude: Double = 47.0, assist: Int = 2, count: Int = 10, end: Boolean = true): Long {
        val id = database.beginRide(1_000, bike, revision)
        repeat(count) {
            val point = TrackPoint(latitude + it * 0.00005, longitude, null, 5f, 0f, 5f, it * 1_000_000_000L, 1_000L + it * 1000)
            database.appendPoint(id, point, BikeTelemetry(assistLevel = assist, assistSettingPercent = 60), 1)
        }
        if (end) database.endRide(id, 20_000)
        return id
    }

    @Test
    fun streaksMatchBikeRevisionAssistAndPlace() {
        ride("bike")
        ride("other-bike")
        ride("bike", revision = "B2")
        ride("bike", assist = 3)
        ride("bike", longitude = 8.1)
        ride("bike", end = false)
        val near = TrackPoint(47.0002, 8.0, null, null, null, 5f, 0, 0)
        // Six rides, counted: a different bike, revision B2 and the unended ride never match. The
        // assist-3 ride drops out only when an assist pair is given, giving 1 then 2. The ride at
        // longitude 8.1, about 7.6 km east at 47° N, drops out only when near is given, so 3 match
        // without it.
        assertEquals(1, database.loadMatchingStreaks("bike", "A11 factory", 2, 60, near = near).size)
        assertEquals(2, database.loadMatchingStreaks("bike", "A11 factory", null, null, near = near).size)
        assertEquals(3, database.loadMatchingStreaks("bike", "A11 factory", null, null).size)
        // A box at the antimeridian reaches the other side.
        ride("bike", longitude = -179.9995)
        // 179.9995 and -179.9995 are 0.001° apart across the antimeridian, about 76 m at this
        // latitude. Only the new ride matches; the first ride at longitude 8 is far from this
        // point.
        assertEquals(1, database.loadMatchingStreaks("bike", "A11 factory", 2, 60, near = near.copy(longitude = 179.9995)).size)
    }

    @Test
    fun historyHidesRejectedPointsDemoRidesAndClosesInterruptedOnes() {
        val id = ride("bike")
        ride("demo-bike")
        val open = ride("bike", end = false)
        val rejected = TrackPoint(47.0, 8.0, null, 5f, 0f, 5f, 0L, 1_000L)
        // The point matches the first fix (47.0 at 1 000 ms); after this call the completed track
        // starts at the second fix, 47.00005. single() also shows the demo ride and the unended
        // ride are left out.
        database.setPathState(id, listOf(rejected), false)
        assertEquals(47.00005, database.loadCompletedTracks().single().first().latitude, 1e-9)
        database.finishInterruptedRides()
        // finishInterruptedRides ends the open ride, so the history and the matching streaks now
        // both count it.
        assertEquals(2, database.loadCompletedTracks().size)
        assertEquals(2, database.loadMatchingStreaks("bike", "A11 factory", 2, 60).size)
        database.readableDatabase.rawQuery("SELECT ended_utc_ms FROM rides WHERE id = ?", arrayOf(open.toString())).use {
            it.moveToFirst()
            // The interrupted ride's end time becomes its last fix's time: 1 000 + 9 × 1 000 = 10
            // 000 ms.
            assertEquals(10_000L, it.getLong(0))
        }
    }

    @Test
    fun versionThreeDatabaseGainsTheRevisionOnUpgrade() {
        // Opening a database file directly does not create its folder, so the databases directory
        // is made first.
        app.getDatabasePath("v3.db").parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("v3.db"), null).use {
            // A version-3 schema whose rides table has no config_revision column; RideDatabase
            // must add it on open.
            it.execSQL("CREATE TABLE rides (id INTEGER PRIMARY KEY AUTOINCREMENT, started_utc_ms INTEGER NOT NULL, ended_utc_ms INTEGER, bike_key TEXT NOT NULL DEFAULT 'unknown-bike')")
            it.execSQL("CREATE TABLE points (ride_id INTEGER, elapsed_ns INTEGER, assist_level INTEGER, assist_setting INTEGER, streak_revision INTEGER)")
            it.execSQL("INSERT INTO rides (started_utc_ms, bike_key) VALUES (1000, 'bike')")
            it.version = 3
        }
        RideDatabase(app, "v3.db").use { upgraded ->
            upgraded.beginRide(2_000, "bike", "B2")
            upgraded.readableDatabase.rawQuery("SELECT config_revision FROM rides ORDER BY id", null).use {
                // Rows come back oldest first: the pre-upgrade ride reads "A11 factory" and the
                // new one keeps "B2"; the sequence stops when moveToNext returns false.
                assertEquals(listOf("A11 factory", "B2"), generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList())
            }
        }
    }
}
