/*
 * Turns the device's pressure sensor into a vertical speed that Compose can observe. A
 * DisposableEffect registers a listener only while the function is enabled and the lifecycle is
 * resumed. The listener passes each pressure reading and its event timestamp to a remembered
 * estimator. Stopping unregisters the listener, resets the estimator and clears the shown value. A
 * separate LaunchedEffect, keyed on the registered flag, polls the estimator every half second
 * while the listener stays registered.
 */
package pub.chirp.trekghostrider.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import pub.chirp.trekghostrider.sensors.VerticalSpeedEstimator

/**
 * hasBarometer depends only on the sensor lookup. metersPerSecond is null after stop or an
 * unreliable-accuracy report, or whenever the estimator returns null.
 */
data class VerticalSpeed(val hasBarometer: Boolean, val metersPerSecond: Double?)

/** Barometric vertical speed, sampled while enabled and the lifecycle is resumed. */
@Composable
fun rememberVerticalSpeed(enabled: Boolean): VerticalSpeed {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val sensorManager = remember(context) {
        context.getSystemService(SensorManager::class.java)
    }
    val barometer = remember(sensorManager) {
        sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
    }
    val estimator = remember { VerticalSpeedEstimator() }
    var metersPerSecond by remember { mutableStateOf<Double?>(null) }
    var registered by remember { mutableStateOf(false) }

    /**
     * Any key change disposes this effect, which calls stop, and then runs it again. Turning
     * enabled off therefore unregisters the listener at once.
     */
    DisposableEffect(sensorManager, barometer, lifecycle, enabled) {
        var activeListening = false
        var sensorReliable = true
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Drops events that arrive after stop or while accuracy is unreliable.
                if (!activeListening || !sensorReliable) return
                if (event.sensor.type != Sensor.TYPE_PRESSURE) return
                event.values.firstOrNull()?.let { pressure ->
                    estimator.add(pressure.toDouble(), event.timestamp)
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                // When accuracy recovers, sampling resumes, but the estimator was reset and starts
                // with no samples.
                sensorReliable = accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE
                if (!sensorReliable) {
                    estimator.reset()
                    metersPerSecond = null
                }
            }
        }

        fun start() {
            // addObserver replays lifecycle events up to the current state, so ON_RESUME can
            // follow the direct start call below. This guard stops a second registration.
            if (activeListening || !enabled || barometer == null) return
            estimator.reset()
            // The sampling period is in microseconds, so 50_000 asks for about 20 samples a
            // second. If registration fails, registered stays false and no polling starts.
            activeListening = sensorManager
                ?.registerListener(listener, barometer, 50_000) == true
            registered = activeListening
        }

        fun stop() {
            activeListening = false
            registered = false
            sensorManager?.unregisterListener(listener)
            estimator.reset()
            metersPerSecond = null
        }

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> start()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_DESTROY -> stop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) start()
        onDispose {
            lifecycle.removeObserver(observer)
            stop()
        }
    }

    /**
     * When registered turns false, this coroutine is cancelled and the loop ends.
     */
    LaunchedEffect(registered) {
        while (registered) {
            metersPerSecond = estimator.metersPerSecond(SystemClock.elapsedRealtimeNanos())
            delay(500)
        }
    }

    return VerticalSpeed(barometer != null, metersPerSecond)
}
