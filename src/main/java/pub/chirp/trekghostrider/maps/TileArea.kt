/*
 * Describes an inclusive rectangle of Web Mercator tiles on a grid 16384 tiles per side, with its
 * tile count and latitude/longitude bounds.
 */
package pub.chirp.trekghostrider.maps

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh

data class TileArea(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Both edges are inclusive, so left == right gives one column; the Long math keeps large areas
     * from overflowing Int.
     */
    val count: Long get() = (right - left + 1L) * (bottom - top + 1L)
    val bounds: MapBounds
        get() {
            val n = 16384.0
            // Web Mercator tile row to latitude in degrees
            fun latOf(y: Int) = Math.toDegrees(atan(sinh((1 - y * 2 / n) * PI)))
            // Tile rows increase southward, so the south edge comes from bottom + 1 and the north
            // edge from top.
            return MapBounds(
                left / n * 360.0 - 180.0,
                latOf(bottom + 1),
                (right + 1) / n * 360.0 - 180.0,
                latOf(top)
            )
        }
}
