package pub.chirp.trekghostrider

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.maplibre.android.maps.MapView
import pub.chirp.trekghostrider.model.RideUiState
import pub.chirp.trekghostrider.radar.RadarStore
import pub.chirp.trekghostrider.ride.RideService
import pub.chirp.trekghostrider.ui.AppInfoScreen
import pub.chirp.trekghostrider.ui.DisplayUnits
import pub.chirp.trekghostrider.ui.RadarControls
import pub.chirp.trekghostrider.ui.SettingsScreen
import pub.chirp.trekghostrider.ui.rememberVerticalSpeed

@Composable
fun GhostriderScreen(
    mapView: MapView,
    state: RideUiState,
    permissionsGranted: Boolean,
    hasLocation: Boolean,
    hasPreciseLocation: Boolean,
    onGrantPermissions: () -> Unit,
    onStart: () -> Unit,
    onDemo: () -> Unit,
    onStop: () -> Unit,
    onConfigRevision: (String) -> Unit,
    onUpdateDownload: () -> Unit,
) {
    val context = LocalContext.current
    val radar by RadarStore.state.collectAsStateWithLifecycle()
    val settings = remember(context) {
        context.getSharedPreferences("display-settings", android.content.Context.MODE_PRIVATE)
    }
    // Read only on first composition, and a missing key means imperial. Later changes are kept in
    // memory and written back from onUnitsChange.
    var units by remember { mutableStateOf(
        if (settings.getBoolean("metric-units", false)) DisplayUnits.METRIC else DisplayUnits.IMPERIAL,
    ) }
    // The rememberSaveable flags survive configuration changes. The plain remember ones, such as
    // the open dialogs, reset to closed.
    var ghostDetailsOpen by rememberSaveable { mutableStateOf(false) }
    // Runs on every change of recording and closes the ghost details once a ride stops.
    LaunchedEffect(state.recording) { if (!state.recording) ghostDetailsOpen = false }
    var radarControlsOpen by remember { mutableStateOf(false) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var infoPage by rememberSaveable { mutableStateOf<String?>(null) }
    val verticalSpeed = rememberVerticalSpeed(!state.demoMode)
    var revisionDialog by remember { mutableStateOf(false) }
    // Keyed on the saved revision, so the draft resets whenever the revision changes from outside
    // the dialog.
    var revisionDraft by remember(state.configRevision) { mutableStateOf(state.configRevision) }
    var menuOpen by remember { mutableStateOf(false) }
    var updateMessage by remember { mutableStateOf<String?>(null) }
    var updateAvailable by remember { mutableStateOf(false) }
    var checkingUpdate by remember { mutableStateOf(false) }
    var recenter by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // The lambda is remembered once per scope, but it reads and writes the delegated state
    // properties, so each call sees current values instead of the ones from the first composition.
    val checkUpdates = remember(scope) {
        fun() {
            // Taps while a check is still running are ignored, so only one request is in flight at
            // a time.
            if (checkingUpdate) return
            checkingUpdate = true
            updateMessage = null
            updateAvailable = false
            // checkingUpdate is cleared in also, after either the success or the failure branch
            // has set the message, so the busy flag never stays stuck.
            scope.launch { runCatching { AppUpdateChecker.check("0.5.9") }.onSuccess {
                updateAvailable = it.available
                updateMessage = if (it.available) "Version ${it.version ?: "available"} is available." else "You are using the latest release."
            }.onFailure {
                updateAvailable = false
                updateMessage = "Update check failed. Check the network connection and try again."
            }.also { checkingUpdate = false } }
        }
    }
    Surface(
        // Hide the main screen from accessibility services while a full-screen page covers it.
        modifier = Modifier.fillMaxSize().then(
            if (settingsOpen || infoPage != null) Modifier.clearAndSetSemantics {} else Modifier,
        ),
        color = MaterialTheme.colorScheme.background,
    ) {
    }
    if (radarControlsOpen) {
        val radarState = radar
        val demoMode = state.demoMode
        RadarControls(
            state = radarState,
            demoMode = demoMode,
            onOpenConnection = { radarControlsOpen = false; settingsOpen = true },
            onClose = { radarControlsOpen = false },
        )
    }
    // Settings stays marked open while an info page covers it, so closing About or Help returns to
    // Settings instead of the main screen.
    if (settingsOpen && infoPage == null) {
        val currentUnits = units
        val radarState = radar
        val demoMode = state.demoMode
        // Starting the radar asks for permissions first and starts the foreground service only
        // when they are already granted. Opening the revision dialog resets the draft to the saved
        // revision, dropping any earlier unsaved edit.
        SettingsScreen(
            units = currentUnits,
            onUnitsChange = { newUnits ->
                units = newUnits
                settings.edit().putBoolean("metric-units", newUnits == DisplayUnits.METRIC).apply()
            },
            radarState = radarState,
            demoMode = demoMode,
            onStartRadar = {
                if (!permissionsGranted) onGrantPermissions()
                else ContextCompat.startForegroundService(
                    context,
                    Intent(context, RideService::class.java).setAction("pub.chirp.trekghostrider.RADAR_SCAN"),
                )
            },
            riding = state.recording,
            updateChecking = checkingUpdate,
            appVersion = "0.5.9",
            onConfigRevision = {
                settingsOpen = false
                revisionDraft = state.configRevision
                revisionDialog = true
            },
            onCheckUpdates = {
                settingsOpen = false
                checkUpdates()
            },
            onAbout = { infoPage = "About" },
            onHelp = { infoPage = "Help" },
            onClose = { settingsOpen = false },
        )
    }
    infoPage?.let { page -> AppInfoScreen(page, "0.5.9") { infoPage = null } }
    // Both buttons and dismissal clear the message. The download callback runs only when an update
    // was reported.
    updateMessage?.let { message -> AlertDialog(
        onDismissRequest = { updateMessage = null },
        confirmButton = {
            TextButton(onClick = {
                if (updateAvailable) onUpdateDownload()
                updateMessage = null
            }) {
                Text(if (updateAvailable) "Download update" else "OK")
            }
        },
        dismissButton = {
            if (updateAvailable) {
                TextButton(onClick = { updateMessage = null }) { Text("Later") }
            }
        },
        title = { Text("App update") },
        text = { Text(message) },
    ) }
    if (revisionDialog) AlertDialog(
        onDismissRequest = { revisionDialog = false },
        confirmButton = { TextButton(onClick = {
            onConfigRevision(revisionDraft)
            revisionDialog = false
        }) { Text("Save") } },
        dismissButton = {
            TextButton(onClick = { revisionDialog = false }) { Text("Cancel") }
        },
        title = { Text("Configuration revision") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "Use a new name after changing assist or pedal-response settings in the " +
                        "Hyena app. Comparisons with this label remain provisional.",
                )
                // Input is cut to 40 characters, so pasting a 50-character name keeps only the
                // first 40.
                OutlinedTextField(
                    value = revisionDraft,
                    onValueChange = { revisionDraft = it.take(40) },
                    label = { Text("Revision name") },
                    singleLine = true,
                )
            }
        },
    )
}
