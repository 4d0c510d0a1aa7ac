/*
 * Drives the main screen under Robolectric and reads the map's style sources and camera to check
 * four things: that a ride is drawn, that the camera follows the rider until a drag pans it, that
 * the mode button, theme and attribution behave, and that map caching downloads, survives a
 * restart and can be cancelled or deleted. The map is found by searching the window's views for
 * the map view and waiting for its async callback. Each helper that reads it therefore drains the
 * main looper first. MapCache is a shared singleton, so freshCache resets it before each cache
 * test and earlier tests leave nothing behind.
 */
package pub.chirp.trekghostrider

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.maplibre.geojson.Point
import pub.chirp.trekghostrider.maps.MapCache
import pub.chirp.trekghostrider.maps.MapCacheState
import pub.chirp.trekghostrider.ride.RideRepository

/**
 * The fixed screen qualifier keeps the map's viewport the same size on every run, which the camera
 * and cache checks depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MapTest {
    /**
     * Not a rule by itself; it runs only through the chain below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule wraps the compose rule, so its setup runs before the activity launches and
     * its cleanup runs after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ridePermissions).around(compose)
    /**
     * Stopped after every test so no service outlives it.
     */
    private val host = ServiceHost()

    /** Forgets what MapCache read, as a new process would, and lets its refresh loop read again. */
    private fun freshCache() {
        MapCache.initialized = false
        MapCache.entries.clear()
        MapCache.mutableState.value = MapCacheState()
        // lastRefresh is private, so it is set by reflection. Half of Long.MIN_VALUE lies far in
        // the past, yet the current time minus it still fits in a Long.
        MapCache::class.java.getDeclaredField("lastRefresh").apply { isAccessible = true }.setLong(MapCache, Long.MIN_VALUE / 2)
        // Moving the compose clock 5 s and idling gives the cache's refresh loop a turn to read
        // the store again.
        compose.mainClock.advanceTimeBy(5_000)
        idle(100)
        compose.waitForIdle()
    }

    @After
    fun tearDown() { host.stop() }

    /**
     * Depth-first search over the view tree that returns the first MapView found, or null when
     * there is none.
     */
    private fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).mapView() }
    }

    private val map: MapLibreMap
        get() {
            var map: MapLibreMap? = null
            // The callback fires asynchronously, so idle() lets it run before map is read; the !!
            // below fails the test if it never fired.
            compose.activity.window.decorView.mapView()!!.getMapAsync { map = it }
            idle()
            return map!!
        }

    /**
     * Returns the source's GeoJSON text. A missing style, source or data throws, so callers read
     * it only after the map has settled or inside waitUntil.
     */
    private fun source(id: String) = map.style!!.getSourceAs<GeoJsonSource>(id)!!.geoJson!!

    private fun riding(seconds: Int, offset: Int = 0) {
        // offset continues the simulated timeline, so a call with offset 20 picks up where a
        // 20-second ride stopped.
        ride(seconds, offsetSeconds = offset)
        compose.waitForIdle()
    }

    private fun drag() {
        val view = compose.activity.window.decorView.mapView()!!
        val time = SystemClock.uptimeMillis()
        // A down, move and up at y 100 carry the map 60 px sideways, which counts as the rider
        // panning and stops the camera from following.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 160f).forEach { (action, x) ->
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 100f, 0))
        }
        compose.waitForIdle()
    }

    @Test
    fun mapShowsTheRideAndFollowsUntilPanned() {
        compose.onNodeWithText("Start ride").performClick()
        host.deliver()
        riding(20)
        val rider = RideRepository.state.value.smoothedPoint!!
        // The rider marker must sit on the smoothed position, not on the raw fix.
        assertEquals(rider.latitude, Point.fromJson(source("rider-source")).latitude(), 1e-6)
        assertTrue(source("current-track-source").contains("LineString"))
        assertTrue(source("heading-source").contains("Polygon"))
        assertEquals(rider.latitude, map.cameraPosition.target!!.latitude, 1e-6)

        drag()
        riding(5, offset = 20)
        // After the pan, five more seconds of riding must leave the camera behind the rider.
        assertNotEquals(RideRepository.state.value.smoothedPoint!!.latitude, map.cameraPosition.target!!.latitude, 1e-6)
        compose.onNodeWithContentDescription("Recenter").performClick()
        // One second after Recenter is enough for the camera to catch up and follow again.
        riding(1, offset = 25)
        assertEquals(RideRepository.state.value.smoothedPoint!!.latitude, map.cameraPosition.target!!.latitude, 1e-6)
    }

    @Test
    fun modeButtonAttributionAndAppearance() {
        // Each click advances the button one step through the cycle named in its description, so
        // two clicks end at 2D north up with no tilt and zoom 14.
        compose.onNodeWithContentDescription("3D · Riding direction. Switch to 3D · North up").performClick()
        compose.onNodeWithContentDescription("3D · North up. Switch to 2D · North up").performClick()
        compose.onNodeWithText("2D").assertExists()
        assertEquals(0.0, map.cameraPosition.tilt, 0.0)
        assertEquals(14.0, map.cameraPosition.zoom, 0.0)

        // The map starts dark. Toggling dark mode in settings must swap the background layer to
        // the light color.
        assertEquals("#17211f", map.style!!.getLayer("background")!!.properties["background-color"])
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithContentDescription("Dark mode for app and map").performClick()
        compose.onNodeWithText("CLOSE").performClick()
        assertEquals("#f1eee5", map.style!!.getLayer("background")!!.properties["background-color"])

        compose.onNodeWithText("© OpenStreetMap contributors · MapTiler").performClick()
        compose.onNodeWithText("Maps and open-source libraries").assertExists()
    }

    private fun moveCamera(change: CameraPosition.Builder.() -> CameraPosition.Builder) {
        // Builds from the current camera so only the fields the lambda sets change.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(map.cameraPosition).change().build()))
    }

    /**
     * Polls for up to 5 s. Each poll idles 100 ms so cache work can progress before the semantics
     * tree is searched.
     */
    private fun awaitLabel(label: String) = compose.waitUntil(5_000) {
        idle(100)
        compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun cacheDownloadsTheViewAndDeleteEmptiesIt() {
        freshCache()
        compose.onNodeWithText("Cache").performClick()
        awaitLabel("Cached")
        assertEquals(1, MapCache.state.value.savedAreas.size)
        // The saved area is drawn on the map as a polygon in the cached-areas source.
        compose.waitUntil(5_000) { idle(50); source("cached-areas").contains("Polygon") }
        assertTrue(MapCache.state.value.diskBytes!! > 0)

        // Restarted, the store lists the saved area again.
        freshCache()
        // MapCache's memory was just cleared, so the area listed after recreating can only come
        // from what is on disk.
        compose.activityRule.scenario.recreate()
        awaitLabel("Cached")

        // A view that reaches past the saved tiles' east edge.
        moveCamera { target(LatLng(0.0, 0.0215)) }
        // This offer appears only because part of the view lies outside the saved area.
        awaitLabel("Cache the rest of map")

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Delete Cache").performScrollTo().performClick()
        // Deletion finishes asynchronously, so the test waits until the store reports zero bytes.
        compose.waitUntil(5_000) { idle(100); MapCache.state.value.diskBytes == 0L }
        assertTrue(MapCache.state.value.savedAreas.isEmpty())
    }

    @Test
    fun tooLargeAreaIsRefusedAndADownloadCanBeCancelled() {
        freshCache()
        // At zoom 6 the view covers too much ground, so Cache is refused with the message below.
        moveCamera { zoom(6.0) }
        compose.onNodeWithText("Cache").performClick()
        compose.onNodeWithText("This area is too large to cache at ride detail. Zoom in and tap Cache again.").assertExists()

        moveCamera { zoom(13.0) }
        compose.onNodeWithText("Cache").performClick()
        // The ✕ cancels the download started by the click above.
        compose.onNodeWithText("✕").performClick()
        awaitLabel("Download cancelled.")
        assertTrue(MapCache.state.value.savedAreas.isEmpty())

        // Deleted while it runs, the download stops and leaves no area behind.
        compose.onNodeWithText("Cache").performClick()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        // The download must still be running when Delete Cache is pressed, or this case tests
        // nothing.
        assertTrue(MapCache.state.value.downloading)
        compose.onNodeWithText("Delete Cache").performScrollTo().performClick()
        compose.waitUntil(5_000) { idle(100); MapCache.state.value.diskBytes == 0L }
        // Past the download's 15-minute limit, so a download still running would report by then.
        idle(16 * 60_000L)
        // The whole state must equal a fresh one apart from zero bytes and ready. So no late
        // message, area or download flag from the stopped download may remain.
        assertEquals(MapCacheState(diskBytes = 0, ready = true), MapCache.state.value)
    }
}
