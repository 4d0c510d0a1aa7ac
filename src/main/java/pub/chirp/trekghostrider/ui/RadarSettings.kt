/*
 * Renders the rear radar settings panel as a Compose column that shows what a RadarUiState holds
 * and sends user actions to RadarStore. Switches, device buttons and Forget call RadarStore
 * directly, while Find radar calls the caller's onScan callback. The packet-recording switch
 * mirrors the shared preference key "diagnostics" through a change listener, so a change made
 * elsewhere also moves the switch. Export asks the user where to save a document, writes the
 * RadarDiagnostics snapshot on the IO dispatcher and shows the result as a message under the
 * button.
 */
package pub.chirp.trekghostrider.ui

import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pub.chirp.trekghostrider.radar.RadarConnection
import pub.chirp.trekghostrider.radar.RadarDevice
import pub.chirp.trekghostrider.radar.RadarDiagnostics
import pub.chirp.trekghostrider.radar.RadarStore
import pub.chirp.trekghostrider.radar.RadarUiState

/**
 * When demo is true the enable switch is disabled and the device controls are replaced by a
 * simulated-radar note.
 */
@Composable fun RadarSettings(state: RadarUiState, demo: Boolean, onScan: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from preferences only on first composition; after that the listener below keeps it
    // current.
    var diagnostics by remember { mutableStateOf(RadarStore.preferences.getBoolean("diagnostics", false)) }
    // Keyed on Unit, so the listener is registered once when the panel enters composition and
    // removed on dispose; without the removal it would keep writing to the state of a panel that
    // has left the screen.
    DisposableEffect(Unit) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
            if (key == "diagnostics") diagnostics = preferences.getBoolean(key, false)
        }
        RadarStore.preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { RadarStore.preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    var exportMessage by remember { mutableStateOf<String?>(null) }
    // The callback gets a null uri when the user cancels the picker, and then nothing runs and the
    // previous message stays.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/x-ndjson")) { uri ->
        if (uri != null) scope.launch {
            // runCatching turns any thrown exception, including the require and error failures
            // below, into its message text, and that text becomes the shown message.
            exportMessage = withContext(Dispatchers.IO) {
                runCatching {
                    val snapshot = RadarDiagnostics.snapshot(context)
                    // An empty snapshot stops the export here with this message, and nothing is
                    // written.
                    require(snapshot.isNotEmpty()) { "No packets captured yet. Connect your radar with packet logging enabled." }
                    // A null stream from the resolver falls through to the elvis and raises the
                    // error, and use closes the writer even if write throws.
                    context.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { it.write(snapshot) }
                        ?: error("Could not open the selected file.")
                    "Radar log exported."
                }.getOrElse { it.message ?: "Export failed." }
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("REAR RADAR", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Use rear radar", modifier = Modifier.weight(1f))
            Switch(checked = state.enabled, onCheckedChange = { RadarStore.enable(it) }, enabled = !demo,
                modifier = Modifier.semantics { contentDescription = "Use rear radar" })
        }
        Text("Experimental · Varia RTL515 / RTL516, RVR315 and compatible legacy RCT715 radar data.",
            style = MaterialTheme.typography.bodySmall)
        Text("Vehicle dots show distance behind you. Speed is approximate closing speed, not road speed. Vehicle type is unavailable on the RTL515. Keep checking traffic yourself.",
            style = MaterialTheme.typography.bodySmall)
        if (demo) {
            Text("Simulated radar · End the demo ride to connect a real device.",
                style = MaterialTheme.typography.bodyMedium)
        } else {
            // takeLast(5) keeps the end of the address; for example "AA:BB:CC:DD:EE:FF" shows as
            // "EE:FF".
            Text(state.selected?.let { "${it.name} · ${it.address.takeLast(5)}" } ?: "No radar selected")
            Text(if (state.live) "Connected · Receiving radar data · ${state.label}" else state.label,
                style = MaterialTheme.typography.bodySmall)
            Text("From off, hold the RTL515 button for 2 seconds until purple flashes. Keep it nearby and disconnect other phone apps using the radar.",
                style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.Top) {
                // Disabled while scanning, so this button can't start a second scan.
                TextButton(onClick = onScan, enabled = state.connection != RadarConnection.SCANNING) {
                    Text(if (state.connection == RadarConnection.SCANNING) "Searching…" else "Find radar")
                }
                if (state.selected != null) TextButton(onClick = RadarStore::forget) { Text("Forget") }
            }
            // The hint appears only in the SELECT state with an empty device list.
            if (state.connection == RadarConnection.SELECT && state.devices.isEmpty()) {
                Text("No radar found yet. Check pairing mode, then try Find radar.",
                    style = MaterialTheme.typography.bodySmall)
            }
            state.devices.forEach { device ->
                val active = state.selected?.address == device.address
                // Only the selected device can be pending, and only while it is connecting or
                // waiting.
                val pending = active && state.connection in listOf(RadarConnection.CONNECTING, RadarConnection.WAITING)
                // A diagnostics entry holding the connection state from before the click is
                // recorded ahead of the select call. The button is disabled for the selected
                // device once it is live or pending, and other devices stay clickable, so picking
                // one switches the selection.
                OutlinedButton(onClick = {
                    RadarDiagnostics.record(context, "connect_request", "User selected radar; previous_state=${state.connection}")
                    RadarStore.select(device)
                }, enabled = (!active || !state.live) && !pending, modifier = Modifier.fillMaxWidth()) {
                    // Live wins over pending: an active, live device reads "Connected"; an active
                    // device in CONNECTING reads "Connecting…"; any other device reads "Connect".
                    Text("${if (active && state.live) "Connected" else if (pending) "Connecting…" else "Connect"} ${device.name} · ${device.address.takeLast(5)}")
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Radar sounds", modifier = Modifier.weight(1f))
            Switch(checked = state.sound, onCheckedChange = RadarStore::sound,
                modifier = Modifier.semantics { contentDescription = "Radar sounds" })
        }
        Text("Arrival, fast approach, and connection loss. Uses media volume; no all-clear sound. A double tone marks closing speed of 50 km/h (31 mph) or more.",
            style = MaterialTheme.typography.bodySmall)
        RadarDebugControls(state, demo)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Record radar packets", modifier = Modifier.weight(1f))
            // Local state changes at once and the preference is saved with apply, which writes to
            // disk in the background; the listener then fires with the same value.
            Switch(checked = diagnostics, onCheckedChange = {
                diagnostics = it
                RadarStore.preferences.edit().putBoolean("diagnostics", it).apply()
            },
                modifier = Modifier.semantics { contentDescription = "Record radar packets" })
        }
        Text("For device validation. Stores up to 1 MB locally; no location or device address. Export includes raw packets and timing.",
            style = MaterialTheme.typography.bodySmall)
        // The file name is only a suggestion that the user can change in the picker.
        TextButton(onClick = { exportLauncher.launch("radar-packets.jsonl") }) { Text("Export packet log") }
        // The message stays on screen until the next export finishes and replaces it.
        exportMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
