/*
 * Runs the main ride screen. MainActivity owns a MapView and acts as a LocationListener, asks for
 * location, Bluetooth and notification permissions, and sends start, demo, stop and radar-scan
 * actions to RideService as intents. Its Compose content collects RideRepository.state and
 * RadarStore.state and draws GhostriderScreen: a header with the status and a menu, the map with a
 * recenter button and an optional radar strip, six metric cells the rider can reassign, and a
 * streak panel with the ride buttons. Screen flags are MutableState holders passed to small
 * top-level handlers, and unit and metric choices persist in SharedPreferences. The activity feeds
 * its own location fixes to RideRepository only while no session or demo is active, and the update
 * check runs in a coroutine and reports through a dialog.
 */
package pub.chirp.trekghostrider

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapView
import pub.chirp.trekghostrider.model.BikeConnectionState
import pub.chirp.trekghostrider.model.RideUiState
import pub.chirp.trekghostrider.protocol.freshSpeedKmh
import pub.chirp.trekghostrider.radar.RadarStore
import pub.chirp.trekghostrider.radar.RadarUiState
import pub.chirp.trekghostrider.ride.RideRepository
import pub.chirp.trekghostrider.ride.RideService
import pub.chirp.trekghostrider.ui.AppInfoScreen
import pub.chirp.trekghostrider.ui.DisplayUnits
import pub.chirp.trekghostrider.ui.GhostControls
import pub.chirp.trekghostrider.ui.GhostMap
import pub.chirp.trekghostrider.ui.GhostriderTheme
import pub.chirp.trekghostrider.ui.RadarControls
import pub.chirp.trekghostrider.ui.RadarStrip
import pub.chirp.trekghostrider.ui.SettingsScreen
import pub.chirp.trekghostrider.ui.VerticalSpeed
import pub.chirp.trekghostrider.ui.rememberVerticalSpeed
import pub.chirp.trekghostrider.ui.rideStatus

/**
 * Bridges the system and the Compose screen: it forwards every lifecycle call to the MapView and
 * listens for platform location fixes while idle.
 */
class MainActivity : ComponentActivity(), LocationListener {
    /**
     * Compose state that exists only to be read by the permission checks, so bumping it makes the
     * composition re-run those checks after a permission dialog or a return from system settings.
     */
    private var permissionRevision by mutableStateOf(0)
    /**
     * The callback ignores the individual grant results and re-checks instead; map location is
     * restarted and the ride service starts only if the essential subset is now granted.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        permissionRevision++
        startMapLocation()
        if (hasEssentialRidePermissions()) startRideService("pub.chirp.trekghostrider.START")
    }
    /**
     * Created in onCreate before setContent, because the composition passes this same instance to
     * GhostMap.
     */
    private lateinit var mapView: MapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this window is shown, so the dashboard stays
        // readable during a ride.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Restores the map's own saved state from the bundle; onSaveInstanceState below writes it.
        mapView = MapView(this).apply { onCreate(savedInstanceState) }
        setContent {
            GhostriderTheme {
                val state by RideRepository.state.collectAsStateWithLifecycle()
                // These checks run on every recomposition and read permissionRevision, so a grant
                // made while the screen is open is reflected after the next bump.
                val hasPermissions = hasEssentialRidePermissions()
                val hasLocationPermission = hasLocationPermission()
                val hasFineLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                GhostriderScreen(
                    mapView,
                    state,
                    hasPermissions,
                    hasLocationPermission,
                    hasFineLocationPermission,
                    { permissions.launch(requiredPermissions()) },
                    { startRideService("pub.chirp.trekghostrider.START") },
                    { startRideService("pub.chirp.trekghostrider.DEMO") },
                    { startService(Intent(this, RideService::class.java).setAction("pub.chirp.trekghostrider.STOP")) },
                    RideRepository::setConfigRevision,
                    { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/TrekGhostRider.apk?v=latest"))) }
                )
            }
        }
        // Re-runs startMapLocation only when sessionActive or demoMode flips; distinctUntilChanged
        // drops state emissions where both are unchanged, and collection stops below RESUMED,
        // matching the removeUpdates call in onPause.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                RideRepository.state
                    .map { it.sessionActive to it.demoMode }
                    .distinctUntilChanged()
                    .collect { startMapLocation() }
            }
        }
        // With permissions already held, the service is started only when the repository asks for
        // an auto-start.
        if (hasEssentialRidePermissions()) {
            if (RideRepository.shouldAutoStart()) startRideService("pub.chirp.trekghostrider.START")
        } else if (savedInstanceState == null) {
            permissions.launch(requiredPermissions())
        }
    }

    /**
     * Uses startForegroundService on newer platforms, so RideService has to go into the foreground
     * after receiving any of these actions.
     */
    private fun startRideService(action: String) {
        ContextCompat.startForegroundService(this, Intent(this, RideService::class.java).setAction(action))
    }

    /**
     * Coarse and fine location are always asked for; Bluetooth scan and connect are added from
     * Android 12 and notifications from Android 13. For example, on Android 11 the array is just
     * the two location permissions.
     */
    private fun requiredPermissions(): Array<String> {
        val required = mutableListOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            required += Manifest.permission.BLUETOOTH_SCAN
            required += Manifest.permission.BLUETOOTH_CONNECT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) required += POST_NOTIFICATIONS_PERMISSION
        return required.toTypedArray()
    }

    /**
     * The let block discards permissionRevision; reading it only registers the state dependency
     * for Compose.
     */
    private fun hasLocationPermission() = permissionRevision.let { checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED }

    /**
     * Essential means coarse location plus, from Android 12, both Bluetooth permissions; fine
     * location and notifications are filtered out and may be denied. On Android 11 this reduces to
     * the coarse check alone.
     */
    private fun hasEssentialRidePermissions(): Boolean {
        if (!hasLocationPermission()) return false
        return requiredPermissions()
            .filterNot { it == POST_NOTIFICATIONS_PERMISSION || it == Manifest.permission.ACCESS_FINE_LOCATION }
            .all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    override fun onStart() { super.onStart(); mapView.onStart() }

    /**
     * Called from the permission callback, from onResume and from the session/demo collector, so
     * it must be safe to call repeatedly: it first unregisters this listener and then registers it
     * again only when the activity should track location itself.
     */
    private fun startMapLocation() {
        val manager = getSystemService(LocationManager::class.java)
        manager.removeUpdates(this)
        // No map location updates while a ride or demo session is active.
        if (RideRepository.state.value.sessionActive || RideRepository.state.value.demoMode) return
        // Without coarse location no provider is queried and no status is set.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        if (!RideRepository.state.value.demoMode) {
            // A null status clears any earlier warning; location being off is reported before a
            // missing precise grant.
            RideRepository.setLocationStatus(when {
                !manager.isLocationEnabled -> "Location is off · Turn it on to record"
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED -> "Precise location is required to record"
                else -> null
            })
        }
        // Only the GPS and network providers are used; each provider runs in its own runCatching,
        // so an exception from one does not keep the other from registering.
        manager.allProviders.filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }.forEach { provider ->
            runCatching {
                // Use the last known fix right away, but only if it is at most 300 seconds old.
                manager.getLastKnownLocation(provider)?.takeIf {
                    // The difference is in nanoseconds, so the range bound equals 300 seconds; a
                    // negative difference is also outside the range and the fix is dropped.
                    SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos in 0..300_000_000_000
                }?.let(::onLocationChanged)
                // Asks for a fix every 1000 ms with no minimum distance, so updates keep arriving
                // even while standing still.
                manager.requestLocationUpdates(provider, 1000, 0f, this)
            }
        }
    }
    /**
     * Fixes are not passed on during a demo, so replayed positions are not mixed with real ones.
     */
    override fun onLocationChanged(location: Location) {
        if (!RideRepository.state.value.demoMode) {
            RideRepository.onLocation(location, true)
        }
    }
    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // Permissions may have been changed in system settings while the activity was hidden, so
        // the composition is made to re-check them on return.
        permissionRevision++
        startMapLocation()
        // Sends START again when a real session is active and the permissions still hold, so the
        // service gets the start action once more after the user returns.
        if (RideRepository.state.value.sessionActive && !RideRepository.state.value.demoMode && hasEssentialRidePermissions()) {
            startRideService("pub.chirp.trekghostrider.START")
        }
    }
    /**
     * Map location updates stop whenever the activity is not in the foreground; the RESUMED
     * collector is cancelled at the same point.
     */
    override fun onPause() { getSystemService(LocationManager::class.java).removeUpdates(this); mapView.onPause(); super.onPause() }
    override fun onStop() { mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }
    /**
     * The map writes its state into the bundle before the superclass saves it.
     */
    override fun onSaveInstanceState(outState: Bundle) { mapView.onSaveInstanceState(outState); super.onSaveInstanceState(outState) }
    override fun onDestroy() { mapView.onDestroy(); super.onDestroy() }

    companion object {
        private const val POST_NOTIFICATIONS_PERMISSION = "android.permission.POST_NOTIFICATIONS"
    }
}

/**
 * Fetches a JSON description of the latest build on the IO dispatcher and turns it into three
 * screen states. The caller must set checkingUpdate to true first; this function always sets it
 * back to false at the end, after both other states are written.
 */
private suspend fun checkForUpdates(
    updateAvailable: MutableState<Boolean>,
    updateMessage: MutableState<String?>,
    checkingUpdate: MutableState<Boolean>,
) {
    val latest = withContext(Dispatchers.IO) {
        // Any exception, whether a network error, timeout or malformed JSON, becomes a failed
        // Result instead of leaving the coroutine.
        runCatching {
            val connection = URL("https://www.maker.example/TrekGhostRider.json")
                .openConnection()
                .apply {
                    // Connecting and reading are each limited to 10 seconds, so a stalled network
                    // ends in the failure message rather than an endless busy state.
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    useCaches = false
                }
            connection.getInputStream().bufferedReader().use {
                JSONObject(it.readText())
            }
        }
    }
    // A missing or non-numeric versionCode counts as 0 and a failed fetch as null, and neither
    // counts as newer. For example, a remote versionCode of 42 against a local 41 sets true, and
    // 41 against 41 sets false.
    updateAvailable.value = latest.getOrNull()?.optInt("versionCode", 0)
        ?.let { it > BuildConfig.VERSION_CODE } == true
    // The message is built after updateAvailable is set, because the success branch reads that
    // flag to choose between the download text and the up-to-date text.
    updateMessage.value = latest.fold(
        onSuccess = {
            if (updateAvailable.value) {
                "Version ${it.optString("versionName")} is available. End your ride, " +
                    "download the APK, then open it to install the update. Your saved " +
                    "rides will stay on this phone."
            } else {
                "You’re up to date: Ghostrider ${BuildConfig.VERSION_NAME}."
            }
        },
        onFailure = {
            "Couldn’t check for updates. Check your internet connection and try again."
        },
    )
    checkingUpdate.value = false
}

/**
 * Constant names are stored in the "dashboard" preferences as both keys and values, so renaming a
 * constant makes saved choices fall back to the cell's default slot.
 */
private enum class Metric(val label: String) {
    SPEED("Speed"),
    CADENCE("Cadence"),
    BATTERY("Bike battery"),
    ASSIST("Assist level"),
    ASSIST_SETTING("Assist setting"),
    DISTANCE("Ride distance"),
    DURATION("Ride time"),
    RANGE("Est. range"),
    POWER("Rider power"),
    VERTICAL_SPEED("Vertical speed"),
    RADAR("Radar controls"),
}

/**
 * Wraps the repository's ghost reset as a plain function object for GhostControls' reset callback.
 */
private class ResetGhostAction(
    private val repository: RideRepository,
) : () -> Unit {
    override fun invoke() {
        repository.resetGhost()
    }
}

// Dropdown menu items of the ghostrider screen; each one closes the menu before acting.
@Composable
private fun ColumnScope.GhostriderMenuItems(
    settingsOpen: MutableState<Boolean>,
    infoPage: MutableState<String?>,
    permissionsGranted: Boolean,
    state: RideUiState,
    onDemo: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // Each item closes the menu first, so the full-screen page or demo that follows is not drawn
    // with the menu still expanded.
    DropdownMenuItem(text = { Text("Settings") }, onClick = { menuOpen.value = false; settingsOpen.value = true })
    DropdownMenuItem(text = { Text("About") }, onClick = { menuOpen.value = false; infoPage.value = "About" })
    DropdownMenuItem(text = { Text("Help") }, onClick = { menuOpen.value = false; infoPage.value = "Help" })
    // Only enabled with permissions granted and while not recording.
    DropdownMenuItem(
        text = { Text("Demo (replay test ride)") },
        onClick = { menuOpen.value = false; onDemo() },
        enabled = permissionsGranted && !state.recording,
    )
}

/**
 * Always requests a re-centre, even when the permission prompt is also launched.
 */
private fun onRecenterClicked(
    hasLocation: Boolean,
    onGrantPermissions: () -> Unit,
    recenter: MutableState<Int>,
) {
    // Bumping the counter requests a re-centre of the map.
    recenter.value = recenter.value + 1
    // Without a location yet, ask for the permissions again.
    if (!hasLocation) onGrantPermissions()
}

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
    // Both delegates write through to holders owned by MetricCell, so the choice and the menu flag
    // outlive this composable's recompositions.
    var menuOpen by menuOpenState
    var metricName by metricNameState
    // The gradient is drawn after the click handling, so the whole padded area, including its
    // background, reacts to taps and long presses.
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
                // A live radar shows its battery level when known and otherwise the word for live;
                // a disabled radar reads as off before the no-data case.
                Metric.RADAR -> when {
                    radar.live -> radar.batteryPercent?.let { "$it%" } ?: "Live"
                    !radar.enabled -> "Off"
                    else -> "No data"
                }
                // This value comes from the barometer-based reading passed in, not from
                // RideUiState, which is why metricValue has no real case for it.
                Metric.VERTICAL_SPEED -> verticalSpeed.metersPerSecond?.let { units.verticalSpeed(it) } ?: "\u2014"
                else -> metricValue(metric, state, units)
            }
            // The value is split at its first space into the number and the unit text.
            val number = value.substringBefore(' ')
            // The empty default is returned when there is no space, which hides the unit Text
            // below.
            val unit = value.substringAfter(' ', "")
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The weight without fill lets a long number shrink and ellipsize before it pushes
                // the unit out; the tabular-figure feature keeps digits the same width so the
                // value does not jitter as it changes.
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
        // Anchored inside the cell's Box, so the menu opens over the cell that was pressed.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            // Vertical speed is offered only on devices with a barometer, matching the fallback in
            // MetricCell that rejects it otherwise.
            Metric.entries
                .filter { it != Metric.VERTICAL_SPEED || verticalSpeed.hasBarometer }
                .forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = { onMetricChosen(option, preferences, initial, metricNameState, menuOpenState) },
                    )
                }
        }
    }
}

// Applies a metric picked from a cell's menu: shows it, remembers it for that cell and closes the menu.
private fun onMetricChosen(
    choice: Metric,
    preferences: SharedPreferences,
    initial: Metric,
    metricName: MutableState<String>,
    menuOpen: MutableState<Boolean>,
) {
    // Showing the choice comes first; the preference write is keyed by the cell's default slot, so
    // for example choosing Rider power in the Cadence cell stores "CADENCE" mapped to "POWER".
    metricName.value = choice.name
    // apply() writes the preference asynchronously, so the menu closes without waiting for
    // storage.
    preferences.edit().putString(initial.name, choice.name).apply()
    menuOpen.value = false
}

/** Formats one metric for its cell. Most missing values show "—". */
private fun metricValue(metric: Metric, state: RideUiState, units: DisplayUnits): String = when (metric) {
    // The bike's reported speed while connected; otherwise the current track point's fresh speed while recording.
    Metric.SPEED -> {
        // Bike speed is used only while the bike is connected; without it the current track point
        // supplies a speed only during recording, and freshSpeedKmh may still return null, which
        // shows the dash.
        val kmh = state.telemetry.bikeSpeedKmh?.takeIf { state.connectionState == BikeConnectionState.CONNECTED }
            ?: state.currentPoint?.takeIf { state.recording }
                ?.freshSpeedKmh(SystemClock.elapsedRealtimeNanos())
        if (kmh != null) units.speed(kmh) else "—"
    }
    Metric.DISTANCE -> units.distance(state.distanceMeters)
    Metric.DURATION -> formatDuration(state.rideElapsedMillis)
    Metric.CADENCE -> state.telemetry.cadenceRpm?.let { "${it.toInt()} rpm" } ?: "—"
    // Zero, negative and missing power all read as Unverified rather than a number.
    Metric.POWER -> state.telemetry.riderPowerWatts?.takeIf { it > 0 }?.let { "${it.toInt()} W" } ?: "Unverified"
    // Vertical speed and radar are formatted in MetricCellContent, so these branches only keep the
    // when exhaustive.
    Metric.VERTICAL_SPEED -> "—"
    Metric.BATTERY -> state.telemetry.batteryPercent?.let { "$it%" } ?: "—"
    Metric.RANGE -> state.telemetry.estimatedRangeKm?.let { units.range(it.toDouble()) } ?: "—"
    Metric.ASSIST -> state.telemetry.assistLevel?.toString() ?: "—"
    Metric.ASSIST_SETTING -> state.telemetry.assistSettingPercent?.let { "~$it%" } ?: "—"
    Metric.RADAR -> "—"
}

/**
 * Minutes are not folded into hours: 3,725,000 ms is 3725 s and formats as "62:05". Locale.US
 * keeps the digits ASCII whatever the device language.
 */
private fun formatDuration(milliseconds: Long): String {
    val seconds = milliseconds / 1000
    return "%02d:%02d".format(Locale.US, seconds / 60, seconds % 60)
}

/**
 * Stateless with respect to the ride: every ride action goes out through the callbacks, and only
 * dialog, menu and page flags plus the unit choice are held here.
 */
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
    // Unit choice lives in the "display-settings" file, separate from the per-cell metric choices
    // in "dashboard".
    val settings = remember(context) {
        context.getSharedPreferences("display-settings", Context.MODE_PRIVATE)
    }
    // Imperial is the default when the preference has never been written.
    var units by remember { mutableStateOf(
        if (settings.getBoolean("metric-units", false)) DisplayUnits.METRIC else DisplayUnits.IMPERIAL,
    ) }
    // Page and details flags use rememberSaveable so they survive rotation; the menu, radar
    // controls and dialogs use remember and close on recreation.
    val ghostDetailsOpenState = rememberSaveable { mutableStateOf(false) }
    var ghostDetailsOpen by ghostDetailsOpenState
    // Ghost details close once recording stops, since the panel that opens them is clickable only
    // while recording.
    LaunchedEffect(state.recording) { if (!state.recording) ghostDetailsOpen = false }
    var radarControlsOpen by remember { mutableStateOf(false) }
    val settingsOpenState = rememberSaveable { mutableStateOf(false) }
    var settingsOpen by settingsOpenState
    val infoPageState = rememberSaveable { mutableStateOf<String?>(null) }
    var infoPage by infoPageState
    // The reading is enabled only outside demo mode.
    val verticalSpeed = rememberVerticalSpeed(!state.demoMode)
    var revisionDialog by remember { mutableStateOf(false) }
    // Keyed on the stored revision, so the draft is reset whenever the repository's revision
    // changes.
    var revisionDraft by remember(state.configRevision) { mutableStateOf(state.configRevision) }
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    val updateMessageState = remember { mutableStateOf<String?>(null) }
    var updateMessage by updateMessageState
    val updateAvailableState = remember { mutableStateOf(false) }
    var updateAvailable by updateAvailableState
    val checkingUpdateState = remember { mutableStateOf(false) }
    var checkingUpdate by checkingUpdateState
    val recenterState = remember { mutableStateOf(0) }
    val recenter by recenterState
    val scope = rememberCoroutineScope()
    // Remembered per scope so the same guarded function is reused across recompositions.
    val checkUpdates = remember(scope) {
        fun() {
            // A second press while a check is running is ignored, because checkingUpdate is
            // already true.
            if (checkingUpdate) return
            // Clearing the message and the flag first hides any earlier result dialog until the
            // new check reports.
            updateMessage = null
            updateAvailable = false
            // checkForUpdates clears checkingUpdate after either the success or the failure branch
            // has set the message, so the busy flag never stays stuck.
            onCheckUpdatesClicked(scope, checkingUpdateState, updateAvailableState, updateMessageState)
        }
    }
    Surface(
        // Hide the main screen from accessibility services while a full-screen page covers it.
        modifier = Modifier.fillMaxSize().then(
            if (settingsOpen || infoPage != null) Modifier.clearAndSetSemantics {} else Modifier,
        ),
        color = MaterialTheme.colorScheme.background,
    ) {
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
                    // Outside demo mode, a missing precise grant takes priority; the settings
                    // shortcut appears only when precise location is held and a location status is
                    // set.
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
                        GhostriderMenuItems(settingsOpenState, infoPageState, permissionsGranted, state, onDemo, menuOpenState)
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                Box(modifier = Modifier.weight(1f)) {
                    // The smoothed position is preferred for the rider marker, with the raw
                    // current point as fallback; tapping the map's info element opens the About
                    // page.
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
                        IconButton(onClick = { onRecenterClicked(hasLocation, onGrantPermissions, recenterState) }) {
                            Icon(Icons.Default.LocationOn, contentDescription = "Recenter")
                        }
                    }
                }
                // The radar strip is always shown in demo mode, even with the radar disabled.
                if (radar.enabled || state.demoMode) {
                    RadarStrip(radar, units) { settingsOpen = true }
                }
            }
            // Six default slots, filled row by row: row 1, column 2 gives index 1 * 3 + 2 = 5, the
            // distance cell. The list size must stay at rows times columns.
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
            // The panel opens ghost details only during recording; otherwise the click is
            // disabled.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp)
                    .clickable(enabled = state.recording, onClickLabel = "Ghost details") { ghostDetailsOpen = true },
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                StreakAndControlsPanel(state, ghostDetailsOpenState, permissionsGranted, onGrantPermissions, onStart, onStop)
            }
        }
    }
    // Opening settings from the radar controls closes them first, so the two are never shown
    // together.
    if (radarControlsOpen) {
        RadarControls(
            state = radar,
            demo = state.demoMode,
            onSettings = { radarControlsOpen = false; settingsOpen = true },
            onDismiss = { radarControlsOpen = false },
        )
    }
    // An open info page hides settings without closing them, so dismissing About or Help returns
    // to the settings page.
    if (settingsOpen && infoPage == null) {
        SettingsScreen(
            units = units,
            onUnitsChange = { newUnits -> unitsChanged(settings, { units = it }, newUnits) },
            radar = radar,
            demo = state.demoMode,
            onRadarScan = {
                if (!permissionsGranted) onGrantPermissions()
                else ContextCompat.startForegroundService(
                    context,
                    Intent(context, RideService::class.java).setAction("pub.chirp.trekghostrider.RADAR_SCAN"),
                )
            },
            recording = state.recording,
            checkingUpdate = checkingUpdate,
            version = BuildConfig.VERSION_NAME,
            onAssistConfiguration = {
                openRevisionDialog(state, { settingsOpen = it }, { revisionDraft = it }, { revisionDialog = it })
            },
            onCheckUpdates = {
                settingsOpen = false
                checkUpdates()
            },
            onAbout = { infoPage = "About" },
            onHelp = { infoPage = "Help" },
            onDismiss = { settingsOpen = false },
        )
    }
    infoPage?.let { page -> AppInfoScreen(page, BuildConfig.VERSION_NAME) { infoPage = null } }
    // The confirm button downloads only when an update was found; in both cases it closes the
    // dialog through updateDownload.
    updateMessage?.let { message -> AlertDialog(
        onDismissRequest = { updateMessage = null },
        confirmButton = {
            TextButton(onClick = { updateDownload(updateAvailable, onUpdateDownload) { updateMessage = it } }) {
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
    // Save passes the draft to onConfigRevision unchanged, including an empty name; there is no
    // validation here beyond the length cap.
    if (revisionDialog) AlertDialog(
        onDismissRequest = { revisionDialog = false },
        confirmButton = { TextButton(onClick = {
            saveRevision(onConfigRevision, revisionDraft) { revisionDialog = it }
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

// State readers and writers used by GhostriderScreen, plus the update-check click handler.
private fun readRadar(radar: State<RadarUiState>): RadarUiState = radar.value

private fun readUnits(units: MutableState<DisplayUnits>): DisplayUnits = units.value
private fun writeUnits(units: MutableState<DisplayUnits>, value: DisplayUnits) { units.value = value }

private fun readGhostDetailsOpen(ghostDetailsOpen: MutableState<Boolean>): Boolean = ghostDetailsOpen.value
private fun writeGhostDetailsOpen(ghostDetailsOpen: MutableState<Boolean>, value: Boolean) { ghostDetailsOpen.value = value }

private fun readRadarControlsOpen(radarControlsOpen: MutableState<Boolean>): Boolean = radarControlsOpen.value
private fun writeRadarControlsOpen(radarControlsOpen: MutableState<Boolean>, value: Boolean) { radarControlsOpen.value = value }

private fun readSettingsOpen(settingsOpen: MutableState<Boolean>): Boolean = settingsOpen.value
private fun writeSettingsOpen(settingsOpen: MutableState<Boolean>, value: Boolean) { settingsOpen.value = value }

private fun readInfoPage(infoPage: MutableState<String?>): String? = infoPage.value
private fun writeInfoPage(infoPage: MutableState<String?>, value: String?) { infoPage.value = value }

private fun readRevisionDialog(revisionDialog: MutableState<Boolean>): Boolean = revisionDialog.value
private fun writeRevisionDialog(revisionDialog: MutableState<Boolean>, value: Boolean) { revisionDialog.value = value }

private fun readRevisionDraft(revisionDraft: MutableState<String>): String = revisionDraft.value
private fun writeRevisionDraft(revisionDraft: MutableState<String>, value: String) { revisionDraft.value = value }

private fun readMenuOpen(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value
private fun writeMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) { menuOpen.value = value }

private fun readUpdateMessage(updateMessage: MutableState<String?>): String? = updateMessage.value
internal fun writeUpdateMessage(updateMessage: MutableState<String?>, value: String?) { updateMessage.value = value }

internal fun readUpdateAvailable(updateAvailable: MutableState<Boolean>): Boolean = updateAvailable.value
internal fun writeUpdateAvailable(updateAvailable: MutableState<Boolean>, value: Boolean) { updateAvailable.value = value }

private fun readCheckingUpdate(checkingUpdate: MutableState<Boolean>): Boolean = checkingUpdate.value
/**
 * Written before the launch in onCheckUpdatesClicked and cleared at the end of checkForUpdates.
 */
internal fun writeCheckingUpdate(checkingUpdate: MutableState<Boolean>, value: Boolean) { checkingUpdate.value = value }

private fun readRecenter(recenter: MutableState<Int>): Int = recenter.value
private fun writeRecenter(recenter: MutableState<Int>, value: Int) { recenter.value = value }

// Marks the check as running, then starts the update check in the screen's coroutine scope.
private fun onCheckUpdatesClicked(
    scope: CoroutineScope,
    checkingUpdate: MutableState<Boolean>,
    updateAvailable: MutableState<Boolean>,
    updateMessage: MutableState<String?>,
) {
  // The busy flag is set synchronously, before the coroutine starts, so the guard in
  // GhostriderScreen sees it even if the button is pressed again before the job runs.
  writeCheckingUpdate(checkingUpdate, true)
  // The job runs in the composition's scope, so leaving the screen cancels a check that is still
  // in progress.
  scope.launch(block = checkUpdatesJob(updateAvailable, updateMessage, checkingUpdate))
}

// The update check itself, as a block for the screen's coroutine scope.
private fun checkUpdatesJob(
    updateAvailable: MutableState<Boolean>,
    updateMessage: MutableState<String?>,
    checkingUpdate: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = { checkForUpdates(updateAvailable, updateMessage, checkingUpdate) }

/**
 * Uses ContextCompat so it works from any Context, not only an activity.
 */
internal fun Context.fineLocationGranted(): Boolean =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Needs fine location, plus notifications from Android 13 and Bluetooth connect from Android 12.
 * This is a different set from MainActivity's essential check, which takes coarse location and
 * both Bluetooth permissions and does not require fine location or notifications.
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
    // "light" and "dark" force the mode; any other string follows the system setting.
    val dark = when (themeMode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    // From Android 12 the colour scheme comes from the system's dynamic colours; older versions
    // use the stock Material 3 light or dark scheme.
    val colors = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else if (dark) {
        darkColorScheme()
    } else {
        lightColorScheme()
    }
    MaterialTheme(colorScheme = colors, content = content)
}

// Streak readout with the permission / start / stop action, followed by the ghost controls.
@Composable
private fun StreakAndControlsPanel(
    state: RideUiState,
    ghostDetailsOpenState: MutableState<Boolean>,
    permissionsGranted: Boolean,
    onGrantPermissions: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    var ghostDetailsOpen by ghostDetailsOpenState

    Column(
        modifier = Modifier.padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "CURRENT STREAK",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = formatDuration(state.streakElapsedMillis),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Without permissions only the grant button is shown, whatever the ride state.
            if (!permissionsGranted) {
                Button(onClick = onGrantPermissions) {
                    Text("Grant ride permissions")
                }
            } else if (state.recording || state.statusMessage == "Waiting for movement") {
                TextButton(onClick = onStop) {
                    Text("Stop")
                }
            } else {
                Button(onClick = onStart) {
                    Text("Start ride")
                }
            }
        }
        // "Start over" goes straight to RideRepository rather than through a parameter of this
        // panel.
        GhostControls(
            state = state,
            onReset = ResetGhostAction(RideRepository),
            detailsOpen = ghostDetailsOpen,
            onDismiss = { ghostDetailsOpen = false },
        )
    }
}

/**
 * The state is updated before the preference, so the screen switches immediately and the write is
 * queued with apply().
 */
private fun unitsChanged(
    preferences: SharedPreferences,
    setUnits: (DisplayUnits) -> Unit,
    nextUnits: DisplayUnits,
) {
    setUnits(nextUnits)
    preferences.edit()
        .putBoolean("metric-units", nextUnits == DisplayUnits.METRIC)
        .apply()
}

/**
 * The draft is reset to the saved revision each time, so a cancelled edit does not carry over.
 */
private fun openRevisionDialog(
    state: RideUiState,
    setSettingsOpen: (Boolean) -> Unit,
    setRevisionDraft: (String) -> Unit,
    setRevisionEditorOpen: (Boolean) -> Unit,
) {
    setSettingsOpen(false)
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

/**
 * The dialog closes on confirm whether or not a download was started.
 */
private fun updateDownload(
    updateAvailable: Boolean,
    onDownloadUpdate: () -> Unit,
    setUpdateMessage: (String?) -> Unit,
) {
    if (updateAvailable) {
        onDownloadUpdate()
    }
    setUpdateMessage(null)
}

/**
 * The revision is handed to the callback before the editor closes.
 */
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
    onRadarControls: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Every cell reads and writes the same "dashboard" file, keyed by its default slot name, so
    // two cells with different defaults never overwrite each other's choice.
    val preferences = remember(context) {
        context.getSharedPreferences("dashboard", Context.MODE_PRIVATE)
    }
    // Keyed on the slot name, so a cell keeps its own choice across rotation; a missing preference
    // starts from the slot's default.
    val selectedNameState = rememberSaveable(initialSlot.name) {
        mutableStateOf(preferences.getString(initialSlot.name, initialSlot.name) ?: initialSlot.name)
    }
    val selectedName by selectedNameState
    // Plain remember, so an open metric menu closes when the activity is recreated.
    val menuExpandedState = remember { mutableStateOf(false) }
    // A saved name that no longer matches any constant, or vertical speed on a device without a
    // barometer, falls back to the cell's default slot.
    val metric = Metric.entries
        .firstOrNull { it.name == selectedName }
        ?.takeIf { it != Metric.VERTICAL_SPEED || verticalSpeed.hasBarometer }
        ?: initialSlot
    // Each metric gets one of three theme accents, which tints the border, the gradient and the
    // number.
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
        // The selection and menu holders are passed down, so MetricCellContent and onMetricChosen
        // change this cell's state directly.
        MetricCellContent(
            metric, onRadarControls, accent, menuExpandedState, radarState, verticalSpeed, units, state,
            selectedNameState, preferences, initialSlot,
        )
    }
}
