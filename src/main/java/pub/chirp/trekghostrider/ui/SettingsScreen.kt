/*
 * Renders a full-screen settings overlay that keeps no settings state of its own. Units, radar
 * state, the recording and update-check flags and the version come in as parameters, and each user
 * action goes back out through a callback. Dark mode is the one setting read and written through
 * composition locals. The switches show the values they are given rather than local copies, so a
 * change only appears once the caller supplies the new value. Besides scroll position, the only
 * remembered value is the lambda that converts the units switch's Boolean into a DisplayUnits
 * value.
 */
package pub.chirp.trekghostrider.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import pub.chirp.trekghostrider.radar.RadarUiState

/**
 * Full-screen settings panel: display options (dark mode, units), map cache, radar,
 * bike and app sections. Back or the close button dismisses it.
 */
@Composable
fun SettingsScreen(
    units: DisplayUnits,
    onUnitsChange: (DisplayUnits) -> Unit,
    radar: RadarUiState,
    demo: Boolean,
    onRadarScan: () -> Unit,
    recording: Boolean,
    checkingUpdate: Boolean,
    version: String,
    onAssistConfiguration: () -> Unit,
    onCheckUpdates: () -> Unit,
    onAbout: () -> Unit,
    onHelp: () -> Unit,
    onDismiss: () -> Unit,
) {
    val dark = LocalDarkMode.current
    val setDark = LocalSetDarkMode.current
    // While this composable is in composition, the system back gesture calls onDismiss instead of
    // the default back behaviour, so back and the CLOSE button behave the same.
    BackHandler(onBack = onDismiss)
    // zIndex(1f) draws this panel above siblings left at the default zIndex of 0 in the same
    // parent. Together with fillMaxSize and the opaque background colour, this hides whatever sits
    // beneath it.
    Surface(
        modifier = Modifier.fillMaxSize().zIndex(1f),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Modifier order matters here. safeDrawingPadding first keeps content clear of system bars
        // and cutouts, the 20dp padding applies inside that, and verticalScroll lets the sections
        // scroll when they are taller than the screen.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The weight(1f) on the title takes all remaining width, which pushes CLOSE to the
            // right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Settings",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onDismiss) { Text("CLOSE") }
            }

            Text(
                "DISPLAY",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    // Dark mode is read from and written through the theme's composition locals.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Dark mode",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // Because checked comes straight from the local, the switch only flips
                        // after setDark causes the provided value to change.
                        Switch(
                            checked = dark,
                            onCheckedChange = setDark,
                            modifier = Modifier.semantics { contentDescription = "Dark mode for app and map" },
                        )
                    }
                    Text(
                        "Applies to the entire app and map.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("Units", style = MaterialTheme.typography.titleMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Any units value other than METRIC falls through to the imperial label,
                        // and the same holds for the suffix line below.
                        Text(
                            if (units == DisplayUnits.METRIC) "Metric" else "Imperial",
                            modifier = Modifier.weight(1f),
                        )
                        // The lambda is keyed on onUnitsChange, so the same instance is reused
                        // across recompositions until the caller passes a different callback. It
                        // maps true to METRIC and false to IMPERIAL. For example, turning the
                        // switch off while units is METRIC calls onCheckedChange(false), which
                        // becomes onUnitsChange(IMPERIAL).
                        val onUnitsToggle = remember(onUnitsChange) {
                            { metric: Boolean ->
                                onUnitsChange(if (metric) DisplayUnits.METRIC else DisplayUnits.IMPERIAL)
                            }
                        }
                        // checked is derived from units, not held locally. If the caller ignores
                        // onUnitsChange, the switch snaps back to its previous position.
                        Switch(
                            checked = units == DisplayUnits.METRIC,
                            onCheckedChange = onUnitsToggle,
                            modifier = Modifier.semantics { contentDescription = "Use metric units" },
                        )
                    }
                    Text(
                        if (units == DisplayUnits.METRIC) "km/h · km · m/min" else "mph · mi · ft/min",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // MapCacheSettings takes no arguments, while RadarSettings receives the radar state,
            // the demo flag and the scan callback unchanged.
            MapCacheSettings()
            RadarSettings(radar, demo, onRadarScan)

            // Assist configuration is disabled while a ride is being recorded.
            Text(
                "BIKE",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Column {
                TextButton(onClick = onAssistConfiguration, enabled = !recording) {
                    Text("Assist Configuration & Pairing")
                }
                // This hint appears only while the assist button above is disabled, explaining why
                // it does not respond.
                if (recording) {
                    Text(
                        "End your ride to change assist configuration.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Text(
                "APP",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Column {
                // While checkingUpdate is true, the button is disabled and reads "Checking…", so
                // repeated taps cannot call onCheckUpdates again until the caller clears the flag.
                TextButton(onClick = onCheckUpdates, enabled = !checkingUpdate) {
                    Text(if (checkingUpdate) "Checking…" else "Check for updates")
                }
                TextButton(onClick = onAbout) { Text("About") }
                TextButton(onClick = onHelp) { Text("User Manual") }
                // The version string is shown exactly as passed in, with no formatting applied
                // here.
                Text(
                    "Ghostrider $version",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
