package pub.chirp.trekghostrider.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pub.chirp.trekghostrider.model.TrackPoint

/**
 * Builds GeoJSON for each segment in [history] without simplification.
 */
suspend fun historyGeometry(history: List<List<TrackPoint>>): String =
    withContext(Dispatchers.Default) {
        // Each inner list is its own segment, with every point kept.
        pathGeometry(history)
    }
