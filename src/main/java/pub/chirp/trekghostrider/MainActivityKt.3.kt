package pub.chirp.trekghostrider

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapView
import pub.chirp.trekghostrider.model.RideUiState
import pub.chirp.trekghostrider.radar.RadarUiState
import pub.chirp.trekghostrider.ui.DisplayUnits
import pub.chirp.trekghostrider.ui.GhostMap
import pub.chirp.trekghostrider.ui.RadarStrip
import pub.chirp.trekghostrider.ui.rideStatus
import pub.chirp.trekghostrider.ui.VerticalSpeed

internal fun Context.fineLocationGranted(): Boolean =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

/**
 * True only when fine location is granted, plus POST_NOTIFICATIONS on API 33+ and
 * BLUETOOTH_CONNECT on API 31+. On older releases those two checks are skipped because the
 * permissions do not exist there as runtime grants.
 */
internal fun Context.permissionsGranted(): Boolean =
    fineLocationGranted() &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED)

@Composable
private fun GhostriderTheme(themeMode: String, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Any value other than "light" or "dark" follows the system setting.
    val dark = when (themeMode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    // Dynamic wallpaper-based colors exist only on API 31+. Older releases use the static Material
    // schemes.
    val colors = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else if (dark) {
        darkColorScheme()
    } else {
        lightColorScheme()
    }
    MaterialTheme(colorScheme = colors, content = content)
}

@SuppressLint("MissingPermission")
@Composable
private fun GhostriderScreen(
    state: RideUiState,
    radar: RadarUiState,
    settings: RadarSettings,
    hrmId: String?,
    systemDarkTheme: Boolean,
    onRequestReadNotifications: () -> Unit,
    onRequestPostNotifications: () -> Unit,
    onRequestBluetooth: () -> Unit,
    onRequestBackgroundLocation: () -> Unit,
    onSaveSettings: (RadarSettings) -> Unit,
    onSaveHrm: (String?) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    val context = LocalContext.current
    val config = LocalConfiguration.current
    // MapLibre.getInstance has to run before a MapView is constructed. Keying on context gives a
    // new view whenever the context changes.
    val mapView = remember(context) {
        MapLibre.getInstance(context)
        MapView(context)
    }
    var hasLocation by remember { mutableStateOf(context.fineLocationGranted()) }
    var hasPreciseLocation by remember { mutableStateOf(context.fineLocationGranted()) }
    var permissionsGranted by remember { mutableStateOf(context.permissionsGranted()) }
    // Saveable so a pending demo survives activity recreation while the permission dialog is
    // showing.
    var pendingDemo by rememberSaveable { mutableStateOf(false) }
    var pendingRecordStart by rememberSaveable { mutableStateOf(false) }
    // A counter rather than a flag: each increment is a new value GhostMap can react to, even when
    // the previous request has already been handled.
    var recenter by remember { mutableIntStateOf(0) }
    var menuOpen by remember { mutableStateOf(false) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var infoPage by rememberSaveable { mutableStateOf<String?>(null) }
    var ghostDetailsOpen by rememberSaveable { mutableStateOf(false) }
    var radarControlsOpen by rememberSaveable { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        hasLocation = context.fineLocationGranted()
        hasPreciseLocation = true
        permissionsGranted = context.permissionsGranted()
    }

    fun requestDangerousPermissions() {
        // The requested set mirrors the checks in permissionsGranted, so granting everything in
        // one dialog makes that function return true.
        permissionLauncher.launch(buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }.toTypedArray())
    }

    // Keyed on the pending flags and hasLocation, so a demo asked for before location access
    // starts as soon as the grant arrives. Each flag is cleared before its action runs, so a later
    // rerun of this effect does not repeat it. getMapAsync is called on every run that has
    // location, not just the first.
    LaunchedEffect(pendingDemo, pendingRecordStart, hasLocation) {
        if (hasLocation && pendingDemo) {
            pendingDemo = false
            state.onDemo()
        }
        if (hasLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mapView.getMapAsync(state.onMapReady)
            if (pendingRecordStart) {
                pendingRecordStart = false
                onStart()
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // MapView needs the host lifecycle forwarded to it. addObserver replays events up to the
    // current state, so a view created after the activity resumed still gets onCreate, onStart and
    // onResume. The observer is removed on dispose so an old view stops receiving events.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            hasLocation = context.fineLocationGranted()
            hasPreciseLocation = hasLocation
            when (event) {
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(null)
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val units = unitsFor(settings, config)
    // Imperial units show climb in feet per minute. Every other unit choice uses metres per
    // second.
    val verticalSpeed = if (units == DisplayUnits.IMPERIAL) VerticalSpeed.FEET_PER_MINUTE else VerticalSpeed.METERS_PER_SECOND
    // If location or any other permission is missing, the system dialog is launched. Separately,
    // onRequestPostNotifications runs whenever permissionsGranted is false.
    val onGrantPermissions: () -> Unit = {
        if (!hasLocation || !permissionsGranted) requestDangerousPermissions()
        if (!permissionsGranted) onRequestPostNotifications()
    }
    // Without location, the demo is deferred through pendingDemo and then started by the
    // LaunchedEffect once access is granted.
    val onDemo = {
        if (hasLocation) {
            state.onDemo()
        } else {
            pendingDemo = true
            onGrantPermissions()
        }
    }
    GhostriderTheme(settings.theme) {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("GHOSTRIDER", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(
                        rideStatus(state, hasLocation, hasPreciseLocation),
                        color = if (state.storageError != null) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Outside demo mode, a missing precise location takes priority over a location
                    // status message. The settings shortcut only appears once precise location is
                    // held.
                    if (!state.demoMode && !hasPreciseLocation) {
                        TextButton(onClick = onGrantPermissions) { Text("Grant permissions") }
                    } else if (!state.demoMode && state.locationStatus != null) {
                        TextButton(onClick = {
                            context.startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
                        }) { Text("Location settings") }
                    }
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Menu")
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("Settings") },
                            onClick = {
                                menuOpen = false
                                settingsOpen = true
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Tracks") },
                            onClick = {
                                menuOpen = false
                                infoPage = "Tracks"
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("About") },
                            onClick = {
                                menuOpen = false
                                infoPage = "About"
                            },
                        )
                        // Demo is hidden while recording so it cannot be started over a live ride.
                        if (!state.recording) {
                            DropdownMenuItem(
                                text = { Text("Demo") },
                                onClick = {
                                    menuOpen = false
                                    onDemo()
                                },
                            )
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                Box(modifier = Modifier.weight(1f)) {
                    // The smoothed position is preferred, with the raw current point used when
                    // there is no smoothed one yet.
                    GhostMap(
                        mapView,
                        state.currentTrack,
                        state.historicalTracks,
                        state.smoothedPoint ?: state.currentPoint,
                        state.ghostPoint,
                        Modifier.fillMaxSize(),
                        recenter,
                    ) { infoPage = "About" }
                    Surface(
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = 6.dp,
                    ) {
                        // Recenter the map, or ask for location access first
                        IconButton(onClick = { if (hasLocation) recenter++ else onGrantPermissions() }) {
                            Icon(Icons.Default.LocationOn, contentDescription = "Recenter")
                        }
                    }
                }
                // In demo mode the radar strip is shown even when radar is disabled.
                if (radar.enabled || state.demoMode) {
                    RadarStrip(radar, units) { settingsOpen = true }
                }
            }
            // Indexed as row * 3 + column over two rows of three, so this list must hold exactly
            // six entries. With fewer, the loop below throws IndexOutOfBoundsException.
            val metrics = listOf(
                Metric.SPEED,
                Metric.CADENCE,
                Metric.BATTERY,
                Metric.ASSIST,
                Metric.ASSIST_SETTING,
                Metric.DISTANCE,
            )
            // Two rows of three metric cells
            for (row in 0 until 2) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp).heightIn(min = 76.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (column in 0 until 3) {
                        MetricCell(
                            state,
                            metrics[row * 3 + column],
                            verticalSpeed,
                            units,
                            radar,
                            { radarControlsOpen = true },
                            Modifier.weight(1f),
                        )
                    }
                }
            }
            // Tapping the card does nothing unless a ride is recording.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp)
                    .clickable(enabled = state.recording, onClickLabel = "Ghost details") { ghostDetailsOpen = true },
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(if (state.recording) "Recording" else "Not recording", modifier = Modifier.weight(1f))
                    if (state.recording) {
                        IconButton(onClick = { ghostDetailsOpen = true }) {
                            Icon(Icons.Default.Info, contentDescription = "Ghost details")
                        }
                        Button(onClick = onStop) { Text("Stop") }
                    } else if (!permissionsGranted) {
                        Button(onClick = onGrantPermissions) { Text("Grant permissions") }
                    } else {
                        Button(onClick = onStart) { Text("Start") }
                    }
                }
            }
        }
    }
}
