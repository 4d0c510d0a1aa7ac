/*
 * Holds one immutable snapshot of radar settings, connection, devices, targets and battery, and
 * derives display values from it; live treats LIVE and DEMO alike, and label picks one status
 * string per connection state.
 */
package pub.chirp.trekghostrider.radar

data class RadarUiState(
    val enabled: Boolean = false,
    val sound: Boolean = true,
    val selected: RadarDevice? = null,
    val connection: RadarConnection = RadarConnection.OFF,
    val devices: List<RadarDevice> = emptyList(),
    val targets: List<RadarTarget> = emptyList(),
    val batteryPercent: Int? = null,
) {
    val live: Boolean
        get() = connection == RadarConnection.LIVE || connection == RadarConnection.DEMO
    val fast: Boolean
        get() = live && targets.any { (it.closingSpeedKmh ?: 0) >= RadarAlertGate.FAST_CLOSING_KMH }
    val label: String
        get() = when (connection) {
            RadarConnection.OFF -> "Radar off"
            RadarConnection.IDLE -> "Radar paused · Start ride"
            RadarConnection.SELECT -> "Choose a radar in Settings"
            RadarConnection.SCANNING -> "Searching for radar…"
            RadarConnection.CONNECTING -> "Connecting radar…"
            RadarConnection.WAITING -> "Waiting for radar data…"
            RadarConnection.LIVE, RadarConnection.DEMO ->
                if (fast) "Fast approach" else if (targets.isNotEmpty()) "${targets.size} approaching" else "No targets detected"
            RadarConnection.LOST -> "Radar lost · Retrying"
            RadarConnection.UNAVAILABLE -> "Check Bluetooth / permissions"
            RadarConnection.UNSUPPORTED -> "Unsupported radar data"
        }
}
