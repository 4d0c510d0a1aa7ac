package pub.chirp.trekghostrider

import android.Manifest
import android.content.Intent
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
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.maplibre.android.maps.MapView
import pub.chirp.trekghostrider.ride.RideRepository
import pub.chirp.trekghostrider.ride.RideService
import pub.chirp.trekghostrider.ui.GhostriderTheme

class MainActivity : ComponentActivity(), LocationListener {
    private var permissionRevision by mutableStateOf(0)
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        permissionRevision++
        startMapLocation()
        if (hasEssentialRidePermissions()) startRideService("pub.chirp.trekghostrider.START")
    }
    private lateinit var mapView: MapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mapView = MapView(this).apply { onCreate(savedInstanceState) }
        setContent {
            GhostriderTheme {
                val state by RideRepository.state.collectAsStateWithLifecycle()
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
        lifecycleScope.launch {
            // This runs only while resumed. Each change of the (sessionActive, demoMode) pair
            // re-runs startMapLocation, which stops or restarts map updates to match.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                RideRepository.state
                    .map { it.sessionActive to it.demoMode }
                    .distinctUntilChanged()
                    .collect { startMapLocation() }
            }
        }
        if (hasEssentialRidePermissions()) {
            if (RideRepository.shouldAutoStart()) startRideService("pub.chirp.trekghostrider.START")
        } else if (savedInstanceState == null) {
            permissions.launch(requiredPermissions())
        }
    }

    private fun startRideService(action: String) {
        ContextCompat.startForegroundService(this, Intent(this, RideService::class.java).setAction(action))
    }

    private fun requiredPermissions(): Array<String> {
        val required = mutableListOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            required += Manifest.permission.BLUETOOTH_SCAN
            required += Manifest.permission.BLUETOOTH_CONNECT
        }
        // POST_NOTIFICATIONS exists only from API 33, so it is requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) required += POST_NOTIFICATIONS_PERMISSION
        return required.toTypedArray()
    }

    /**
     * Reading permissionRevision makes Compose re-run this check each time the counter is bumped,
     * because the permission state itself is not observable.
     */
    private fun hasLocationPermission() = permissionRevision.let { checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED }

    private fun hasEssentialRidePermissions(): Boolean {
        if (!hasLocationPermission()) return false
        // Fine location and notifications are optional here. On Android 12 and later, both
        // Bluetooth permissions are still required.
        return requiredPermissions()
            .filterNot { it == POST_NOTIFICATIONS_PERMISSION || it == Manifest.permission.ACCESS_FINE_LOCATION }
            .all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    override fun onStart() { super.onStart(); mapView.onStart() }

    private fun startMapLocation() {
        val manager = getSystemService(LocationManager::class.java)
        // Clear any earlier registration first so repeated calls never stack listeners, and so an
        // active session leaves none behind.
        manager.removeUpdates(this)
        // No map location updates while a ride or demo session is active.
        if (RideRepository.state.value.sessionActive || RideRepository.state.value.demoMode) return
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        if (!RideRepository.state.value.demoMode) {
            RideRepository.setLocationStatus(when {
                !manager.isLocationEnabled -> "Location is off · Turn it on to record"
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED -> "Precise location is required to record"
                else -> null
            })
        }
        // Each provider is tried separately. If one throws, it is skipped and the other is still
        // registered.
        manager.allProviders.filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }.forEach { provider ->
            runCatching {
                // Use the last known fix right away, but only if it is at most 300 seconds old.
                manager.getLastKnownLocation(provider)?.takeIf {
                    // The range starts at 0, so a fix stamped later than now is also rejected.
                    SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos in 0..300_000_000_000
                }?.let(::onLocationChanged)
                // A 1000 ms interval with a 0 m minimum distance delivers every fix, even when
                // standing still.
                manager.requestLocationUpdates(provider, 1000, 0f, this)
            }
        }
    }
    override fun onLocationChanged(location: Location) {
        if (!RideRepository.state.value.demoMode) {
            RideRepository.onLocation(location, true)
        }
    }
    override fun onResume() {
        super.onResume()
        mapView.onResume()
        permissionRevision++
        startMapLocation()
        // Re-send START on return so an active real ride's service is running again once
        // permissions allow.
        if (RideRepository.state.value.sessionActive && !RideRepository.state.value.demoMode && hasEssentialRidePermissions()) {
            startRideService("pub.chirp.trekghostrider.START")
        }
    }
    /**
     * Stop map updates whenever the activity leaves the foreground. onResume restarts them.
     */
    override fun onPause() { getSystemService(LocationManager::class.java).removeUpdates(this); mapView.onPause(); super.onPause() }
    override fun onStop() { mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }
    override fun onSaveInstanceState(outState: Bundle) { mapView.onSaveInstanceState(outState); super.onSaveInstanceState(outState) }
    override fun onDestroy() { mapView.onDestroy(); super.onDestroy() }

    companion object {
        private const val POST_NOTIFICATIONS_PERMISSION = "android.permission.POST_NOTIFICATIONS"
    }
}
