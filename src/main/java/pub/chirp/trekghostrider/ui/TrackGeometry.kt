package pub.chirp.trekghostrider.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pub.chirp.trekghostrider.location.simplifyTrack
import pub.chirp.trekghostrider.location.splitTrack
import pub.chirp.trekghostrider.model.TrackPoint

/**
 * Builds GeoJSON for [track], splitting it into segments and simplifying each one.
 */
suspend fun trackGeometry(track: List<TrackPoint>): String = withContext(Dispatchers.Default) {
    // Simplify each segment with the default tolerance.
    val segments = splitTrack(track).map { segment -> simplifyTrack(segment) }
    // Unlike historyGeometry, points are simplified per segment first, so fewer points reach
    // pathGeometry.
    pathGeometry(segments)
}
