package pub.chirp.trekghostrider.ghost

import pub.chirp.trekghostrider.model.TrackPoint

/** Projection of a position onto one run. */
private data class RunProjection(
    val distance: Double,
    val separation: Double,
    val segment: Int,
    val point: TrackPoint,
)
