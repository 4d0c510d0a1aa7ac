// Stand-in for MapLibre Native's camera types.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Unlike MapLibre's CameraPosition, which compares its fields, this class has no equals, so two
 * positions equal field by field are still unequal.
 */
class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
    @JvmField val bearing: Double,
    @JvmField val padding: DoubleArray?,
) {
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0
        private var padding: DoubleArray? = null

        constructor(previous: CameraPosition) : this() {
            target = previous.target
            zoom = previous.zoom
            tilt = previous.tilt
            bearing = previous.bearing
            padding = previous.padding
        }

        fun target(value: LatLng?) = apply { target = value }
        fun zoom(value: Double) = apply { zoom = value }
        fun tilt(value: Double) = apply { tilt = value }
        fun bearing(value: Double) = apply { bearing = value }
        fun padding(left: Double, top: Double, right: Double, bottom: Double) =
            apply { padding = doubleArrayOf(left, top, right, bottom) }
        fun build() = CameraPosition(target, zoom, tilt, bearing, padding)
    }
}

class CameraUpdate(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
}
