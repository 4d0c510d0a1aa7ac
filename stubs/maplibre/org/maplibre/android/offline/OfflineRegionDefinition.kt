// Stand-in for MapLibre Native's offline region definitions and status.
package org.maplibre.android.offline

import org.maplibre.android.geometry.LatLngBounds

interface OfflineRegionDefinition {
    val bounds: LatLngBounds?
    val styleURL: String
    val minZoom: Double
    val maxZoom: Double
    val pixelRatio: Float
}

/**
 * There is no includeIdeographs flag, which MapLibre's definition can take.
 */
class OfflineTilePyramidRegionDefinition(
    override val styleURL: String,
    override val bounds: LatLngBounds?,
    override val minZoom: Double,
    override val maxZoom: Double,
    override val pixelRatio: Float,
) : OfflineRegionDefinition

class OfflineRegionStatus(
    val downloadState: Int,
    val completedResourceCount: Long,
    val requiredResourceCount: Long,
    val isRequiredResourceCountPrecise: Boolean,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError(val reason: String, val message: String)
