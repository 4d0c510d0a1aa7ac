/*
 * Holds one immutable snapshot of a ride's state: session flags, bike connection, telemetry,
 * current and past tracks, ghost comparison and status text. Its defaults describe an idle,
 * disconnected start with no track or ghost.
 */
package pub.chirp.trekghostrider.model

/**
 * Every field is a val, so an update means copy() with changed fields, and equals compares every
 * field, including both track lists element by element.
 */
data class RideUiState(
    val sessionActive: Boolean = false,
    val recording: Boolean = false,
    val moving: Boolean = false,
    val demoMode: Boolean = false,
    val connectionState: BikeConnectionState = BikeConnectionState.DISCONNECTED,
    val bikeName: String? = null,
    val configRevision: String = "A11 factory",
    val telemetry: BikeTelemetry = BikeTelemetry(),
    val smoothedPoint: TrackPoint? = null,
    val currentPoint: TrackPoint? = null,
    val currentTrack: List<TrackPoint> = emptyList(),
    val historicalTracks: List<List<TrackPoint>> = emptyList(),
    val ghostPoint: TrackPoint? = null,
    val ghostContributors: Int = 0,
    val distanceMeters: Double = 0.0,
    val rideElapsedMillis: Long = 0L,
    val streakElapsedMillis: Long = 0L,
    val streakRevision: Int = 0,
    val ghostDeltaMillis: Long? = null,
    val ghostDiagnostics: String = "Waiting for a recorded route",
    val ghostStatus: String = "No ghost yet — recording this streak",
    val statusMessage: String = "Ready",
    val locationStatus: String? = null,
    val storageError: String? = null,
)
