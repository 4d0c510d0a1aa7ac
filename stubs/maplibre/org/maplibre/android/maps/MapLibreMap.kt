// Stand-in for MapLibre Native's map: keeps the camera, its listeners, the ui settings and the
// style; the projection is Web Mercator from the camera and the view's size. Nothing is drawn.
package org.maplibre.android.maps

import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import okhttp3.Request
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.gestures.StandardScaleGestureDetector
import org.maplibre.android.module.http.HttpRequestUtil

class MapLibreMap internal constructor(private val view: MapView) {
    private val handler = Handler(Looper.getMainLooper())
    private val moveStarted = mutableListOf<OnCameraMoveStartedListener>()
    private val moved = mutableListOf<OnCameraMoveListener>()
    private val idle = mutableListOf<OnCameraIdleListener>()
    private val moveListeners = mutableListOf<OnMoveListener>()
    /**
     * Never notified: the stub has no pinch zoom, unlike MapLibre.
     */
    private val scaleListeners = mutableListOf<OnScaleListener>()
    private var maxPitch = 60.0

    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0, null)
    val cameraPosition: CameraPosition get() = camera
    val uiSettings = UiSettings()
    var style: Style? = null
        private set
    val projection = Projection()

    fun setCameraPosition(position: CameraPosition) = moveTo(position, OnCameraMoveStartedListener.REASON_API_ANIMATION)
    fun moveCamera(update: CameraUpdate) = moveTo(update.position, OnCameraMoveStartedListener.REASON_API_ANIMATION)
    /**
     * The duration is ignored and the camera jumps at once, where MapLibre animates over
     * durationMs.
     */
    fun easeCamera(update: CameraUpdate, durationMs: Int) = moveTo(update.position, OnCameraMoveStartedListener.REASON_API_ANIMATION)
    fun setMaxPitchPreference(pitch: Double) { maxPitch = pitch }

    private fun moveTo(position: CameraPosition, reason: Int) {
        camera = CameraPosition(
            position.target ?: camera.target, position.zoom,
            position.tilt.coerceIn(0.0, maxPitch), position.bearing, position.padding,
        )
        moveStarted.toList().forEach { it.onCameraMoveStarted(reason) }
        moved.toList().forEach { it.onCameraMove() }
        idle.toList().forEach { it.onCameraIdle() }
    }

    internal fun gestureStarted(detector: MoveGestureDetector) {
        moveStarted.toList().forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE) }
        moveListeners.toList().forEach { it.onMoveBegin(detector) }
    }

    internal fun panBy(dx: Float, dy: Float, detector: MoveGestureDetector) {
        val target = cameraPosition.target ?: return
        val (x, y) = projection.world(target)
        camera = CameraPosition(projection.latLng(x + dx, y + dy), cameraPosition.zoom,
            cameraPosition.tilt, cameraPosition.bearing, cameraPosition.padding)
        moved.toList().forEach { it.onCameraMove() }
        moveListeners.toList().forEach { it.onMove(detector) }
    }

    internal fun gestureEnded(detector: MoveGestureDetector) {
        moveListeners.toList().forEach { it.onMoveEnd(detector) }
        idle.toList().forEach { it.onCameraIdle() }
    }

    /** Loads the style through the app's OkHttp client; an unreachable style never loads. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        // The style is fetched on the calling thread and blocks it, while MapLibre loads styles
        // off that thread.
        val url = builder.uri ?: return
        val json = runCatching {
            HttpRequestUtil.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                check(response.isSuccessful)
                JSONObject(response.body!!.string())
            }
        }.getOrNull() ?: return
        val loaded = Style(url, json)
        style = loaded
        handler.post { if (style === loaded) callback.onStyleLoaded(loaded) }
    }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStarted += listener }
    fun removeOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStarted -= listener }
    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moved += listener }
    fun removeOnCameraMoveListener(listener: OnCameraMoveListener) { moved -= listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idle += listener }
    fun removeOnCameraIdleListener(listener: OnCameraIdleListener) { idle -= listener }
    fun addOnMoveListener(listener: OnMoveListener) { moveListeners += listener }
    fun removeOnMoveListener(listener: OnMoveListener) { moveListeners -= listener }
    fun addOnScaleListener(listener: OnScaleListener) { scaleListeners += listener }
    fun removeOnScaleListener(listener: OnScaleListener) { scaleListeners -= listener }

    inner class Projection {
        private val worldSize get() = 512.0 * 2.0.pow(cameraPosition.zoom)

        internal fun world(point: LatLng): Pair<Double, Double> {
            val sin = kotlin.math.sin(Math.toRadians(point.latitude.coerceIn(-85.0511287798066, 85.0511287798066)))
            return (point.longitude + 180.0) / 360.0 * worldSize to
                (0.5 - ln((1 + sin) / (1 - sin)) / (4 * PI)) * worldSize
        }

        internal fun latLng(x: Double, y: Double): LatLng {
            val n = PI - 2 * PI * y / worldSize
            val longitude = (x / worldSize * 360.0 - 180.0 + 540.0) % 360.0 - 180.0
            return LatLng(Math.toDegrees(atan(0.5 * (exp(n) - exp(-n)))), longitude)
        }

        /**
         * The bounds assume a north-up, flat camera, since bearing and tilt are ignored;
         * MapLibre's visible region follows both.
         */
        val visibleRegion: VisibleRegion
            get() {
                val (x, y) = world(cameraPosition.target ?: LatLng(0.0, 0.0))
                val northWest = latLng(x - view.width / 2.0, y - view.height / 2.0)
                val southEast = latLng(x + view.width / 2.0, y + view.height / 2.0)
                return VisibleRegion(
                    LatLngBounds.from(northWest.latitude, southEast.longitude, southEast.latitude, northWest.longitude),
                )
            }

        fun getMetersPerPixelAtLatitude(latitude: Double): Double =
            cos(Math.toRadians(latitude)) * 2 * PI * 6_378_137.0 / worldSize
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
            const val REASON_API_ANIMATION = 3
        }
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    interface OnMoveListener {
        fun onMoveBegin(detector: MoveGestureDetector)
        fun onMove(detector: MoveGestureDetector)
        fun onMoveEnd(detector: MoveGestureDetector)
    }

    interface OnScaleListener {
        fun onScaleBegin(detector: StandardScaleGestureDetector)
        fun onScale(detector: StandardScaleGestureDetector)
        fun onScaleEnd(detector: StandardScaleGestureDetector)
    }
}

/**
 * The flags are only stored and change nothing, as nothing is drawn; MapLibre shows or hides the
 * compass, logo and attribution.
 */
class UiSettings {
    var isTiltGesturesEnabled = true
    var isCompassEnabled = true
    var isLogoEnabled = true
    var isAttributionEnabled = true
}
