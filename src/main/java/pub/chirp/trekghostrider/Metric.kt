package pub.chirp.trekghostrider

/**
 * Each label is display text, and entry order sets ordinal and entries order.
 */
private enum class Metric(val label: String) {
    SPEED("Speed"),
    CADENCE("Cadence"),
    BATTERY("Bike battery"),
    ASSIST("Assist level"),
    ASSIST_SETTING("Assist setting"),
    DISTANCE("Ride distance"),
    DURATION("Ride time"),
    RANGE("Est. range"),
    POWER("Rider power"),
    VERTICAL_SPEED("Vertical speed"),
    RADAR("Radar controls"),
}
