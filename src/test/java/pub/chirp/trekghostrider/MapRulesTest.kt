/*
 * Unit tests for map helpers: splitting a download box into tile areas, how much of a view saved
 * areas cover, and camera pitch and bearing for the map modes. The tile numbers imply 16 384
 * columns around the world, so one column spans 360/16 384 degrees.
 */
package pub.chirp.trekghostrider

import org.junit.Assert.assertEquals
import org.junit.Test
import pub.chirp.trekghostrider.maps.CacheCoverage
import pub.chirp.trekghostrider.maps.MapBounds
import pub.chirp.trekghostrider.maps.TileArea
import pub.chirp.trekghostrider.maps.cacheButtonLabel
import pub.chirp.trekghostrider.maps.cacheCoverage
import pub.chirp.trekghostrider.maps.downloadAreas
import pub.chirp.trekghostrider.maps.uncoveredAreas
import pub.chirp.trekghostrider.ui.MapMode
import pub.chirp.trekghostrider.ui.mapBearing
import pub.chirp.trekghostrider.ui.ridePitch

class MapRulesTest {
    @Test
    fun areasSplitAtTheAntimeridianAndStopAtTileEdges() {
        // A box 0.02° wide across 180° becomes two areas, the last column 16383 and column 0.
        val areas = downloadAreas(MapBounds(179.99, -0.01, -179.99, 0.01))
        assertEquals(listOf(16383, 0), areas.map { it.left })
        assertEquals(listOf(16383, 0), areas.map { it.right })
        // An east edge exactly on a tile boundary leaves the next tile out.
        assertEquals(TileArea(8192, 8191, 8192, 8192), downloadAreas(MapBounds(0.0, -0.01, 360.0 / 16384, 0.01)).single())
        // 8192 to 8193 and 8191 to 8192 give 2 × 2 = 4 tiles.
        assertEquals(4L, TileArea(8192, 8191, 8193, 8192).count)
        val bounds = TileArea(8192, 8192, 8192, 8192).bounds
        assertEquals(0.0, bounds.west, 1e-12)
        assertEquals(360.0 / 16384, bounds.east, 1e-12)
        assertEquals(0.0, bounds.north, 1e-12)
        // A box whose second and fourth values are equal makes downloadAreas throw.
        assertEquals(true, runCatching { downloadAreas(MapBounds(0.0, 1.0, 1.0, 1.0)) }.isFailure)
    }

    @Test
    fun coverage() {
        val view = MapBounds(0.0, 0.0, 2.0, 2.0)
        assertEquals(CacheCoverage.FULL, cacheCoverage(listOf(MapBounds(-1.0, -1.0, 3.0, 3.0)), view))
        assertEquals(CacheCoverage.PARTIAL, cacheCoverage(listOf(MapBounds(1.0, 0.0, 3.0, 2.0)), view))
        assertEquals(CacheCoverage.NONE, cacheCoverage(listOf(MapBounds(5.0, 5.0, 6.0, 6.0)), view))
        // A saved area from 1 to 3 leaves the strip from 0 to 1 of the 0 to 2 view uncovered.
        assertEquals(listOf(MapBounds(0.0, 0.0, 1.0, 2.0)), uncoveredAreas(view, listOf(MapBounds(1.0, -1.0, 3.0, 3.0))))
        // Saved areas across the antimeridian cover both sides of a view there.
        assertEquals(CacheCoverage.FULL, cacheCoverage(listOf(MapBounds(179.0, 0.0, -179.0, 1.0)), MapBounds(179.5, 0.2, -179.5, 0.8)))
        assertEquals("Cache the rest of map", cacheButtonLabel(CacheCoverage.PARTIAL))
    }

    @Test
    fun camera() {
        // Pitch is 0 with the flag false, and 60 at 18.0 and 30 at 14.9 with it true.
        assertEquals(0.0, ridePitch(16.8, false), 0.0)
        assertEquals(60.0, ridePitch(18.0, true), 0.0)
        assertEquals(30.0, ridePitch(14.9, true), 1e-9)
        // RIDE_2D follows 90 when the first float is 2 and keeps 10.0 at 0.5; NORTH_3D returns 0.
        assertEquals(90.0, mapBearing(MapMode.RIDE_2D, 2f, 90f, 10.0), 0.0)
        assertEquals(10.0, mapBearing(MapMode.RIDE_2D, 0.5f, 90f, 10.0), 0.0)
        assertEquals(0.0, mapBearing(MapMode.NORTH_3D, 2f, 90f, 10.0), 0.0)
        // next moves RIDE_2D on to RIDE_3D.
        assertEquals(MapMode.RIDE_3D, MapMode.RIDE_2D.next())
    }
}
