// Stand-in for MapLibre Native's MapView: a plain View that draws nothing. It hands its one
// MapLibreMap to getMapAsync on the main looper and turns a one-finger drag into a camera pan.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.maplibre.android.gestures.AndroidGesturesManager
import org.maplibre.android.gestures.MoveGestureDetector

class MapView(context: Context) : View(context) {
    private val handler = Handler(Looper.getMainLooper())
    private val map = MapLibreMap(this)
    private val moveDetector by lazy { MoveGestureDetector(context, AndroidGesturesManager(context)) }
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    fun getMapAsync(callback: OnMapReadyCallback) {
        handler.post { callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every pointer is treated as one drag; there is no pinch, rotate, tilt or fling, unlike
        // MapLibre.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    dragging = true
                    map.gestureStarted(moveDetector)
                }
                map.panBy(lastX - event.x, lastY - event.y, moveDetector)
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                map.gestureEnded(moveDetector)
            }
        }
        return true
    }

    /**
     * These do nothing, whereas MapLibre's MapView needs them to run and free its renderer.
     */
    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onLowMemory() = Unit
    fun onSaveInstanceState(outState: Bundle) = Unit
    fun onDestroy() = handler.removeCallbacksAndMessages(null)
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
