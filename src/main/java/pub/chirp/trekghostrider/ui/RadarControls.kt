/*
 * Shows radar status and settings inside an alert dialog. The text comes from the passed
 * RadarUiState and the demo flag. The switches send their changes straight to RadarStore, while
 * the two buttons hand control back to the caller through onSettings and onDismiss.
 */
package pub.chirp.trekghostrider.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import pub.chirp.trekghostrider.radar.RadarStore
import pub.chirp.trekghostrider.radar.RadarUiState

/** Scrollable dialog with the radar configuration. */
@Composable fun RadarControls(state: RadarUiState, demo: Boolean, onSettings: () -> Unit, onDismiss: () -> Unit) {
    // Both "Done" and a tap outside the dialog call onDismiss. "Location" only calls onSettings,
    // so the dialog stays open unless the caller hides it.
    AlertDialog(onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } }, dismissButton = {
        TextButton(onClick = onSettings) { Text("Location") }
    }, title = { Text("Radar") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Demo mode wins over the selected radar, so its name is hidden while demo is true.
            Text(when { demo -> "Demo · Simulated targets"; else -> state.selected?.name ?: "No radar selected" })
            Text(state.label)
            // The battery line is left out entirely when batteryPercent is null.
            state.batteryPercent?.let { Text("Radar battery: $it%") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Use radar", Modifier.weight(1f))
                // The switch shows state.enabled and only moves once a new state arrives after
                // RadarStore.enable runs; demo mode locks it.
                Switch(state.enabled, RadarStore::enable, Modifier.semantics { contentDescription = "Use radar" }, enabled = !demo)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Alert sounds", Modifier.weight(1f))
                // Unlike the radar switch, alert sounds can still be changed in demo mode.
                Switch(state.sound, RadarStore::sound, Modifier.semantics { contentDescription = "Radar alert sounds" })
            }
            Text("Light modes", style = MaterialTheme.typography.titleSmall)
            Text("RTL515 light control uses ANT+. Bluetooth light commands have not been verified for this device. Use its button to change the light.", style = MaterialTheme.typography.bodySmall)
            // Debug controls get the same state and demo flag as this dialog.
            RadarDebugControls(state, demo)
            Text("Long-press this tile to choose another dashboard item.", style = MaterialTheme.typography.bodySmall)
        }
    })
}
