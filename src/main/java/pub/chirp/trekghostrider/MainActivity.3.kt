package pub.chirp.trekghostrider

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pub.chirp.trekghostrider.model.RideUiState
import pub.chirp.trekghostrider.radar.RadarUiState
import pub.chirp.trekghostrider.ui.DisplayUnits
import pub.chirp.trekghostrider.ui.VerticalSpeed

/*
 * Content of a single metric cell: label, value with its unit text, and a
 * dropdown menu for choosing which metric the cell shows.
 */
@Composable
private fun MetricCellContent(
    metric: Metric,
    onRadarControls: () -> Unit,
    accent: Color,
    menuOpenState: MutableState<Boolean>,
    radar: RadarUiState,
    verticalSpeed: VerticalSpeed,
    units: DisplayUnits,
    state: RideUiState,
    metricNameState: MutableState<String>,
    preferences: SharedPreferences,
    initial: Metric,
) {
    // Both states belong to the caller, so writes through these delegates update the caller's
    // values.
    var menuOpen by menuOpenState
    var metricName by metricNameState
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp)
            .combinedClickable(
                // A long press always opens the metric menu; a tap on the radar cell opens its controls.
                onLongClick = { menuOpen = true },
                onClick = {
                    if (metric == Metric.RADAR) {
                        onRadarControls()
                    } else {
                        menuOpen = true
                    }
                },
            )
            .background(Brush.verticalGradient(listOf(accent.copy(alpha = 0.09f), Color.Transparent)))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Column(modifier = Modifier.align(Alignment.CenterStart)) {
            Text(
                text = metric.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
            val value = when (metric) {
                Metric.RADAR -> when {
                    // A live radar shows its battery as "85%" when known, else "Live". Because
                    // there is no space, these never produce unit text.
                    radar.live -> radar.batteryPercent?.let { "$it%" } ?: "Live"
                    !radar.enabled -> "Off"
                    else -> "No data"
                }
                // An em dash stands in when there is no vertical speed reading.
                Metric.VERTICAL_SPEED -> verticalSpeed.metersPerSecond?.let { units.verticalSpeed(it) } ?: "\u2014"
                else -> metricValue(metric, state, units)
            }
            // The value is split at its first space into the number and the unit text.
            val number = value.substringBefore(' ')
            // With no space the unit is empty, so no unit text is drawn. For example "12.5 km/h"
            // gives "12.5" and "km/h", while "Live" or "85%" stays whole as the number.
            val unit = value.substringAfter(' ', "")
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // With fill = false the number can shrink and end in an ellipsis, so the unit
                // beside it stays visible. Tabular digits keep the width steady as the value
                // changes.
                Text(
                    text = number,
                    modifier = Modifier.weight(1f, fill = false),
                    color = accent,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.headlineSmall.copy(fontFeatureSettings = "tnum"),
                )
                if (unit.isNotEmpty()) {
                    Text(
                        text = unit,
                        modifier = Modifier.padding(bottom = 3.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            // The vertical speed option is offered only when a barometer is present.
            Metric.entries
                .filter { it != Metric.VERTICAL_SPEED || verticalSpeed.hasBarometer }
                .forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = {
                            preferences.edit().putString(initial.name, option.name).apply()
                            metricName = option.name
                            menuOpen = false
                        },
                    )
                }
        }
    }
}
