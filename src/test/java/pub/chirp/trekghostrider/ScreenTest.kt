/*
 * Drives MainActivity's Compose screens under Robolectric: menus, settings, the metric cells, the
 * radar controls, the configuration revision and the ghost details. The rule chain grants the ride
 * permissions before the compose rule starts the activity. Tests that start a ride click "Start
 * ride", then call host.deliver() so ServiceHost runs RideService with the start intent the click
 * queued, and then feed GPS fixes through ride(). Results are read back from the UI, from the
 * display-settings preferences and from RideRepository.state. After each test the host destroys
 * any service it created.
 */
package pub.chirp.trekghostrider

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pub.chirp.trekghostrider.ride.RideRepository

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs outer rules first, so the permissions are granted before the compose rule
     * launches MainActivity; with the order reversed, the activity would start without them.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ridePermissions).around(compose)

    private val host = ServiceHost()

    @After
    fun tearDown() { host.stop() }

    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Goes through the activity's OnBackPressedDispatcher, so Compose back handlers get the press
     * just as they would from a real back gesture.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun settingsSwitchUnitsForTheCells() {
        // "mi" before the toggle shows the default is not metric; "km" after it shows the cells
        // follow the new setting.
        compose.onNodeWithText("mi").assertExists()
        menu("Settings")
        compose.onNodeWithContentDescription("Use metric units").performClick()
        compose.onNodeWithText("km/h · km · m/min").assertExists()
        back()
        compose.onNodeWithText("Settings").assertDoesNotExist()
        compose.onNodeWithText("km").assertExists()
        assertEquals(true, app.getSharedPreferences("display-settings", 0).getBoolean("metric-units", false))
    }

    @Test
    fun cellKeepsItsChosenMetric() {
        // Clicking the Speed cell then "Rider power" changes that cell's metric; recreating the
        // activity then shows the choice outlives the activity instance.
        compose.onNodeWithText("Speed").performClick()
        compose.onNodeWithText("Rider power").performClick()
        compose.onNodeWithText("Unverified").assertExists()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Rider power").assertExists()
        compose.onNodeWithText("Speed").assertDoesNotExist()
    }

    @Test
    fun radarCellOpensTheRadarControls() {
        compose.onNodeWithText("Cadence").performClick()
        // The first click picks the radar metric for the cell; the second taps the cell, now
        // labelled "Radar controls", which opens the controls.
        compose.onNodeWithText("Radar controls").performClick()
        compose.onNodeWithText("Radar controls").performClick()
        compose.onNodeWithText("Use radar").assertExists()
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Use radar").assertDoesNotExist()
    }

    @Test
    fun revisionNameIsCutTo40AndSaved() {
        menu("Settings")
        compose.onNodeWithText("Assist Configuration & Pairing").performScrollTo().performClick()
        // Fifty characters typed, forty stored: the saved configRevision keeps only the first 40.
        compose.onNodeWithText("Revision name").performTextReplacement("B".repeat(50))
        compose.onNodeWithText("Save").performClick()
        assertEquals("B".repeat(40), RideRepository.state.value.configRevision)
    }

    @Test
    fun assistConfigurationIsDisabledWhileRiding() {
        compose.onNodeWithText("Start ride").performClick()
        host.deliver()
        // Twenty fixes a second apart at 5 m/s put the ride 95 m north of the start, so it is
        // running when Settings is opened.
        ride(20)
        menu("Settings")
        compose.onNodeWithText("Assist Configuration & Pairing").performScrollTo().assertIsNotEnabled()
    }

    @Test
    fun aboutAndHelpOpenAndCloseWithBack() {
        menu("About")
        compose.onNodeWithText("MapLibre").assertExists()
        back()
        compose.onNodeWithText("MapLibre").assertDoesNotExist()
        menu("Help")
        compose.onNodeWithText("Starting a ride").assertExists()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Starting a ride").assertDoesNotExist()
    }

    @Test
    fun ghostDetailsStartOver() {
        compose.onNodeWithText("Start ride").performClick()
        host.deliver()
        ride(20)
        compose.onNodeWithText("Walking test · any assist setting").assertExists()
        compose.onNodeWithText("Tap for ghost details").performClick()
        compose.onNodeWithText("Distance is to the nearest examined route segment, not the moving ghost marker.").assertExists()
        val revision = RideRepository.state.value.streakRevision
        compose.onNodeWithText("Start over").performClick()
        // offsetSeconds = 20 starts these fixes 100 m (20 s × 5 m/s) north, where the first ride()
        // left off, so the track does not jump back to the start.
        ride(2, offsetSeconds = 20)
        // "Start over" must raise streakRevision by exactly one.
        assertEquals(revision + 1, RideRepository.state.value.streakRevision)
        compose.onNodeWithText("Ghost details").assertDoesNotExist()
    }
}
