/*
 * Four camera modes combine tilt with heading-up. next() cycles through them in declaration order
 * and wraps from RIDE_2D back to RIDE_3D.
 */
package pub.chirp.trekghostrider.ui

enum class MapMode(val tilted: Boolean, val headingUp: Boolean, val label: String) {
    RIDE_3D(true, true, "3D · Riding direction"),
    NORTH_3D(true, false, "3D · North up"),
    NORTH_2D(false, false, "2D · North up"),
    RIDE_2D(false, true, "2D · Riding direction");
    fun next(): MapMode = entries[(ordinal + 1) % entries.size]
}
