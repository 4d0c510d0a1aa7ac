/*
 * Turns off follow mode when a user drag starts on the map, by writing false into the shared
 * Compose state.
 */
package pub.chirp.trekghostrider.ui

import androidx.compose.runtime.MutableState
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap

/**
 * Disables following mode when the user pans the map manually.
 */
class PanListener(private val following: MutableState<Boolean>) : MapLibreMap.OnMoveListener {
    /**
     * Only the start of the drag matters; the other two callbacks do nothing.
     */
    override fun onMoveBegin(detector: MoveGestureDetector) {
        following.value = false
    }
    override fun onMove(detector: MoveGestureDetector) {}
    override fun onMoveEnd(detector: MoveGestureDetector) {}
}
