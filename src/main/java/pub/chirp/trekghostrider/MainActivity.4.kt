package pub.chirp.trekghostrider

import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import java.util.Locale
import pub.chirp.trekghostrider.model.BikeConnectionState
import pub.chirp.trekghostrider.model.RideUiState
import pub.chirp.trekghostrider.protocol.freshSpeedKmh
import pub.chirp.trekghostrider.ui.DisplayUnits

// Applies a metric picked from a cell's menu: shows it, remembers it for that cell and closes the menu.
private fun onMetricChosen(
    choice: Metric,
    preferences: SharedPreferences,
    initial: Metric,
    metricName: MutableState<String>,
    menuOpen: MutableState<Boolean>,
) {
    metricName.value = choice.name
    // The key is the cell's initial metric, not the current one, so each cell keeps its own choice
    // even after repeated changes.
    preferences.edit().putString(initial.name, choice.name).apply()
    menuOpen.value = false
}

/** Formats one metric for its cell. Most missing values show "—". */
private fun metricValue(metric: Metric, state: RideUiState, units: DisplayUnits): String = when (metric) {
    // The bike's reported speed while connected; otherwise the current track point's fresh speed while recording.
    Metric.SPEED -> {
        // A bike speed received while not CONNECTED is ignored in favour of the track point.
        val kmh = state.telemetry.bikeSpeedKmh?.takeIf { state.connectionState == BikeConnectionState.CONNECTED }
            ?: state.currentPoint?.takeIf { state.recording }
                ?.let { freshSpeedKmh(it, SystemClock.elapsedRealtimeNanos()) }
        if (kmh != null) units.speed(kmh) ?: "—" else "—"
    }
    Metric.DISTANCE -> units.distance(state.distanceMeters)
    Metric.DURATION -> formatDuration(state.rideElapsedMillis)
    Metric.CADENCE -> state.telemetry.cadenceRpm?.let { "${it.toInt()} rpm" } ?: "—"
    // A missing, zero or negative reading shows "Unverified" rather than "—".
    Metric.POWER -> state.telemetry.riderPowerWatts?.takeIf { it > 0 }?.let { "${it.toInt()} W" } ?: "Unverified"
    Metric.VERTICAL_SPEED -> "—"
    Metric.BATTERY -> state.telemetry.batteryPercent?.let { "$it%" } ?: "—"
    Metric.RANGE -> state.telemetry.estimatedRangeKm?.let { units.range(it) } ?: "—"
    Metric.ASSIST -> state.telemetry.assistLevel?.toString() ?: "—"
    Metric.ASSIST_SETTING -> state.telemetry.assistSettingPercent?.let { "~$it%" } ?: "—"
    Metric.RADAR -> "—"
}

private fun formatDuration(milliseconds: Long): String {
    val seconds = milliseconds / 1000
    // Minutes are not wrapped into hours, so 3,725,000 ms shows as "62:05". Locale.US keeps the
    // digits ASCII.
    return "%02d:%02d".format(Locale.US, seconds / 60, seconds % 60)
}
