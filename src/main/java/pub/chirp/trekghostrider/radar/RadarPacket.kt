/*
 * Pairs a frame's first byte with the targets decoded from it.
 */
package pub.chirp.trekghostrider.radar

data class RadarPacket(val sequence: Int, val targets: List<RadarTarget>)
