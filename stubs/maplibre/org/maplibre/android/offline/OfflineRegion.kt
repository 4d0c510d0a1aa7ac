// Stand-in for MapLibre Native's offline region: an active download reports its status counted
// from the definition's tile pyramid, a few tiles per main-looper step, until it is complete.
package org.maplibre.android.offline

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.geometry.LatLngBounds

class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val id: Long,
    val definition: OfflineRegionDefinition,
    metadata: ByteArray,
    internal var completedTiles: Long,
) {
    var metadata: ByteArray = metadata
        private set
    private var observer: OfflineRegionObserver? = null
    private var active = false
    /**
     * Counts only the tiles of the pyramid, leaving out the style, sprite and glyph resources that
     * MapLibre also counts.
     */
    private val requiredTiles: Long by lazy { definition.tileCount() }

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    fun setDownloadState(state: Int) {
        val wasActive = active
        active = state == STATE_ACTIVE
        if (active && !wasActive) manager.handler.post(::step)
    }

    private fun step() {
        if (!active) return
        // A quarter of the required tiles per step, at least one, with no tile fetched: 10
        // required go 2, 4, 6, 8, 10.
        completedTiles = minOf(requiredTiles, completedTiles + maxOf(1L, requiredTiles / 4))
        manager.save()
        val status = OfflineRegionStatus(if (active) STATE_ACTIVE else STATE_INACTIVE, completedTiles, requiredTiles, true)
        observer?.onStatusChanged(status)
        if (status.isComplete) active = false else manager.handler.postDelayed(::step, 50)
    }

    fun updateMetadata(metadata: ByteArray, callback: OfflineRegionUpdateMetadataCallback) {
        this.metadata = metadata
        manager.save()
        manager.handler.post { callback.onUpdate(metadata) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        active = false
        manager.remove(this)
        manager.handler.post { callback.onDelete() }
    }

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionUpdateMetadataCallback {
        fun onUpdate(metadata: ByteArray)
        fun onError(error: String)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}

/** Tiles of the Web Mercator pyramid that cover the bounds at each whole zoom of the region. */
private fun OfflineRegionDefinition.tileCount(): Long {
    val box = bounds ?: return 0
    fun x(longitude: Double, n: Double) = floor((longitude + 180.0) / 360.0 * n).coerceIn(0.0, n - 1)
    fun y(latitude: Double, n: Double): Double {
        val radians = Math.toRadians(latitude.coerceIn(-85.0511287798066, 85.0511287798066))
        return floor((1 - ln(tan(radians) + 1 / cos(radians)) / PI) / 2 * n).coerceIn(0.0, n - 1)
    }
    return (minZoom.toInt()..maxZoom.toInt()).sumOf { zoom ->
        val n = 2.0.pow(zoom)
        val columns = x(box.longitudeEast, n) - x(box.longitudeWest, n) + 1
        val rows = y(box.latitudeSouth, n) - y(box.latitudeNorth, n) + 1
        (columns * rows).toLong()
    }
}
