/*
 * Identifies a radar by address and carries its display name.
 */
package pub.chirp.trekghostrider.radar

data class RadarDevice(val address: String, val name: String)
