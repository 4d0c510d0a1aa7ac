/*
 * One target: its id, its distance in metres, and its closing speed or null.
 */
package pub.chirp.trekghostrider.radar

data class RadarTarget(
    val id: Int,
    val distanceMeters: Int,
    val closingSpeedKmh: Int?
)
