package pub.chirp.trekghostrider.ui

/**
 * A null rate with hasBarometer true means no estimate yet, not no sensor.
 */
data class VerticalSpeed(val hasBarometer: Boolean, val metersPerSecond: Double?)
