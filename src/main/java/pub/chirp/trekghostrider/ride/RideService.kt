/*
 * Runs a ride or demo session as a foreground service and starts and stops the GPS provider, the
 * bike link and the radar link. Intent actions route to startRide, startDemo, stopSession or radar
 * commands. Bike frames are decoded and folded into telemetry on the main thread and passed to
 * RideRepository, while GPS or simulated fixes go to RideRepository.onLocation. The riding flag
 * and RideRepository's demoMode together tell which mode is live: each start first stops the other
 * mode, and stopSession tears everything down before removing the notification and stopping the
 * service.
 */
package pub.chirp.trekghostrider.ride

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import pub.chirp.trekghostrider.R
import pub.chirp.trekghostrider.bluetooth.HyenaBleClient
import pub.chirp.trekghostrider.ghost.RecordedRun
import pub.chirp.trekghostrider.location.trackBearing
import pub.chirp.trekghostrider.model.BikeConnectionState
import pub.chirp.trekghostrider.model.BikeTelemetry
import pub.chirp.trekghostrider.model.TrackPoint
import pub.chirp.trekghostrider.protocol.HapFrameDecoder
import pub.chirp.trekghostrider.radar.RadarAlert
import pub.chirp.trekghostrider.radar.RadarConnection
import pub.chirp.trekghostrider.radar.RadarStore
import pub.chirp.trekghostrider.radar.RadarTarget
import pub.chirp.trekghostrider.radar.VariaBleClient

/**
 * Foreground service of a ride or demo session: GPS fixes, the e-bike and the rear radar go to
 * RideRepository and RadarStore. Actions: pub.chirp.trekghostrider.START, DEMO, STOP,
 * RADAR_SCAN, RADAR_PAIR and RADAR_TEST (Int extra "value").
 */
class RideService : Service(), LocationListener {
    /**
     * Main-looper handler for the demo steps and the search timeout; stopDemo clears every pending
     * callback on it, searchEnded included.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * With SupervisorJob a failed child does not cancel the others; onDestroy cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val decoder = HapFrameDecoder()
    /**
     * Each decoded frame is folded into this value by decoder.reduce, and the result is passed on.
     */
    private var telemetry = BikeTelemetry()
    private lateinit var bike: HyenaBleClient
    private lateinit var radar: VariaBleClient
    /**
     * Created on the first cue; volume 80 on ToneGenerator's 0 to 100 scale, on the media stream.
     */
    private val tones by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }
    /**
     * True from startRide to stopRide; demo sessions leave it false.
     */
    private var riding = false
    /**
     * Steps since the demo began; each step is one fix, one second and 6 m further.
     */
    private var demoStep = 0

    override fun onCreate() {
        super.onCreate()
        // Frames that do not decode are dropped before reduce.
        bike = HyenaBleClient(this, RideRepository::onBike) onFrame@{ raw ->
            val frame = decoder.decodeEnvelope(raw) ?: return@onFrame
            telemetry = decoder.reduce(telemetry, frame, SystemClock.elapsedRealtimeNanos())
            RideRepository.onTelemetry(telemetry)
        }
        radar = VariaBleClient(this, ::playCue)
        // Connect, Forget and the enable switch in Settings reach the radar link while riding.
        scope.launch {
            // drop(1) skips the value present when collection starts, so only later changes of the
            // enabled switch or chosen radar act. Outside a ride in demo mode a change leaves the
            // radar alone.
            RadarStore.state.map { it.enabled to it.selected }.distinctUntilChanged().drop(1).collect { (enabled, selected) ->
                if (riding && enabled) radar.start(selected) else if (!RideRepository.state.value.demoMode) pauseRadar()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "pub.chirp.trekghostrider.START" -> { startRide(); foreground() }
            "pub.chirp.trekghostrider.DEMO" -> { startDemo(); foreground() }
            "pub.chirp.trekghostrider.STOP" -> stopSession()
            "pub.chirp.trekghostrider.RADAR_SCAN" -> {
                // Each scan request restarts the SEARCH_MILLIS timeout instead of adding a second
                // one.
                foreground()
                radar.discover()
                handler.removeCallbacks(searchEnded)
                handler.postDelayed(searchEnded, VariaBleClient.SEARCH_MILLIS)
            }
            "pub.chirp.trekghostrider.RADAR_PAIR" -> radar.pair()
            "pub.chirp.trekghostrider.RADAR_TEST" -> radar.testOption(intent.getIntExtra("value", 0))
        }
        // After the system kills the service it is not recreated without a new intent.
        return START_NOT_STICKY
    }

    /**
     * Called on each start, so the text matches the mode at that moment; reusing id 1 replaces the
     * earlier notification.
     */
    private fun foreground() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("ride", "Ride", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "ride")
            .setSmallIcon(R.drawable.ic_ghostrider)
            .setContentTitle("Ghostrider")
            .setContentText(if (riding) "Ride in progress" else if (RideRepository.state.value.demoMode) "Demo ride" else "Searching for radar")
            .setOngoing(true)
            .build()
        startForeground(1, notification)
    }

    /** A search outside a ride or demo ends the service with it; a chosen radar then waits for the ride. */
    private val searchEnded = Runnable {
        // Does nothing if a ride or demo began during the search.
        if (!riding && !RideRepository.state.value.demoMode) {
            if (RadarStore.state.value.selected != null) pauseRadar()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * A second START during a ride is ignored. Pending demo steps are cancelled and startSession
     * closes a demo session. GPS updates come every 1 000 ms with no minimum distance, and only
     * with fine location granted; a failing request is swallowed so the bike and radar still
     * start.
     */
    private fun startRide() {
        if (riding) return
        stopDemo()
        RideRepository.startSession(demo = false)
        riding = true
        val manager = getSystemService(LocationManager::class.java)
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            runCatching { manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper()) }
        }
        bike.start()
        if (RadarStore.state.value.enabled) radar.start(RadarStore.state.value.selected)
    }

    override fun onLocationChanged(location: Location) {
        // Real fixes are never map-only, so each may be recorded.
        RideRepository.onLocation(location, false)
    }

    /**
     * Both modes stop before restarting, so a second DEMO begins the route again from step 0.
     */
    private fun startDemo() {
        stopRide()
        stopDemo()
        RideRepository.startSession(demo = true)
        demoStep = 0
        handler.post(::demoFix)
    }

    /** One fix a second along the bundled test ride, with simulated radar targets. */
    private fun demoFix() {
        // Example: step 10 is 60 m; past the route's end the session stops itself.
        val meters = demoStep * DEMO_SPEED
        if (meters > demoRoute.distances.last()) {
            stopSession()
            return
        }
        val point = demoRoute.pointAt(meters)
        // First route point at or beyond this distance, at least 1, so the bearing uses the leg
        // being ridden; at 0 m that is the first leg.
        val leg = demoRoute.distances.indexOfFirst { it >= meters }.coerceAtLeast(1)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = point.latitude
            longitude = point.longitude
            accuracy = 5f
            speed = DEMO_SPEED.toFloat()
            bearing = trackBearing(demoRoute.points[leg - 1], demoRoute.points[leg])
            // Both times come from real clocks, so the repository's elapsed times advance 1 s per
            // step.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        RideRepository.onLocation(location, false)
        // A car closes from 120 m every 30 s; every other one comes fast.
        val phase = demoStep % 30
        val fast = demoStep / 30 % 2 == 1
        // Phases 0 to 11 give one target from 120 m down to 10 m, phases 12 to 29 none. Step 35:
        // phase 5, block 1 is odd, so target 2 at 70 m with 55.
        RadarStore.targets(
            if (phase < 12) listOf(RadarTarget(demoStep / 30 + 1, 120 - phase * 10, if (fast) 55 else 25)) else emptyList(),
            demo = true,
        )
        // The loop runs until stopDemo clears the handler or the route ends.
        demoStep++
        handler.postDelayed(::demoFix, 1_000)
    }

    /**
     * Read once on first use from the bundled asset; each nonblank line gives latitude and
     * longitude, and later columns are ignored. Only positions matter, so times are 0 and accuracy
     * 5 m.
     */
    private val demoRoute: RecordedRun by lazy {
        RecordedRun(
            assets.open("demo-ride.csv").bufferedReader().readLines().filter { it.isNotBlank() }.map { line ->
                val (latitude, longitude) = line.split(',').map { it.trim().toDouble() }
                TrackPoint(latitude, longitude, null, null, null, 5f, 0L, 0L)
            },
        )
    }

    private fun stopDemo() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun stopRide() {
        if (!riding) return
        riding = false
        getSystemService(LocationManager::class.java).removeUpdates(this)
        bike.stop()
        RideRepository.onBike(BikeConnectionState.DISCONNECTED, null, null)
        pauseRadar()
    }

    /**
     * An enabled radar goes IDLE to wait for the next ride; a disabled one goes OFF.
     */
    private fun pauseRadar() {
        radar.stop()
        RadarStore.connection(if (RadarStore.state.value.enabled) RadarConnection.IDLE else RadarConnection.OFF)
    }

    /**
     * demoMode is read before RideRepository.stopSession clears it. stopRide pauses the radar only
     * after a real ride, so a demo's radar is paused here.
     */
    private fun stopSession() {
        val demo = RideRepository.state.value.demoMode
        stopDemo()
        stopRide()
        if (demo) pauseRadar()
        RideRepository.stopSession()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Alert cues through media volume; fast approach is a double tone. */
    private fun playCue(alert: RadarAlert) {
        // With sound off no tone plays; each cue lasts 250 ms.
        if (!RadarStore.state.value.sound) return
        tones.startTone(
            when (alert) {
                RadarAlert.APPROACHING -> ToneGenerator.TONE_PROP_BEEP
                RadarAlert.FAST -> ToneGenerator.TONE_PROP_BEEP2
                RadarAlert.LOST -> ToneGenerator.TONE_PROP_NACK
            },
            250,
        )
    }

    /**
     * Stops the demo loop, the ride links and the radar collector; the repository session is not
     * closed here.
     */
    override fun onDestroy() {
        stopDemo()
        stopRide()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        /**
         * Metres per demo step at one step a second, that is 6 m/s.
         */
        const val DEMO_SPEED = 6.0
    }
}
