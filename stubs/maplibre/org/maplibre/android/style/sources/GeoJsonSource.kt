// Stand-in for MapLibre Native's style sources: a GeoJSON source keeps the GeoJSON last set.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Geometry

open class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    private var json: String? = null
    val geoJson: String? get() = json

    fun setGeoJson(json: String) { this.json = json }

    fun setGeoJson(geometry: Geometry) { json = geometry.toJson() }
}
