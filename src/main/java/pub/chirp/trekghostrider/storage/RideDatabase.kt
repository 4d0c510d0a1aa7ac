/*
 * Stores recorded rides and their GPS and bike telemetry points in SQLite, and reads finished
 * rides back as cleaned tracks. A ride is opened with beginRide, which leaves its end time NULL.
 * Points are appended with their ride id and a streak revision. The ride is closed with endRide,
 * or with finishInterruptedRides for rides that were never closed. setPathState can mark points
 * rejected (-1), and both loaders skip rejected points and rides without an end time.
 * loadCompletedTracks groups points per ride, while loadMatchingStreaks groups them per ride and
 * streak revision.
 */
package pub.chirp.trekghostrider.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlin.math.abs
import kotlin.math.cos
import pub.chirp.trekghostrider.location.TrackSmoother
import pub.chirp.trekghostrider.location.simplifyTrack
import pub.chirp.trekghostrider.location.splitTrack
import pub.chirp.trekghostrider.model.BikeTelemetry
import pub.chirp.trekghostrider.model.TrackPoint

class RideDatabase(context: Context, databaseName: String = "ghostrider.db") :
    SQLiteOpenHelper(context, databaseName, null, 4) {

    /**
     * Write-ahead logging lets readers run while a write is in progress on another connection.
     */
    init {
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * SQLite leaves foreign keys off on each new connection, so this runs on every open. Without
     * it, deleting a ride would not cascade to its points.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE rides (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                started_utc_ms INTEGER NOT NULL,
                ended_utc_ms INTEGER,
                bike_key TEXT NOT NULL DEFAULT 'unknown-bike',
                config_revision TEXT NOT NULL DEFAULT 'A11 factory'
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE points (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                ride_id INTEGER NOT NULL REFERENCES rides(id) ON DELETE CASCADE,
                utc_ms INTEGER NOT NULL,
                elapsed_ns INTEGER NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                altitude_m REAL,
                accuracy_m REAL NOT NULL,
                gps_speed_mps REAL,
                bearing_deg REAL,
                assist_level INTEGER,
                assist_setting INTEGER,
                bike_speed_kmh REAL,
                cadence_rpm REAL,
                rider_power_w REAL,
                battery_percent INTEGER,
                streak_revision INTEGER NOT NULL,
                path_state INTEGER NOT NULL DEFAULT 1
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX points_ride_time ON points(ride_id, elapsed_ns)")
        // loadMatchingStreaks names this index with INDEXED BY, so that query fails if the index
        // is renamed or dropped.
        db.execSQL("CREATE INDEX points_geo ON points(latitude, longitude)")
        createLookupIndexes(db)
    }

    /**
     * IF NOT EXISTS lets both onCreate and the version 4 upgrade call this without failing on
     * indexes that already exist.
     */
    private fun createLookupIndexes(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS rides_identity
            ON rides(bike_key, config_revision, id DESC)
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS points_streak
            ON points(ride_id, assist_level, assist_setting, streak_revision, elapsed_ns)
            """.trimIndent()
        )
    }

    /**
     * Each step is guarded only by oldVersion, so a version 1 database gets all three columns and
     * version 3 gets only config_revision and the indexes. Existing rows receive the column
     * defaults. The indexes are created after config_revision is added because rides_identity uses
     * that column.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE points ADD COLUMN path_state INTEGER NOT NULL DEFAULT 1")
        }
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE rides ADD COLUMN bike_key TEXT NOT NULL DEFAULT 'unknown-bike'")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE rides ADD COLUMN config_revision TEXT NOT NULL DEFAULT 'A11 factory'")
            createLookupIndexes(db)
        }
    }

    fun beginRide(startedUtcMillis: Long, bikeKey: String, configRevision: String): Long {
        val row = ContentValues().apply {
            put("started_utc_ms", startedUtcMillis)
            put("bike_key", bikeKey)
            put("config_revision", configRevision)
        }
        // insertOrThrow raises an SQLException on failure instead of returning -1, so the returned
        // value is always a real row id.
        return writableDatabase.insertOrThrow("rides", null, row)
    }

    fun setRideBike(rideId: Long, bikeKey: String) {
        val row = ContentValues().apply { put("bike_key", bikeKey) }
        // An unknown rideId updates zero rows and is silently ignored, because the returned count
        // is not checked.
        writableDatabase.update("rides", row, "id = ?", arrayOf(rideId.toString()))
    }

    fun endRide(rideId: Long, endedUtcMillis: Long) {
        val row = ContentValues().apply { put("ended_utc_ms", endedUtcMillis) }
        writableDatabase.update("rides", row, "id = ?", arrayOf(rideId.toString()))
    }

    /**
     * Closes every ride whose end is still NULL, using its latest point time, or its start time if
     * it has no points. For example, a ride started at 1000 with points at 1500 and 2600 ends at
     * 2600. After this, those rides become visible to both loaders.
     */
    fun finishInterruptedRides() {
        writableDatabase.execSQL(
            """
            UPDATE rides SET ended_utc_ms = COALESCE(
                (SELECT MAX(utc_ms) FROM points WHERE ride_id = rides.id),
                started_utc_ms)
            WHERE ended_utc_ms IS NULL
            """.trimIndent()
        )
    }

    fun appendPoint(
        rideId: Long,
        point: TrackPoint,
        telemetry: BikeTelemetry,
        streakRevision: Int,
        pathState: Int = 1,
    ) {
        // Null optional fields are not put, so their columns stay NULL. trackPoint relies on that
        // when it reads altitude, speed and bearing.
        val row = ContentValues().apply {
            put("path_state", pathState)
            put("ride_id", rideId)
            put("utc_ms", point.utcMillis)
            put("elapsed_ns", point.elapsedRealtimeNanos)
            put("latitude", point.latitude)
            put("longitude", point.longitude)
            point.altitudeMeters?.let { put("altitude_m", it) }
            put("accuracy_m", point.accuracyMeters)
            point.speedMetersPerSecond?.let { put("gps_speed_mps", it) }
            point.bearingDegrees?.let { put("bearing_deg", it) }
            telemetry.assistLevel?.let { put("assist_level", it) }
            telemetry.assistSettingPercent?.let { put("assist_setting", it) }
            telemetry.bikeSpeedKmh?.let { put("bike_speed_kmh", it) }
            telemetry.cadenceRpm?.let { put("cadence_rpm", it) }
            telemetry.riderPowerWatts?.let { put("rider_power_w", it) }
            telemetry.batteryPercent?.let { put("battery_percent", it) }
            put("streak_revision", streakRevision)
        }
        writableDatabase.insertOrThrow("points", null, row)
    }

    /**
     * Points are matched by ride and elapsed_ns, so every row in the ride with that elapsed_ns is
     * updated. One transaction makes the whole list apply together and commit once.
     */
    fun setPathState(rideId: Long, points: List<TrackPoint>, accepted: Boolean) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val state = ContentValues().apply {
                put("path_state", if (accepted) 1 else -1)
            }
            points.forEach { point ->
                db.update("points", state, "ride_id = ? AND elapsed_ns = ?",
                    arrayOf(rideId.toString(), point.elapsedRealtimeNanos.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The limit counts rides, not tracks: it takes the most recently started finished rides,
     * excluding bike_key 'demo-bike'. Each ride is cleaned and then split into possibly several
     * tracks, each of them simplified, so the result size can differ from the ride count.
     */
    fun loadCompletedTracks(limit: Int = 30): List<List<TrackPoint>> {
        val byRide = linkedMapOf<Long, MutableList<TrackPoint>>()
        readableDatabase.rawQuery(
            """
            SELECT p.ride_id, p.utc_ms, p.elapsed_ns, p.latitude, p.longitude,
                p.altitude_m, p.accuracy_m, p.gps_speed_mps, p.bearing_deg
            FROM points p JOIN rides r ON r.id = p.ride_id
            WHERE p.path_state != -1 AND r.ended_utc_ms IS NOT NULL AND p.ride_id IN
                (SELECT id FROM rides WHERE ended_utc_ms IS NOT NULL
                    AND bike_key != 'demo-bike' ORDER BY started_utc_ms DESC LIMIT ?)
            ORDER BY p.ride_id, p.elapsed_ns
            """.trimIndent(), arrayOf(limit.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val rideId = cursor.getLong(0)
                // Offset 1 skips ride_id in column 0. Rows arrive ordered by ride id, so the map's
                // insertion order is ascending ride id.
                byRide.getOrPut(rideId) { mutableListOf() } += trackPoint(cursor, 1)
            }
        }
        return byRide.values
            .flatMap { splitTrack(TrackSmoother.clean(it)) }
            .map(::simplifyTrack)
    }

    /**
     * Streaks of finished rides with the same bike and configuration, optionally restricted to one
     * assist level and setting and to points near [near].
     */
    fun loadMatchingStreaks(
        bikeKey: String,
        configRevision: String,
        level: Int?,
        setting: Int?,
        limit: Int = 100,
        near: TrackPoint? = null,
    ): List<List<TrackPoint>> {
        // require throws IllegalArgumentException. Level and setting must be given together or
        // both left null.
        require(limit > 0)
        require((level == null) == (setting == null))
        // The assist filter appears in both the candidate query and the outer query, which is why
        // level and setting are added to args twice.
        val assistFilter = if (level == null) "" else
            " AND p.assist_level = ? AND p.assist_setting = ?"
        val grouped = linkedMapOf<Pair<Long, Int>, MutableList<TrackPoint>>()
        // The second longitude test catches points across the ±180 line. For example, near 179.999
        // and a point at -179.999 differ by 359.998, which is at least 360 minus the margin.
        val geographicFilter = if (near == null) "" else
            " AND p.latitude BETWEEN ? AND ? AND (ABS(p.longitude - ?) <= CAST(? AS REAL) " +
                "OR ABS(p.longitude - ?) >= CAST(? AS REAL))"
        val pointSource = if (near == null) "points p" else "points p INDEXED BY points_geo"
        // Arguments must follow the placeholder order: bike and config, candidate assist values,
        // six geographic values, limit, then outer assist values.
        val args = mutableListOf<String>(bikeKey, configRevision).apply {
            if (level != null) {
                add(level.toString())
                add(setting.toString())
            }
            if (near != null) {
                val margin = 0.005
                // The latitude margin is 0.005 degrees, and the longitude margin is widened by
                // 1/cos of the box edge farthest from the equator. At latitude 60 this gives about
                // 0.0100. Near the poles the cap of 180 makes the longitude test accept every
                // point.
                val cosine = cos(Math.toRadians((abs(near.latitude) + margin).coerceAtMost(90.0)))
                val longitudeMargin = (margin / cosine).coerceAtMost(180.0)
                add((near.latitude - margin).toString())
                add((near.latitude + margin).toString())
                add(near.longitude.toString())
                add(longitudeMargin.toString())
                add(near.longitude.toString())
                add((360 - longitudeMargin).toString())
            }
            add(limit.toString())
            if (level != null) {
                add(level.toString())
                add(setting.toString())
            }
        }
        // The candidates query picks (ride, streak) pairs that have at least one matching point,
        // newest ride first, up to limit pairs. The outer query then loads all non-rejected points
        // of those streaks, applying the assist filter but not the geographic one. As a result, a
        // whole streak is returned, not just the part near the given point.
        readableDatabase.rawQuery(
            """
            WITH candidates AS (
                SELECT p.ride_id, p.streak_revision FROM $pointSource
                JOIN rides r ON p.ride_id = r.id
                WHERE r.ended_utc_ms IS NOT NULL AND r.bike_key = ? AND r.config_revision = ?
                AND p.path_state != -1 $assistFilter $geographicFilter
                GROUP BY p.ride_id, p.streak_revision ORDER BY p.ride_id DESC, p.streak_revision LIMIT ?
            ) SELECT p.ride_id, p.streak_revision, p.utc_ms, p.elapsed_ns, p.latitude, p.longitude,
                p.altitude_m, p.accuracy_m, p.gps_speed_mps, p.bearing_deg
                FROM candidates c JOIN points p ON p.ride_id = c.ride_id AND p.streak_revision = c.streak_revision
                WHERE p.path_state != -1 $assistFilter
                ORDER BY p.ride_id DESC, p.streak_revision, p.elapsed_ns
            """.trimIndent(),
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Offset 2 in trackPoint skips ride_id and streak_revision.
                val key = cursor.getLong(0) to cursor.getInt(1)
                // At most `limit` streaks are collected; further points only extend streaks already started.
                if (grouped.size < limit || key in grouped) grouped.getOrPut(key) { mutableListOf() } += trackPoint(cursor, 2)
            }
        }
        // Streaks with fewer than two points after cleaning are dropped, so the result can hold
        // fewer than limit streaks.
        return grouped.values.map { TrackSmoother.clean(it) }.filter { it.size >= 2 }
    }

    /**
     * Reads eight consecutive columns starting at offset, in the order both queries select them
     * after their key columns. NULL checks keep missing altitude, speed and bearing as null
     * instead of numbers. accuracy_m is NOT NULL, so it is read directly.
     */
    private fun trackPoint(cursor: Cursor, offset: Int): TrackPoint = TrackPoint(
        utcMillis = cursor.getLong(offset),
        elapsedRealtimeNanos = cursor.getLong(offset + 1),
        latitude = cursor.getDouble(offset + 2),
        longitude = cursor.getDouble(offset + 3),
        altitudeMeters = if (cursor.isNull(offset + 4)) null else cursor.getDouble(offset + 4),
        accuracyMeters = cursor.getFloat(offset + 5),
        speedMetersPerSecond = if (cursor.isNull(offset + 6)) null else cursor.getFloat(offset + 6),
        bearingDegrees = if (cursor.isNull(offset + 7)) null else cursor.getFloat(offset + 7),
    )
}
