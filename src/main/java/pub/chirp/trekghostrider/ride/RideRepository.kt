/*
 * Holds the app's single ride state as a StateFlow and turns each GPS fix, bike report and
 * connection change into a new copy of RideUiState. A fix first moves the live map marker. In an
 * active session it then waits for movement before opening a ride row, stores the raw fix with its
 * telemetry and assist-streak revision, and feeds the track smoother, whose accepted points grow
 * the drawn track and distance. Last it positions the ghost, built from earlier streaks loaded
 * near the current streak's start and reduced to a typical pace. initialize must run before any
 * other call, and every database step goes through storage, so a failure sets storageError and the
 * ride goes on.
 */
package pub.chirp.trekghostrider.ride

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.SystemClock
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pub.chirp.trekghostrider.ghost.RecordedRun
import pub.chirp.trekghostrider.ghost.TypicalPace
import pub.chirp.trekghostrider.ghost.TypicalPacePoint
import pub.chirp.trekghostrider.ghost.distanceAt
import pub.chirp.trekghostrider.ghost.elapsedAt
import pub.chirp.trekghostrider.location.LivePositionSmoother
import pub.chirp.trekghostrider.location.TrackSmoother
import pub.chirp.trekghostrider.location.observedDistance
import pub.chirp.trekghostrider.location.trackBearing
import pub.chirp.trekghostrider.location.trackDistance
import pub.chirp.trekghostrider.model.BikeConnectionState
import pub.chirp.trekghostrider.model.BikeTelemetry
import pub.chirp.trekghostrider.model.RideUiState
import pub.chirp.trekghostrider.model.TrackPoint
import pub.chirp.trekghostrider.protocol.freshAt
import pub.chirp.trekghostrider.storage.RideDatabase

/**
 * The one ride state of the app: GPS fixes, bike telemetry and the database meet here. RideService
 * runs the session; MainActivity sends map-only fixes while none runs.
 */
object RideRepository {
    /**
     * A fix at 1.0 m/s or more counts as moving; this sets the moving flag and lets a ride row
     * open.
     */
    private const val MOVING_SPEED = 1.0f
    /**
     * Without enough speed, a ride still opens once a fix lies 15 m or more from the session's
     * first fix.
     */
    private const val MOVING_METERS = 15.0
    /**
     * Widest gap from an earlier route that still counts as the same path; a poor first fix raises
     * it to its own accuracy, so 40 m accuracy allows 40 m.
     */
    private const val SAME_PATH_METERS = 25.0
    /**
     * Ten seconds on the fixes' elapsed-realtime clock between ghost loads while no usable typical
     * pace exists.
     */
    private const val GHOST_RELOAD_NANOS = 10_000_000_000L

    /**
     * Each change replaces the whole value with a copy, so collectors see one consistent snapshot
     * per update.
     */
    private val mutableState = MutableStateFlow(RideUiState())
    val state: StateFlow<RideUiState> = mutableState.asStateFlow()
    /**
     * Set by initialize; any use before it throws because a lateinit property is read before it is
     * set.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var database: RideDatabase
    private val liveSmoother = LivePositionSmoother()
    private val trackSmoother = TrackSmoother()
    private val streaks = StreakTracker()
    private val streakClock = GhostStreakClock()
    /**
     * Last raw telemetry from the bike; the copy in the UI state is this value passed through
     * freshAt.
     */
    private var telemetry = BikeTelemetry()
    /**
     * Key under which rides are filed and matched: a bike address, "demo-bike" in demo mode, or
     * "unknown-bike".
     */
    private var bikeKey = "unknown-bike"
    /**
     * Null until movement opens a database ride; while null, fixes only move the map marker.
     */
    private var rideId: Long? = null
    /**
     * Set by the first fix after startSession clears it; origin of the 15 m movement test.
     */
    private var sessionStart: TrackPoint? = null
    /**
     * Elapsed-realtime nanos of the fix that opened the ride; rideElapsedMillis counts from it.
     */
    private var rideStartNanos = 0L
    /**
     * Distance is summed only between consecutive points the track smoother accepted.
     */
    private var lastAccepted: TrackPoint? = null
    /**
     * Fix at which the current assist streak began; earlier streaks are searched for around it.
     */
    private var streakStart: TrackPoint? = null
    private var ghostLoadedAt: Long? = null
    /**
     * Each matching earlier run paired with the distance along it where this streak's start
     * projects.
     */
    private var ghostRuns = emptyList<Pair<RecordedRun, Double>>()
    private var typicalPace = emptyList<TypicalPacePoint>()
    /**
     * Lead or lag frozen once the rider passes the last distance of the typical pace.
     */
    private var ghostEndDelta: Long? = null

    /**
     * Resets the live marker and bike identity and restores the saved configuration revision,
     * keeping RideUiState's default when none is saved. Completed tracks load through storage, so
     * a database failure shows as storageError instead of throwing.
     */
    fun initialize(context: Context) {
        preferences = context.getSharedPreferences("ride", Context.MODE_PRIVATE)
        database = RideDatabase(context)
        liveSmoother.reset()
        telemetry = BikeTelemetry()
        bikeKey = "unknown-bike"
        mutableState.value = RideUiState().let {
            it.copy(configRevision = preferences.getString("config-revision", null) ?: it.configRevision)
        }
        storage {
            // A ride still open here was cut off; it is closed so the loaders can use it.
            database.finishInterruptedRides()
            mutableState.value = state.value.copy(historicalTracks = database.loadCompletedTracks())
        }
    }

    /**
     * Saved and published together, so a later initialize and new rides both use this revision.
     */
    fun setConfigRevision(revision: String) {
        preferences.edit().putString("config-revision", revision).apply()
        mutableState.value = state.value.copy(configRevision = revision)
    }

    /** A real ride that was active when the app was last closed starts again. */
    fun shouldAutoStart() = preferences.getBoolean("active", false) && !state.value.sessionActive

    fun setLocationStatus(status: String?) {
        mutableState.value = state.value.copy(locationStatus = status)
    }

    /**
     * A second call in the same mode changes nothing; switching between demo and real closes the
     * current session first. "active" is saved true only for real rides, so shouldAutoStart never
     * restarts a demo.
     */
    fun startSession(demo: Boolean) {
        if (state.value.sessionActive && state.value.demoMode == demo) return
        if (state.value.sessionActive) stopSession()
        preferences.edit().putBoolean("active", !demo).apply()
        // Demo rides never file under a real bike; a real ride after a demo drops the demo key,
        // while a known bike address is kept.
        if (demo) bikeKey = "demo-bike" else if (bikeKey == "demo-bike") bikeKey = "unknown-bike"
        rideId = null
        sessionStart = null
        lastAccepted = null
        trackSmoother.reset()
        streaks.reset()
        // The streak tracker and ghost start empty, so nothing from the previous session carries
        // over.
        resetGhostState()
        mutableState.value = state.value.copy(
            sessionActive = true, recording = false, demoMode = demo, currentTrack = emptyList(),
            distanceMeters = 0.0, rideElapsedMillis = 0L, statusMessage = "Waiting for movement",
            storageError = null,
        )
    }

    /**
     * Does nothing outside a session. Clearing "active" first keeps a stopped ride from starting
     * again on the next launch; without a ride row only the flags are cleared.
     */
    fun stopSession() {
        if (!state.value.sessionActive) return
        preferences.edit().putBoolean("active", false).apply()
        // flush releases points the smoother still holds, so the track and distance include the
        // last fixes before the row is closed.
        rideId?.let { id ->
            trackSmoother.flush().forEach(::accepted)
            storage {
                database.endRide(id, System.currentTimeMillis())
                // Reloading the completed tracks makes the ride just ended appear among them.
                mutableState.value = state.value.copy(historicalTracks = database.loadCompletedTracks())
            }
        }
        rideId = null
        resetGhostState()
        mutableState.value = state.value.copy(
            sessionActive = false, recording = false, moving = false, demoMode = false,
            statusMessage = "Ride ended", streakElapsedMillis = 0L,
        )
    }

    /** The ghost dialog's "Start over": the next fix begins a new streak with a new ghost. */
    fun resetGhost() {
        streaks.invalidate()
        resetGhostState()
    }

    /**
     * The address is ignored in demo mode so demo rides stay under "demo-bike"; a null name keeps
     * the previous bike name.
     */
    fun onBike(connection: BikeConnectionState, name: String?, address: String?) {
        if (address != null && !state.value.demoMode) bikeKey = address
        // A ride begun before the bike connected is filed under the bike.
        if (connection == BikeConnectionState.CONNECTED) rideId?.let { id -> storage { database.setRideBike(id, bikeKey) } }
        mutableState.value = state.value.copy(connectionState = connection, bikeName = name ?: state.value.bikeName)
    }

    fun onTelemetry(next: BikeTelemetry) {
        telemetry = next
        // Raw telemetry is kept; the shown copy has its freshness judged at the current
        // elapsed-realtime time.
        mutableState.value = state.value.copy(telemetry = next.freshAt(SystemClock.elapsedRealtimeNanos()))
    }

    /**
     * Every fix updates the marker, smoothed position and moving flag, map-only ones too; only
     * fixes in an active session go on to recording. Example: a fix at 0.5 m/s and 10 m from the
     * origin is shown but opens no ride; the same fix at 16 m opens one.
     */
    fun onLocation(location: Location, mapOnly: Boolean) {
        val point = TrackPoint(
            latitude = location.latitude,
            longitude = location.longitude,
            altitudeMeters = if (location.hasAltitude()) location.altitude else null,
            speedMetersPerSecond = if (location.hasSpeed()) location.speed else null,
            bearingDegrees = if (location.hasBearing()) location.bearing else null,
            accuracyMeters = location.accuracy,
            elapsedRealtimeNanos = location.elapsedRealtimeNanos,
            utcMillis = location.time,
        )
        // Freshness is judged at the fix's own time, so the telemetry stored with a fix matches
        // that moment.
        val fresh = telemetry.freshAt(point.elapsedRealtimeNanos)
        val start = sessionStart ?: point.also { sessionStart = it }
        val moving = (point.speedMetersPerSecond ?: 0f) >= MOVING_SPEED
        mutableState.value = state.value.copy(
            currentPoint = point,
            smoothedPoint = liveSmoother.accept(point),
            moving = moving,
            telemetry = fresh,
        )
        if (mapOnly || !state.value.sessionActive) return
        if (rideId == null) {
            // Not moving and under 15 m from the origin: nothing is recorded yet.
            if (!moving && trackDistance(start, point) < MOVING_METERS) return
            // If beginRide fails, rideId stays null, the next line returns, and the next fix tries
            // again.
            storage {
                rideId = database.beginRide(point.utcMillis, bikeKey, state.value.configRevision)
                rideStartNanos = point.elapsedRealtimeNanos
                mutableState.value = state.value.copy(recording = true, statusMessage = "Recording")
            }
        }
        val id = rideId ?: return
        // The streak revision is computed first so the raw fix is stored with the streak it
        // belongs to.
        val streak = assistStreak(point, fresh)
        // Every fix after the ride opens is stored raw, including ones the smoother then rejects.
        storage { database.appendPoint(id, point, fresh, streak) }
        val smoothed = trackSmoother.accept(point)
        // Rejected fixes already stored are marked off the path (false) rather than deleted.
        if (smoothed.rejected.isNotEmpty()) storage { database.setPathState(id, smoothed.rejected, false) }
        smoothed.accepted.forEach(::accepted)
        // Example: 90 000 000 000 ns after the opening fix gives 90 000 ms.
        mutableState.value = state.value.copy(rideElapsedMillis = (point.elapsedRealtimeNanos - rideStartNanos) / 1_000_000L)
        // The ghost comes last so it sees the track including this fix's accepted points.
        updateGhost(point, fresh)
    }

    /**
     * The first accepted point adds 0 m, since there is no earlier point to measure from.
     */
    private fun accepted(point: TrackPoint) {
        val distance = lastAccepted?.let { observedDistance(it, point) } ?: 0.0
        lastAccepted = point
        mutableState.value = state.value.copy(
            currentTrack = state.value.currentTrack + point,
            distanceMeters = state.value.distanceMeters + distance,
        )
    }

    /** Streak revision for this fix; without a connected bike the streak is a walking test. */
    private fun assistStreak(point: TrackPoint, fresh: BikeTelemetry): Int {
        // Without a connected bike both values passed are -1; a missing level or setting also
        // becomes -1.
        val bike = state.value.connectionState == BikeConnectionState.CONNECTED
        val update = streaks.observe(
            if (bike) fresh.assistLevel ?: -1 else -1,
            if (bike) fresh.assistSettingPercent ?: -1 else -1,
            point.elapsedRealtimeNanos,
        )
        // A new streak restarts its clock at this fix, becomes the origin of the ghost search and
        // drops the ghost of the previous assist pair.
        if (update.changed) {
            streakClock.reset()
            streakStart = point
            resetGhostState()
        }
        // The streak clock advances on every recorded fix, right after any reset above.
        mutableState.value = state.value.copy(
            streakRevision = update.revision,
            streakElapsedMillis = streakClock.update(true, point.elapsedRealtimeNanos),
        )
        return update.revision
    }

    /**
     * Default status and diagnostics texts are taken from a fresh RideUiState.
     */
    private fun resetGhostState() {
        streakClock.reset()
        ghostLoadedAt = null
        ghostRuns = emptyList()
        typicalPace = emptyList()
        ghostEndDelta = null
        mutableState.value = state.value.copy(
            ghostPoint = null, ghostDeltaMillis = null, ghostContributors = 0, streakElapsedMillis = 0L,
            ghostStatus = RideUiState().ghostStatus, ghostDiagnostics = RideUiState().ghostDiagnostics,
        )
    }

    /**
     * Earlier streaks of this bike, configuration and assist pair near the streak's start are
     * projected onto; those on the same path in the same direction give the typical pace.
     */
    private fun loadGhost(start: TrackPoint, heading: Float?, fresh: BikeTelemetry) {
        // Assist values narrow the query only when the bike is connected and both are known;
        // otherwise null is passed for both.
        val bike = state.value.connectionState == BikeConnectionState.CONNECTED &&
            fresh.assistLevel != null && fresh.assistSettingPercent != null
        // A failed query makes storage give null and loadGhost returns with the previous lists
        // unchanged; updateGhost tries again after the reload interval.
        val candidates = storage {
            database.loadMatchingStreaks(
                bikeKey, state.value.configRevision,
                if (bike) fresh.assistLevel else null, if (bike) fresh.assistSettingPercent else null,
                near = start,
            )
        } ?: return
        // Runs onto which the start cannot be projected are left out of examined.
        val examined = candidates.map(::RecordedRun).mapNotNull { run -> run.nearest(start)?.let { run to it } }
        // A run is kept when it lies within max(25 m, start accuracy) of the start and, when the
        // heading is known, runs the same way at that segment.
        ghostRuns = examined.filter { (run, projection) ->
            projection.separation <= maxOf(SAME_PATH_METERS, start.accuracyMeters.toDouble()) &&
                (heading == null || run.sameDirection(projection.segment, heading))
        }.map { (run, projection) -> run to projection.distance }
        // TypicalPace.build gets each kept run's pace from the point where the start projects onto
        // it.
        typicalPace = if (ghostRuns.isEmpty()) emptyList() else TypicalPace.build(ghostRuns.map { (run, from) -> run.paceFrom(from) })
        // The nearest gap is taken over all examined runs, rejected ones included, so the
        // diagnostics explain an empty match.
        val nearest = examined.minOfOrNull { it.second.separation }
        // Locale.US fixes the number format; %.0f rounds the gap to whole metres.
        mutableState.value = state.value.copy(
            ghostContributors = ghostRuns.size,
            ghostDiagnostics = "${examined.size} earlier streaks examined · ${ghostRuns.size} on this path and direction" +
                (nearest?.let { " · nearest route segment %.0f m away".format(java.util.Locale.US, it) } ?: ""),
        )
    }

    private fun updateGhost(point: TrackPoint, fresh: BikeTelemetry) {
        // Nothing happens before a streak has started.
        val start = streakStart ?: return
        val track = state.value.currentTrack
        // Heading is the fix's own bearing while moving at 1 m/s or more, else the bearing between
        // the last two track points if they lie more than 2 m apart, else null, and then no load
        // is tried.
        val heading = point.bearingDegrees?.takeIf { point.speedMetersPerSecond ?: 0f >= MOVING_SPEED }
            ?: track.takeLast(2).takeIf { it.size == 2 && trackDistance(it[0], it[1]) > 2.0 }?.let { trackBearing(it[0], it[1]) }
        val loadedAt = ghostLoadedAt
        // Loads at the first fix with a heading, then at most every 10 s while fewer than two pace
        // points exist; after that no reload happens until resetGhostState empties the pace.
        if (typicalPace.size < 2 && heading != null &&
            (loadedAt == null || point.elapsedRealtimeNanos - loadedAt >= GHOST_RELOAD_NANOS)
        ) {
            ghostLoadedAt = point.elapsedRealtimeNanos
            loadGhost(start, heading, fresh)
        }
        // A pace of fewer than two points shows no ghost.
        if (typicalPace.size < 2) return
        // The ghost is drawn along the first kept run, placed at the start's projection plus the
        // typical distance for the streak's elapsed time.
        val (reference, from) = ghostRuns.first()
        val elapsed = state.value.streakElapsedMillis
        val ghostPoint = reference.pointAt(from + typicalPace.distanceAt(elapsed))
        // Positive while the rider needs longer than the typical pace to the same distance.
        val ridden = (reference.nearest(point)?.distance ?: from) - from
        // Past the end of the typical pace the lead or lag stays what it was there.
        val delta = ghostEndDelta ?: (elapsed - typicalPace.elapsedAt(ridden)).also {
            if (ridden >= typicalPace.last().distanceMeters) ghostEndDelta = it
        }
        // Whole seconds: 999 ms either way shows as level.
        val seconds = abs(delta) / 1000
        mutableState.value = state.value.copy(
            ghostPoint = ghostPoint,
            ghostDeltaMillis = delta,
            ghostStatus = when {
                seconds == 0L -> "Level with your ghost"
                delta < 0 -> "Ahead of your ghost by $seconds s"
                else -> "Behind your ghost by $seconds s"
            },
        )
    }

    /** Runs a database step; a failure is shown in the status line instead of ending the ride. */
    private fun <T> storage(block: () -> T): T? = runCatching(block).onFailure {
        // A later success leaves storageError set; only startSession sets it back to null.
        mutableState.value = state.value.copy(storageError = "Ride storage failed: ${it.message ?: it.javaClass.simpleName}")
    }.getOrNull()
}
