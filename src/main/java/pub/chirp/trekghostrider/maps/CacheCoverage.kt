/*
 * Converts map rectangles into detail-zoom tile ranges for download, and measures how much of a
 * view the saved rectangles already cover. splitBounds first splits a rectangle that crosses the
 * antimeridian into two parts, and both the tiling and the coverage work on those parts.
 * cacheCoverage subtracts the saved rectangles from the view through uncoveredAreas, and
 * cacheButtonLabel turns the result into a label.
 */
package pub.chirp.trekghostrider.maps

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

internal enum class CacheCoverage {
    NONE,
    PARTIAL,
    FULL,
}

/**
 * West greater than east means the box crosses 180°, so it becomes one part ending at 180 and one
 * starting at -180.
 */
internal fun splitBounds(bounds: MapBounds): List<MapBounds> =
    if (bounds.west > bounds.east) {
        listOf(bounds.copy(east = 180.0), bounds.copy(west = -180.0))
    } else listOf(bounds)

// Web Mercator tile ranges at the detail zoom, one per side of the antimeridian.
internal fun downloadAreas(bounds: MapBounds): List<TileArea> {
    require(bounds.west.isFinite() && bounds.east.isFinite() &&
        bounds.south.isFinite() && bounds.north.isFinite()
    )
    require(bounds.north > bounds.south && bounds.west != bounds.east)
    // At zoom 14 this is 16,384 tiles per axis.
    val count = (1 shl CACHE_DETAIL_ZOOM).toDouble()
    return splitBounds(bounds)
        .filter { it.east > it.west }
        .map { part ->
            val left = part.west.tileX(count).lowerTile(count)
            // Tile y grows southward, so north gives the top row.
            val top = part.north.tileY(count).lowerTile(count)
            TileArea(
                left,
                top,
                maxOf(left, part.east.tileX(count).upperTile(count)),
                maxOf(top, part.south.tileY(count).upperTile(count)),
            )
        }
}

private fun Double.tileX(count: Double) =
    (coerceIn(-180.0, 180.0) + 180.0) / 360.0 * count

private fun Double.tileY(count: Double): Double {
    val radians = Math.toRadians(coerceIn(-85.0511287798066, 85.0511287798066))
    return (1 - ln(tan(radians) + 1 / cos(radians)) / Math.PI) / 2 * count
}

/**
 * The epsilons keep a coordinate lying exactly on a tile edge from pulling in the next tile: x
 * from 3.0 to 5.0 gives tiles 3 through 4.
 */
private fun Double.lowerTile(count: Double) =
    floor(this + 1e-8).toInt().coerceIn(0, count.toInt() - 1)

private fun Double.upperTile(count: Double) =
    (ceil(this - 1e-8).toInt() - 1).coerceIn(0, count.toInt() - 1)

internal fun uncoveredAreas(
    view: MapBounds,
    saved: List<MapBounds>,
): List<MapBounds> {
    var missing = splitBounds(view)
    saved.flatMap(::splitBounds).forEach { record ->
        missing = missing.flatMap { area ->
            val west = maxOf(area.west, record.west)
            val east = minOf(area.east, record.east)
            val south = maxOf(area.south, record.south)
            val north = minOf(area.north, record.north)
            if (west >= east || south >= north) return@flatMap listOf(area)
            /**
             * The west and east strips keep the full height, while the south and north strips span
             * only the overlap's longitudes, so the remaining pieces never overlap.
             */
            buildList {
                if (area.west < west) add(area.copy(east = west))
                if (east < area.east) add(area.copy(west = east))
                if (area.south < south) add(area.copy(north = south, west = west, east = east))
                if (north < area.north) add(area.copy(south = north, west = west, east = east))
            }
        }
    }
    return missing
}

internal fun cacheCoverage(
    saved: List<MapBounds>,
    view: MapBounds,
): CacheCoverage {
    val missing = uncoveredAreas(view, saved)
    if (missing.isEmpty()) return CacheCoverage.FULL
    // Areas are in square degrees, not true surface area.
    val total = splitBounds(view).sumOf { (it.east - it.west) * (it.north - it.south) }
    val uncovered = missing.sumOf { (it.east - it.west) * (it.north - it.south) }
    // Any covered share beyond rounding error counts as partial.
    return if (uncovered < total - 1e-12) CacheCoverage.PARTIAL else CacheCoverage.NONE
}

internal fun cacheButtonLabel(coverage: CacheCoverage) = when (coverage) {
    CacheCoverage.NONE -> "Cache"
    CacheCoverage.PARTIAL -> "Cache the rest of map"
    CacheCoverage.FULL -> "Cached"
}

internal const val CACHE_DETAIL_ZOOM = 14

internal const val CACHE_DOWNLOAD_MAX_ZOOM = 17.0

internal const val CACHE_OVERLAY_MAX_ZOOM = 12f

internal const val MAP_STYLE_URI = "https://maps.ghostrider.invalid/cycling-style-v1.json"

internal const val MAX_DOWNLOAD_DETAIL_TILES = 4_096L
