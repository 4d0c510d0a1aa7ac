package pub.chirp.trekghostrider

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Grants the ride permissions before the activity starts, as a user who accepted them. */
val ridePermissions = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            base.evaluate()
        }
    }
}

/** A test that drives RideService, as Android would, with the ride permissions granted. */
abstract class ServiceTest {
    @get:org.junit.Rule
    val permissions = ridePermissions
    protected val host = ServiceHost()

    @org.junit.After
    fun stopService() { host.stop() }
}

/** Runs the main looper's tasks due within [millis] of simulated time. */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Plays Android's part for RideService: each intent the app started it with is delivered to one
 * running instance, created as Android creates it (and again after it stopped itself).
 */
class ServiceHost {
    private var controller: org.robolectric.android.controller.ServiceController<pub.chirp.trekghostrider.ride.RideService>? = null
    private var startId = 0
    val service get() = controller?.get()

    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val running = controller?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            if (running == null) controller?.destroy()
            val current = running ?: org.robolectric.Robolectric.buildService(pub.chirp.trekghostrider.ride.RideService::class.java, intent).create().also { controller = it }
            current.withIntent(intent).startCommand(0, ++startId)
        }
        idle()
    }

    fun send(action: String, value: Int? = null) {
        app.startService(android.content.Intent(app, pub.chirp.trekghostrider.ride.RideService::class.java).setAction("pub.chirp.trekghostrider.$action").apply { value?.let { putExtra("value", it) } })
        deliver()
    }

    fun stop() = controller?.destroy()
}

/** One GPS fix a second from [start] heading [bearing] degrees at [speed] m/s, through the location manager. */
fun ride(seconds: Int, start: Pair<Double, Double> = 47.0 to 8.0, bearing: Double = 0.0, speed: Float = 5f, offsetSeconds: Int = 0) {
    val manager = app.getSystemService(android.location.LocationManager::class.java)
    repeat(seconds) { second ->
        idle(1_000)
        val meters = (second + offsetSeconds) * speed.toDouble()
        val radians = Math.toRadians(bearing)
        shadowOf(manager).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = start.first + meters * kotlin.math.cos(radians) / 111_320.0
            longitude = start.second + meters * kotlin.math.sin(radians) / (111_320.0 * kotlin.math.cos(Math.toRadians(start.first)))
            this.speed = speed
            this.bearing = bearing.toFloat()
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
    }
    idle()
}
