/*
 * Turns off follow mode when a pinch-zoom starts, by writing false into the shared Compose state
 * so that readers of it recompose.
 */
package pub.chirp.trekghostrider.ui

import androidx.compose.runtime.MutableState
import org.maplibre.android.gestures.StandardScaleGestureDetector
import org.maplibre.android.maps.MapLibreMap

/**
 * Disables following mode when the user zooms the map manually.
 */
class ScaleListener(private val following: MutableState<Boolean>) : MapLibreMap.OnScaleListener {
    /**
     * Acting once at gesture start is enough; onScale and onScaleEnd do nothing.
     */
    override fun onScaleBegin(detector: StandardScaleGestureDetector) {
        following.value = false
    }

    override fun onScale(detector: StandardScaleGestureDetector) {}
    override fun onScaleEnd(detector: StandardScaleGestureDetector) {}
}
