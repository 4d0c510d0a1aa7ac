package pub.chirp.trekghostrider

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pub.chirp.trekghostrider.model.RideUiState
import pub.chirp.trekghostrider.radar.RadarUiState
import pub.chirp.trekghostrider.ui.DisplayUnits
import pub.chirp.trekghostrider.ui.VerticalSpeed

private fun unitsChanged(
    preferences: android.content.SharedPreferences,
    setUnits: (DisplayUnits) -> Unit,
    nextUnits: DisplayUnits,
) {
    setUnits(nextUnits)
    // apply() writes in the background. Only METRIC stores true; every other unit stores false.
    preferences.edit()
        .putBoolean("metric-units", nextUnits == DisplayUnits.METRIC)
        .apply()
}

private fun openRevisionDialog(
    state: RideUiState,
    setSettingsOpen: (Boolean) -> Unit,
    setRevisionDraft: (String) -> Unit,
    setRevisionEditorOpen: (Boolean) -> Unit,
) {
    setSettingsOpen(false)
    // The draft starts from the current revision, so the editor opens with the saved value.
    setRevisionDraft(state.configRevision)
    setRevisionEditorOpen(true)
}

private fun checkUpdates(
    onCheckUpdates: () -> Unit,
    setSettingsOpen: (Boolean) -> Unit,
) {
    setSettingsOpen(false)
    onCheckUpdates()
}

private fun updateDownload(
    updateAvailable: Boolean,
    onDownloadUpdate: () -> Unit,
    setUpdateMessage: (String?) -> Unit,
) {
    if (updateAvailable) {
        onDownloadUpdate()
    }
    // The message is cleared whether or not a download was started, so this also serves as a
    // dismiss.
    setUpdateMessage(null)
}

private fun saveRevision(
    onConfigRevision: (String) -> Unit,
    revisionDraft: String,
    setRevisionEditorOpen: (Boolean) -> Unit,
) {
    onConfigRevision(revisionDraft)
    setRevisionEditorOpen(false)
}

@Composable
private fun MetricCell(
    state: RideUiState,
    initialSlot: Metric,
    verticalSpeed: VerticalSpeed,
    units: DisplayUnits,
    radarState: RadarUiState,
    onBrowseRadar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val preferences = remember(context) {
        context.getSharedPreferences("dashboard", Context.MODE_PRIVATE)
    }
    // The saved choice is stored under the slot's initial metric name, so each cell keeps its own
    // selection across restarts. Two cells created with the same initialSlot share one preference
    // key. rememberSaveable is keyed the same way, so a different initialSlot re-reads the
    // preference.
    var selectedName by rememberSaveable(initialSlot.name) {
        mutableStateOf(preferences.getString(initialSlot.name, initialSlot.name) ?: initialSlot.name)
    }
    var menuExpanded by remember { mutableStateOf(false) }
    // A stored name that matches no entry falls back to initialSlot. So does VERTICAL_SPEED on a
    // device without a barometer. The saved preference is left as it is.
    val metric = Metric.entries
        .firstOrNull { it.name == selectedName }
        ?.takeIf { it != Metric.VERTICAL_SPEED || verticalSpeed.hasBarometer }
        ?: initialSlot
    // This when has no else branch, so every new Metric entry needs a branch here and in the
    // value/label when below.
    val accent = when (metric) {
        Metric.SPEED, Metric.DISTANCE, Metric.DURATION -> MaterialTheme.colorScheme.primary
        Metric.CADENCE, Metric.POWER, Metric.VERTICAL_SPEED -> MaterialTheme.colorScheme.tertiary
        Metric.BATTERY, Metric.RANGE, Metric.RADAR -> MaterialTheme.colorScheme.primary
        Metric.ASSIST, Metric.ASSIST_SETTING -> MaterialTheme.colorScheme.secondary
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.20f)),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Padding is dropped for the radar so it can fill the whole cell.
            val pad = if (metric == Metric.RADAR) Modifier else Modifier.padding(12.dp)
            Column(
                modifier = Modifier.fillMaxSize().then(pad),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                val (value, label) = when (metric) {
                    Metric.SPEED -> units.speed(state.speed)
                    Metric.CADENCE -> "${state.cadenceRpm}" to if (state.crankFresh) "rpm" else "rpm stale"
                    Metric.POWER -> "${state.powerWatts}" to if (state.powerFresh) "W" else "W stale"
                    Metric.VERTICAL_SPEED -> verticalSpeed.label(units)
                    Metric.BATTERY -> when {
                        // Staleness is checked before the value, so an old battery reading is
                        // never shown as current. RANGE follows the same order.
                        !state.cockpitFresh -> "--%" to "cockpit stale"
                        state.cockpitBatteryPercent != null -> "${state.cockpitBatteryPercent}%" to "battery"
                        else -> "--%" to "battery"
                    }
                    Metric.RANGE -> when {
                        !state.cockpitFresh -> "-- km" to "cockpit stale"
                        state.cockpitRangeKm != null -> "${state.cockpitRangeKm} km" to "range"
                        else -> "-- km" to "range"
                    }
                    Metric.ASSIST -> when {
                        // While the assist setting is fresh, the live assistPercent is shown.
                        // Otherwise the last known assistSetting is used, then "--%".
                        state.assistSettingFresh -> "${state.assistPercent}%" to "assist"
                        state.assistSetting != null -> "${state.assistSetting}%" to "assist"
                        else -> "--%" to "assist"
                    }
                    Metric.ASSIST_SETTING -> state.assistSetting?.let { "$it%" to "assist setting" } ?: ("--%" to "assist setting")
                    Metric.DISTANCE -> units.distance(state.distanceMeters)
                    Metric.DURATION -> state.duration to "duration"
                    // The radar draws its own view below, so value and label are empty and unused.
                    Metric.RADAR -> "" to ""
                }
                if (metric == Metric.RADAR) {
                    RadarRearView(
                        state = radarState,
                        showTitle = false,
                        compact = true,
                        framed = false,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Text(value, fontSize = 34.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                    Text(label, color = Color(0xFFC4C9D0), fontSize = 12.sp, maxLines = 1)
                }
            }
            // The outer box takes the minimum touch size while the button stays 28dp. This keeps
            // the icon small but easy to tap.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(minTouchTargetSize()),
                contentAlignment = Alignment.Center,
            ) {
                IconButton(onClick = { menuExpanded = true }, modifier = Modifier.size(28.dp)) {
                    Text(":", color = Color(0xFF8A9099), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    // This uses the same barometer rule as the metric lookup, so the menu never
                    // offers a metric the cell would refuse to show.
                    Metric.entries
                        .filter { it != Metric.VERTICAL_SPEED || verticalSpeed.hasBarometer }
                        .forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = if (option == metric) "* ${option.label}" else "  ${option.label}",
                                    color = if (option == metric) MaterialTheme.colorScheme.primary else Color.White,
                                    fontWeight = if (option == metric) FontWeight.Black else FontWeight.Medium,
                                )
                            },
                            onClick = {
                                selectedName = option.name
                                preferences.edit().putString(initialSlot.name, option.name).apply()
                                menuExpanded = false
                                if (option == Metric.RADAR) onBrowseRadar()
                            },
                        )
                    }
                }
            }
        }
    }
}
