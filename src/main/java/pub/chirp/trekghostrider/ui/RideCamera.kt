package pub.chirp.trekghostrider.ui

const val RIDE_ZOOM = 16.8
fun ridePitch(zoom: Double, perspective: Boolean): Double {
    if (!perspective) return 0.0
    // Smoothstep from flat at zoom 13 up to 60 degrees at ride zoom.
    val t = ((zoom - 13.0) / (RIDE_ZOOM - 13.0)).coerceIn(0.0, 1.0)
    return 60.0 * t * t * (3.0 - 2.0 * t)
}
/**
 * Heading is used only above speed 1. Otherwise the previous bearing is kept, so the map holds
 * still when slow or when heading is unknown.
 */
fun mapBearing(mode: MapMode, speed: Float?, heading: Float?, previous: Double) = when {
    !mode.headingUp -> 0.0
    (speed ?: 0f) > 1f && heading != null -> heading.toDouble()
    else -> previous
}
