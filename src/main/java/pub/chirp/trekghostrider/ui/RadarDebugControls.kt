/*
 * Draws the radar pairing and diagnostics controls. Pairing and raw value tests run by sending
 * action Intents to RideService, and the controls only read their progress back through the
 * RadarDebugState flow. Its busy flag locks both buttons until the current job ends. Notes and log
 * copying talk to RadarDiagnostics directly, and a local message line reports the last of these
 * two actions.
 */
package pub.chirp.trekghostrider.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pub.chirp.trekghostrider.radar.RadarDebugState
import pub.chirp.trekghostrider.radar.RadarDiagnostics
import pub.chirp.trekghostrider.radar.RadarStore
import pub.chirp.trekghostrider.radar.RadarUiState
import pub.chirp.trekghostrider.ride.RideService

@Composable
fun RadarDebugControls(state: RadarUiState, demo: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collecting the StateFlow recomposes this block on every change, so bond text, busy flag and
    // messages track the service without polling.
    val debug by RadarDebugState.state.collectAsState()
    var expanded by remember { mutableStateOf(false) }
    // The remembered values survive recomposition but reset when the controls leave composition,
    // so the chosen option and an unsaved note are lost.
    var candidate by remember { mutableIntStateOf(0) }
    var note by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    val options = listOf(0x00, 0x02, 0x03, 0x04)
    // Demo mode and a radar that is not live both disable the pair and test buttons, even while
    // the radar is idle.
    val active = !demo && state.live
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // In demo mode a fixed notice replaces the bond text from the debug state.
        Text(if (demo) "Pairing unavailable in demo" else debug.bond, style = MaterialTheme.typography.bodySmall)
        // The button only sends the action to the service and waits for RadarDebugState to report
        // results, so nothing here changes when it is clicked.
        OutlinedButton(
            onClick = {
                context.startService(Intent(context, RideService::class.java).setAction("pub.chirp.trekghostrider.RADAR_PAIR"))
            },
            enabled = active && !debug.busy
        ) { Text("Start ANT+ search and pair") }
        if (!demo && debug.pairingMessage.isNotBlank()) Text(debug.pairingMessage, style = MaterialTheme.typography.bodySmall)
        // Opens the system Bluetooth screen; pairings are removed or replaced there, since none of
        // these controls do it.
        TextButton(onClick = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }) {
            Text("Remove or replace pairing in Android Bluetooth settings")
        }
        TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "Hide diagnostics" else "Diagnostics & light experiments") }
        if (expanded) {
            Text("Bluetooth radar packets, GATT results and pairing events can be logged. ANT+ capture is not implemented in this build; no ANT+ packets are recorded.", style = MaterialTheme.typography.bodySmall)
            Text("Stationary testing only. These raw settings are not verified light modes. Tests on this RTL515 accepted the values but produced no visible change. Each test enables logging, holds a value for 5 seconds, then restores and checks the original. Leave the radar connected until restoration completes. If interrupted, reconnect the same radar to finish restoring.", style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.Top) {
                // The index wraps with modulo: at the last entry, (3 + 1) % 4 gives 0. %02x prints
                // 2 as "02", so the label and test button show the same two digits.
                TextButton(onClick = { candidate = (candidate + 1) % options.size }, enabled = !debug.busy) { Text(String.format("Option %02x · Next", options[candidate])) }
                // Raw value tests are only offered for a connected radar whose name starts with "RTL"
                Button(onClick = {
                    context.startService(Intent(context, RideService::class.java).setAction("pub.chirp.trekghostrider.RADAR_TEST").putExtra("value", options[candidate]))
                }, enabled = active && !debug.busy && state.selected?.name?.startsWith("RTL", true) == true) { Text(String.format("Test %02x", options[candidate])) }
            }
            // Shown whenever diagnostics are expanded, even if blank, so test progress from the
            // service stays visible.
            Text(debug.message, style = MaterialTheme.typography.bodySmall)
            // take(500) cuts longer input, so pasting 600 characters keeps only the first 500.
            OutlinedTextField(
                value = note,
                onValueChange = { note = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Rear-light observation (≤500 chars)") }
            )
            // Turns the diagnostics preference on before recording, so saving a note also
            // re-enables logging. The note is tagged with the option shown now, even if it was
            // never tested.
            TextButton(onClick = {
                RadarStore.preferences.edit().putBoolean("diagnostics", true).apply()
                RadarDiagnostics.record(context, "observation", String.format("Selected option %02x: %s", options[candidate], note))
                note = ""
                message = "Observation saved."
            }, enabled = note.isNotBlank()) { Text("Save note and reconfirm logging") }
        }
        // The coroutine is tied to this composition and is cancelled if the controls leave the
        // screen before the copy ends.
        TextButton(onClick = {
            scope.launch {
                // Reading the snapshot runs on the IO dispatcher, then execution resumes on the
                // main thread to touch the clipboard and Compose state.
                val text = withContext(Dispatchers.IO) { RadarDiagnostics.clipboardSnapshot(context) }
                if (text.isBlank()) {
                    message = "No logs yet. Enable packet recording and connect a radar."
                } else {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    // Replaces whatever is on the clipboard with the full snapshot text.
                    clipboard.setPrimaryClip(ClipData.newPlainText("Radar diagnostics", text))
                    message = "Logs copied."
                }
            }
        }) { Text("Copy logs to clipboard") }
        // Saving a note and copying logs share this message, so the latest action overwrites the
        // earlier text.
        if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
    }
}
