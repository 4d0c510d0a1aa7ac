/*
 * Where a point falls on a segment, and how far off it lies.
 */
package pub.chirp.trekghostrider.location

import pub.chirp.trekghostrider.model.TrackPoint

data class Projection(val point: TrackPoint, val fraction: Double, val separation: Double)
