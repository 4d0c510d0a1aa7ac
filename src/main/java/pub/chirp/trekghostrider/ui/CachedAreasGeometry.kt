/*
 * Turns each cached area's bounding box into a closed rectangular polygon and serialises them all
 * as one GeoJSON feature collection string, doing the work on the default dispatcher rather than
 * the caller's thread.
 */
package pub.chirp.trekghostrider.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import pub.chirp.trekghostrider.maps.MapBounds

/**
 * Converts cached area bounding boxes into GeoJSON so they can be displayed on the map.
 */
suspend fun cachedAreasGeometry(cachedAreas: List<MapBounds>): String = withContext(Dispatchers.Default) {
    // Each ring runs south-west, south-east, north-east, north-west and back to south-west,
    // because GeoJSON rings must be closed; points take longitude before latitude.
    val features = cachedAreas.map { b ->
        Feature.fromGeometry(
            Polygon.fromLngLats(
                listOf(
                    listOf(
                        Point.fromLngLat(b.west, b.south),
                        Point.fromLngLat(b.east, b.south),
                        Point.fromLngLat(b.east, b.north),
                        Point.fromLngLat(b.west, b.north),
                        Point.fromLngLat(b.west, b.south),
                    )
                )
            )
        )
    }
    // An empty list gives an empty feature collection.
    FeatureCollection.fromFeatures(features).toJson()
}
