/*
 * Checks that barometer readings turn into a climb rate in a cell. The phone rule adds a shadow
 * pressure sensor and saves the metric-units preference before the compose rule starts the
 * activity. The test then switches a cell to Vertical speed and sends 160 readings 50 ms apart
 * with pressure falling steadily. It expects the cell to show +60 in m/min.
 */
package pub.chirp.trekghostrider

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class VerticalSpeedTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use fetches the sensor manager from the current application.
     */
    private val sensors get() = app.getSystemService(SensorManager::class.java)
    private lateinit var barometer: Sensor

    /** A phone with a barometer, set to metric units. */
    private val phone = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
                shadowOf(sensors).addSensor(barometer)
                // commit() writes at once, so the activity finds metric units already set when it
                // starts.
                app.getSharedPreferences("display-settings", 0).edit().putBoolean("metric-units", true).commit()
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ridePermissions).around(phone).around(compose)

    @Test
    fun climbingShowsInTheVerticalSpeedCell() {
        compose.onNodeWithText("Speed").performClick()
        compose.onNodeWithText("Vertical speed").performClick()
        // 20 readings a second for 8 s while climbing 1 m/s (8.41 m a hPa here).
        repeat(160) { sample ->
            idle(50)
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(barometer).setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .setValues(floatArrayOf(1000f - sample * 0.005942f)).build(),
            )
        }
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithText("+60").assertExists()
        compose.onNodeWithText("m/min").assertExists()
    }
}
