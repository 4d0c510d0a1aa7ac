package pub.chirp.trekghostrider.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.gestures.StandardScaleGestureDetector
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.MultiLineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import pub.chirp.trekghostrider.R
import pub.chirp.trekghostrider.maps.CACHE_OVERLAY_MAX_ZOOM
import pub.chirp.trekghostrider.maps.MAP_STYLE_URI
import pub.chirp.trekghostrider.maps.MapBounds
import pub.chirp.trekghostrider.model.TrackPoint

private const val GHOST_SOURCE = "ghost-source"
private const val HEADING_SOURCE = "heading-source"
private const val HISTORY_SOURCE = "history-source"
private const val RIDER_SOURCE = "rider-source"
private const val TRACK_SOURCE = "current-track-source"

@Composable
fun GhostMap(
    mapView: MapView,
    track: List<TrackPoint>,
    history: List<List<TrackPoint>>,
    current: TrackPoint?,
    ghost: TrackPoint?,
    modifier: Modifier = Modifier,
    recenter: Int = 0,
    onAbout: () -> Unit
) {
    val cache = rememberMapCache()
    // Both values are keyed on mapView, so a different MapView starts with no download target and
    // the ride zoom.
    var cacheBounds by remember(mapView) { mutableStateOf<MapBounds?>(null) }
    var cacheZoom by remember(mapView) { mutableStateOf(RIDE_ZOOM) }
    val cachedAreas = cache.savedAreas

    // Light/dark map style. Read by the style callback inside the DisposableEffect; a
    // LaunchedEffect reapplies it whenever the preference changes.
    val dark = LocalDarkMode.current
    var styleReady by remember(mapView) { mutableStateOf(false) }
    val currentDark = rememberUpdatedState(dark)
    // Whether the camera follows the rider.
    val followingState = rememberSaveable { mutableStateOf(true) }
    var following by followingState
    // Saveable so the mode survives configuration changes.
    var mode by rememberSaveable { mutableStateOf(MapMode.RIDE_3D) }
    val tilted = mode.tilted
    // Attribution notice is shown for 5 s, then hidden. Tapping it calls onAbout.
    var showAttribution by rememberSaveable { mutableStateOf(true) }
    LaunchedEffect(showAttribution) {
        if (showAttribution) {
            // A change of showAttribution restarts this effect. Because the flag is saveable, the
            // notice stays hidden after a configuration change once it has timed out.
            delay(5000)
            showAttribution = false
        }
    }
    // The camera listeners are registered once per mapView. They read currentTilted so that they
    // see the latest mode without being registered again.
    val currentTilted by rememberUpdatedState(tilted)

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        MapCacheButton(cache = cache, bounds = cacheBounds, zoom = cacheZoom,
            modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 12.dp, end = 72.dp))
        if (showAttribution) {
            Surface(
                onClick = onAbout,
                modifier = Modifier.align(Alignment.BottomStart),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
            ) {
                Text(
                    text = "© OpenStreetMap contributors · MapTiler",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
        }
        // Mode button: a tap switches to the next mode and re-engages follow. The icon shows
        // the current orientation (travel-up or north-up); the description tells what a tap
        // switches to. The text shows the pitch: 3D / 2D.
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            IconButton(onClick = {
                mode = mode.next()
                following = true
            }) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        painter = painterResource(
                            if (mode.headingUp) R.drawable.ic_navigation else R.drawable.ic_north
                        ),
                        contentDescription = "${mode.label}. Switch to ${mode.next().label}",
                        modifier = Modifier.size(22.dp)
                    )
                    Text(
                        text = if (tilted) "3D" else "2D",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }

    DisposableEffect(mapView) {
        val mapInstance = Ref.ObjectRef<MapLibreMap?>()
        val disposed = Ref.BooleanRef()
        // A user gesture (reason code 1) pauses follow and clears the now-stale download
        // target; programmatic moves such as the follow camera in renderMapState do not.
        val onMoveStarted = MapLibreMap.OnCameraMoveStartedListener {
            if (it == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                // The download target is cleared until the next camera idle. The cache button then
                // does not offer a region the user has already panned away from.
                cacheBounds = null
                following = false
            }
        }
        var lastAppliedZoom = Double.NaN
        var cameraApplying = false
        // While not following, keep the pitch matched to the current zoom.
        val onMove = MapLibreMap.OnCameraMoveListener {
            val map = mapInstance.element ?: return@OnCameraMoveListener
            // While following, renderMapState sets the pitch itself on each position update, so
            // this listener only steers the pitch during free movement.
            if (cameraApplying || following) return@OnCameraMoveListener
            val pos = map.cameraPosition
            // Only re-apply when the zoom actually changed.
            if (lastAppliedZoom.isNaN() || abs(pos.zoom - lastAppliedZoom) > 0.001) {
                lastAppliedZoom = pos.zoom
                // setCameraPosition can report camera moves back into this listener. The flag
                // makes those nested calls return early, so the listener cannot recurse.
                cameraApplying = true
                map.setCameraPosition(
                    CameraPosition.Builder(pos).tilt(ridePitch(pos.zoom, currentTilted)).build()
                )
                cameraApplying = false
            }
        }
        val onIdle = MapLibreMap.OnCameraIdleListener {
            mapInstance.element?.let { cacheZoom = it.cameraPosition.zoom }
            mapInstance.element?.projection?.visibleRegion?.latLngBounds?.let { region ->
                cacheBounds = MapBounds(region.longitudeWest, region.latitudeSouth, region.longitudeEast, region.latitudeNorth)
            }
        }
        // Pan and pinch gestures also pause follow.
        val onMapMove = PanListener(followingState)
        val onMapScale = ScaleListener(followingState)
        mapView.getMapAsync { map ->
            if (disposed.element) return@getMapAsync
            // Set before any listener is added, so that onDispose can remove every listener that
            // was registered.
            mapInstance.element = map
            map.addOnCameraMoveStartedListener(onMoveStarted)
            map.addOnCameraMoveListener(onMove)
            map.addOnCameraIdleListener(onIdle)
            map.addOnMoveListener(onMapMove)
            map.addOnScaleListener(onMapScale)
            // Pitch is capped at 60, the top of the range used by the padding formula in
            // renderMapState.
            map.setMaxPitchPreference(60.0)
            // Pitch is driven by the zoom level and the mode, not by tilt gestures.
            map.uiSettings.isTiltGesturesEnabled = false
            map.uiSettings.isCompassEnabled = false
            map.uiSettings.isLogoEnabled = false
            // The built-in attribution widget is replaced by the app's own notice.
            map.uiSettings.isAttributionEnabled = false
            // Only a camera still at zoom exactly 0 is moved to the ride zoom. Any existing
            // non-zero zoom is kept.
            if (map.cameraPosition.zoom == 0.0) {
                map.setCameraPosition(CameraPosition.Builder(map.cameraPosition).zoom(RIDE_ZOOM).build())
            }
            map.setStyle(Style.Builder().fromUri(MAP_STYLE_URI)) { style ->
                if (disposed.element) return@setStyle
            style.addSource(GeoJsonSource("cached-areas"))
            style.addLayer(
                FillLayer("cached-areas-fill", "cached-areas").withProperties(
                    PropertyFactory.fillColor("#268b86"),
                    PropertyFactory.fillOpacity(0.12f)
                ).apply { maxZoom = CACHE_OVERLAY_MAX_ZOOM }
            )
            style.addLayer(
                LineLayer("cached-areas-outline", "cached-areas").withProperties(
                    PropertyFactory.lineColor("#268b86"),
                    PropertyFactory.lineOpacity(0.6f),
                    PropertyFactory.lineWidth(1.5f)
                ).apply { maxZoom = CACHE_OVERLAY_MAX_ZOOM }
            )
            style.addSource(GeoJsonSource(HISTORY_SOURCE))
            style.addLayer(
                LineLayer("history-layer", HISTORY_SOURCE).withProperties(
                    PropertyFactory.lineColor("#727f79"),
                    PropertyFactory.lineWidth(3f),
                    PropertyFactory.lineOpacity(0.5f)
                )
            )
            // Live track: a dark casing under a bright core so the line stays legible on
            // both the dark and the light map.
            style.addSource(GeoJsonSource(TRACK_SOURCE))
            style.addLayer(
                LineLayer("current-track-casing", TRACK_SOURCE).withProperties(
                    PropertyFactory.lineColor("#123e38"),
                    PropertyFactory.lineWidth(9f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round")
                )
            )
            style.addLayer(
                LineLayer("current-track-layer", TRACK_SOURCE).withProperties(
                    PropertyFactory.lineColor("#35edb3"),
                    PropertyFactory.lineWidth(5f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round")
                )
            )
            style.addSource(GeoJsonSource(GHOST_SOURCE))
            style.addLayer(
                CircleLayer("ghost-layer", GHOST_SOURCE).withProperties(
                    PropertyFactory.circleColor("#b79cff"),
                    PropertyFactory.circleRadius(9f),
                    PropertyFactory.circleStrokeColor("#ffffff"),
                    PropertyFactory.circleStrokeWidth(2f)
                )
            )
            style.addSource(GeoJsonSource(RIDER_SOURCE))
            style.addLayer(
                CircleLayer("rider-dot", RIDER_SOURCE).withProperties(
                    PropertyFactory.circleColor("#ffc857"),
                    PropertyFactory.circleRadius(8f),
                    PropertyFactory.circleStrokeColor("#101815"),
                    PropertyFactory.circleStrokeWidth(3f)
                )
            )
            // Heading wedge — a GeoJSON polygon drawn next to the rider dot, filled by
            // renderMapState while moving and emptied when stationary.
            style.addSource(GeoJsonSource(HEADING_SOURCE))
            style.addLayer(
                FillLayer("rider-heading", HEADING_SOURCE).withProperties(
                    PropertyFactory.fillColor("#ffc857"),
                    PropertyFactory.fillOutlineColor("#101815")
                )
            )
            // Apply the current light/dark map theme.
            applyMapAppearance(style, currentDark.value)
            // styleReady is set only after every source and layer exists, because the effects
            // keyed on it look up sources by id. A missing source is skipped without notice.
            styleReady = true
            // Runs the idle handler once by hand, so cacheBounds and cacheZoom are filled without
            // waiting for the first real camera idle.
            onIdle.onCameraIdle()
            }
        }

        MapListenerDisposable(disposed, mapInstance, onMoveStarted, onMove, onIdle, onMapMove, onMapScale)
    }

    // Outline every saved offline area on the map.
    LaunchedEffect(styleReady, cachedAreas) {
        if (!styleReady) return@LaunchedEffect
        // The geometry is built off the main thread. The source is updated inside the getMapAsync
        // callback. Each ring repeats its first corner as its last, because a GeoJSON polygon ring
        // must be closed.
        val geometry = cachedAreasGeometry(cachedAreas)
        mapView.getMapAsync { instance ->
            instance.style?.let { style ->
                style.getSourceAs<GeoJsonSource>("cached-areas")?.setGeoJson(geometry)
            }
        }
    }

    // Reapply the map's light/dark appearance when the preference changes.
    LaunchedEffect(styleReady, dark) {
        if (styleReady) {
            mapView.getMapAsync { map -> map.style?.let { applyMapAppearance(it, currentDark.value) } }
        }
    }

    // When the mode changes or recenter is tapped, re-engage follow and move the camera to
    // the zoom, pitch and bearing of the current mode.
    var previousMode by remember { mutableStateOf<MapMode?>(null) }
    // Starts equal to recenter, so the initial value does not count as a tap. previousMode starts
    // null, so the first run after the style is ready counts as a mode change and positions the
    // camera.
    var previousRecenter by remember { mutableStateOf(recenter) }
    LaunchedEffect(styleReady, recenter, mode) {
        if (!styleReady) return@LaunchedEffect
        val modeChanged = previousMode != mode
        val recenterTapped = previousRecenter != recenter
        if (!modeChanged && !recenterTapped) return@LaunchedEffect
        // The previous values are recorded inside the callback, so a change counts as handled only
        // once the camera has actually been moved.
        mapView.getMapAsync { map ->
            previousMode = mode
            previousRecenter = recenter
            following = true
            // Start from the live camera position so the target is kept; zoom, pitch and
            // bearing are set for the new mode.
            map.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder(map.cameraPosition)
                        .zoom(if (tilted) RIDE_ZOOM else 14.0)
                        .tilt(if (tilted) ridePitch(RIDE_ZOOM, true) else 0.0)
                        .bearing(
                            mapBearing(mode, current?.speedMetersPerSecond, current?.bearingDegrees, map.cameraPosition.bearing)
                        )
                        .build()
                )
            )
        }
    }

    // Push the track geometry only when it actually changes.
    LaunchedEffect(styleReady, track) {
        if (!styleReady) return@LaunchedEffect
        val geometry = trackGeometry(track)
        mapView.getMapAsync { instance ->
            instance.style?.let { style ->
                style.getSourceAs<GeoJsonSource>(TRACK_SOURCE)?.setGeoJson(geometry)
            }
        }
    }

    // Build ONE merged MultiLineString for every past ride so MapLibre renders the
    // whole history from a single source.
    LaunchedEffect(styleReady, history) {
        if (!styleReady) return@LaunchedEffect
        val geometry = historyGeometry(history)
        mapView.getMapAsync { instance ->
            instance.style?.let { style ->
                style.getSourceAs<GeoJsonSource>(HISTORY_SOURCE)?.setGeoJson(geometry)
            }
        }
    }

    // Re-renders on every position or ghost update, and also when follow, mode or recenter change,
    // so the camera and markers match the latest state.
    LaunchedEffect(styleReady, following, mode, recenter, current, ghost) {
        if (!styleReady) return@LaunchedEffect
        renderMapState(mapView, current, ghost, following, mode)
    }
}

/** A heading-wedge vertex: [point] offset from the rider toward [bearing] (radians,
 *  0 = +lat/north, clockwise) by [meters]. Converts the metre offset to degrees with a
 *  flat-earth approximation — fine at this scale. */
private fun vertex(point: TrackPoint, bearing: Double, meters: Double): Point {
    val latRad = Math.toRadians(point.latitude)
    // One degree of latitude is taken as 111,320 m. A degree of longitude shrinks by
    // cos(latitude). For example, at 60° cos is 0.5, so 10 m east is 10 / 55,660 ≈ 0.00018°. Close
    // to the poles cos approaches 0 and dLon grows without bound.
    val dLat = (meters * cos(bearing)) / 111_320.0
    val dLon = (meters * sin(bearing)) / (111_320.0 * cos(latRad))
    return Point.fromLngLat(point.longitude + dLon, point.latitude + dLat)
}

/** Merge each ride (list of points) into one GeoJSON MultiLineString, or an empty
 *  FeatureCollection when there are no lines. Polylines with fewer than 2 points are skipped. */
    internal fun pathGeometry(lines: List<List<TrackPoint>>): String {
        // Only an empty list gives the empty FeatureCollection. When every line has fewer than two
        // points, the result is a MultiLineString with no lines.
        if (lines.isEmpty()) return """{"type":"FeatureCollection","features":[]}"""
        // A line needs at least two points.
        val featureData = lines.filter { it.size >= 2 }.map { line ->
        line.map { Point.fromLngLat(it.longitude, it.latitude) }
        }
        return MultiLineString.fromLngLats(featureData).toJson()
        }

private fun renderMapState(
    mapView: MapView,
    current: TrackPoint?,
    ghost: TrackPoint?,
    following: Boolean,
    mode: MapMode
) {
    val tilted = mode.tilted
    mapView.getMapAsync { map ->
        val style = map.style ?: return@getMapAsync
        current?.let { c ->
            style.getSourceAs<GeoJsonSource>(RIDER_SOURCE)
                ?.setGeoJson(Point.fromLngLat(c.longitude, c.latitude))
            // Zoom is read from the live camera, so a pinch zoom made before follow resumed is
            // kept. Top padding example: a 2000 px tall view at pitch 60 gets 2000 × 0.3 × 60 / 60
            // = 600 px, and at pitch 30 it gets 300 px. The ease takes 650 ms.
            if (following) {
                // Zoom is carried forward; pitch follows ridePitch for that zoom and the
                // bearing follows the mode. Top padding pushes the rider lower so more of
                // the road ahead is visible.
                map.easeCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(LatLng(c.latitude, c.longitude))
                            .zoom(map.cameraPosition.zoom)
                            .tilt(ridePitch(map.cameraPosition.zoom, tilted))
                            .bearing(
                                mapBearing(
                                    mode,
                                    c.speedMetersPerSecond,
                                    c.bearingDegrees,
                                    map.cameraPosition.bearing
                                )
                            )
                            // The padding grows with the pitch; at pitch 0 there is none.
                            .padding(0.0, mapView.height * 0.3 * ridePitch(map.cameraPosition.zoom, tilted) / 60.0, 0.0, 0.0)
                            .build()
                    ),
                    650
                )
            }
            // Heading wedge: a triangle pointing in the direction of travel, drawn only while
            // moving faster than 0.5 m/s.
            val source = style.getSourceAs<GeoJsonSource>(HEADING_SOURCE)
            val bearing = c.bearingDegrees
            // A missing speed counts as 0, so no wedge is drawn. The wedge also needs a bearing.
            if (bearing != null && (c.speedMetersPerSecond ?: 0f) > 0.5f) {
                // The wedge size is fixed in pixels and converted to metres at the rider's
                // latitude, so it keeps the same on-screen size at every zoom. For example, at 2
                // m/px the tip is 44 m out and the base corners are 26.4 m out.
                val mPerPx = map.projection.getMetersPerPixelAtLatitude(c.latitude)
                val meters = mPerPx * 22
                val bearingRadians = Math.toRadians(bearing.toDouble())
                val tip = vertex(c, bearingRadians, meters)
                // An offset of 2.4 rad (about 137.5°) on each side of the heading puts the base
                // corners behind the rider. The three points form a triangle pointing forward.
                val left = vertex(c, bearingRadians + 2.4, meters * 0.6)
                val right = vertex(c, bearingRadians - 2.4, meters * 0.6)
                // The ring starts and ends at the tip so that the polygon is closed.
                source?.setGeoJson(
                    Polygon.fromLngLats(
                        listOf(listOf(tip, left, right, tip))
                    )
                )
            } else {
                // An empty collection removes the wedge when the rider is slow, stopped or has no
                // bearing.
                source?.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
            }
        }
        // Clear the rider dot and the heading wedge when there is no current position.
        if (current == null) {
            style.getSourceAs<GeoJsonSource>(RIDER_SOURCE)
                ?.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
            style.getSourceAs<GeoJsonSource>(HEADING_SOURCE)
                ?.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
        }
        style.getSourceAs<GeoJsonSource>(GHOST_SOURCE)?.apply {
            // A null ghost empties its source, so the marker disappears instead of staying at its
            // last position.
            if (ghost == null) setGeoJson("""{"type":"FeatureCollection","features":[]}""")
            else setGeoJson(Point.fromLngLat(ghost.longitude, ghost.latitude))
        }
    }
}
