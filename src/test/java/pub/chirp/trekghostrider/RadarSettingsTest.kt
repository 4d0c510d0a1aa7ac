/*
 * Drives the radar section of Settings against the VariaRadar fake device. It covers finding,
 * connecting, muting and forgetting a radar, a search made outside a ride, and the diagnostics
 * tools that record, export and copy packet logs and start pairing. connectDuringRide is the
 * shared setup: it leaves the radar live during a ride with Settings closed, so tests reopen
 * Settings afterwards. host.deliver() follows each click that should reach the ride service, and
 * the host is stopped after every test.
 */
package pub.chirp.trekghostrider

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import devices.VariaRadar
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pub.chirp.trekghostrider.radar.RadarConnection
import pub.chirp.trekghostrider.radar.RadarDebugState
import pub.chirp.trekghostrider.radar.RadarDevice
import pub.chirp.trekghostrider.radar.RadarStore

@RunWith(RobolectricTestRunner::class)
class RadarSettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The permission rule wraps the compose rule, so it is in place before the activity launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ridePermissions).around(compose)
    private val host = ServiceHost()
    private val radar = VariaRadar()

    @After
    fun tearDown() { host.stop() }

    private fun settings() {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
    }

    /**
     * Scrolls first, since the settings list may place the item off screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun connectDuringRide() {
        radar.powerOn()
        settings()
        compose.onNodeWithContentDescription("Use rear radar").performScrollTo().performClick()
        // Enabling the radar outside a ride only pauses it until a ride starts.
        compose.onNodeWithText("Radar paused · Start ride").assertExists()
        click("Find radar")
        host.deliver()
        click("Connect RTL515 · 05:15")
        click("CLOSE")
        compose.onNodeWithText("Start ride").performClick()
        host.deliver()
        idle(100)
        // The 0x02 packet is what brings the connection to LIVE, which the assertion below checks.
        radar.send(0x02)
        idle()
        assertEquals(RadarConnection.LIVE, RadarStore.state.value.connection)
    }

    @Test
    fun radarIsFoundConnectedAndForgotten() {
        connectDuringRide()
        settings()
        compose.onNodeWithText("Connected · Receiving radar data · No targets detected").performScrollTo().assertExists()
        compose.onNodeWithContentDescription("Radar sounds").performScrollTo().performClick()
        // Sounds start on, so one click turns them off.
        assertEquals(false, RadarStore.state.value.sound)
        click("Forget")
        idle()
        assertEquals(null, RadarStore.state.value.selected)
        assertEquals(RadarConnection.OFF, RadarStore.state.value.connection)
        compose.onNodeWithText("No radar selected").assertExists()
    }

    @Test
    fun searchOutsideARideEndsPausedWithTheChosenRadar() {
        radar.powerOn()
        // Selected directly in the store and with no ride started, so the search runs outside a
        // ride.
        RadarStore.select(RadarDevice(radar.address, radar.name))
        settings()
        click("Find radar")
        host.deliver()
        // 12 s covers the whole search. It ends paused on the chosen radar rather than asking for
        // a new choice.
        idle(12_000)
        compose.onNodeWithText("Radar paused · Start ride").performScrollTo().assertExists()
    }

    @Test
    fun diagnosticsRecordExportCopyAndPair() {
        connectDuringRide()
        settings()
        compose.onNodeWithContentDescription("Record radar packets").performScrollTo().performClick()
        radar.send(0x12, 9, 80, 30)
        idle()

        // The export target is a file in the cache directory that the answered picker result
        // points at.
        val export = File(app.cacheDir, "radar.jsonl")
        val intentions = shadowOf(compose.activity)
        click("Export packet log")
        // The export asks for a document through an activity result with radar-packets.jsonl as
        // the suggested name. The test answers it with the file's URI.
        val request = intentions.nextStartedActivityForResult
        assertEquals("radar-packets.jsonl", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        intentions.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(export)))
        compose.waitUntil(5_000) { idle(50); compose.onAllNodesWithText("Radar log exported.").fetchSemanticsNodes().isNotEmpty() }
        // The logged value is the packet 0x12, 9, 80, 30 written as hex.
        assertTrue(export.readText().contains("\"kind\":\"3203\",\"value\":\"12095" + "01e\""))

        click("Diagnostics & light experiments")
        compose.onNodeWithText("Rear-light observation (≤500 chars)").performScrollTo().performTextReplacement("Steady red")
        // The note is stored against the selected option, which the copied log shows as option 00.
        click("Save note and reconfirm logging")
        click("Copy logs to clipboard")
        // Copying completes asynchronously, so the test polls until the clipboard holds a clip.
        compose.waitUntil(5_000) { idle(50); app.getSystemService(ClipboardManager::class.java).hasPrimaryClip() }
        val logs = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(logs.startsWith("Ghostrider 0.5.9 radar BLE diagnostics"))
        assertTrue(logs.contains("Selected option 00: Steady red"))

        click("Start ANT+ search and pair")
        host.deliver()
        // The message doubles as the failure text, so a failing run shows what pairing reported.
        assertTrue(RadarDebugState.state.value.pairingMessage, RadarDebugState.state.value.pairingMessage.startsWith("Android bonding completed"))
    }
}
