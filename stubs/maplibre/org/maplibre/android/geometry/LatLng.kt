// Stand-in for MapLibre Native's geometry types.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    companion object {
        /**
         * MapLibre's from throws for north below south; no check here.
         */
        @JvmStatic
        fun from(north: Double, east: Double, south: Double, west: Double) = LatLngBounds(north, east, south, west)
    }
}

class VisibleRegion(val latLngBounds: LatLngBounds)
