/*
 * Runs the ride service with the VariaRadar fake to check radar search, targets and tones,
 * reconnecting after silence, and the light-option test. That test must put the original option
 * back even when the link drops midway. connectedRadar selects the device, starts the service and
 * sends the packet that makes the link live, leaving the radar connected for each test.
 */
package pub.chirp.trekghostrider

import android.app.Notification
import android.media.ToneGenerator
import devices.VariaRadar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import pub.chirp.trekghostrider.radar.RadarConnection
import pub.chirp.trekghostrider.radar.RadarDebugState
import pub.chirp.trekghostrider.radar.RadarDevice
import pub.chirp.trekghostrider.radar.RadarStore
import pub.chirp.trekghostrider.radar.RadarTarget

@RunWith(RobolectricTestRunner::class)
class RadarTest : ServiceTest() {
    /**
     * Read fresh on each access, so assertions see the latest state.
     */
    private val radar get() = RadarStore.state.value

    private fun connectedRadar(device: VariaRadar = VariaRadar()): VariaRadar {
        device.powerOn()
        RadarStore.select(RadarDevice(device.address, device.name))
        host.send("START")
        idle(100)
        device.send(0x02)
        idle()
        return device
    }

    @Test
    fun findRadarListsTheRadar() {
        VariaRadar().powerOn()
        host.send("RADAR_SCAN")
        assertEquals(listOf(RadarDevice("D0:0D:00:00:05:15", "RTL515")), radar.devices)
        val service = shadowOf(host.service)
        assertEquals("Searching for radar", service.lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT))
        // After 12 s the search has ended. With no selection, the state asks for one and the
        // service stops itself.
        idle(12_000)
        assertEquals(RadarConnection.SELECT, radar.connection)
        assertTrue(service.isForegroundStopped && service.isStoppedBySelf)
    }

    @Test
    fun selectedRadarShowsTargetsAndCuesFastApproach() {
        val device = connectedRadar()
        // The battery level comes from the fake device once connected.
        assertEquals(85, radar.batteryPercent)
        // Packet 0x12 with id 7 at 60 and speed 20 shows the target with the plain beep. Packet
        // 0x22 at speed 55 then labels it a fast approach with the second beep.
        device.send(0x12, 7, 60, 20)
        idle()
        assertEquals(listOf(RadarTarget(7, 60, 20)), radar.targets)
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().last().type())
        device.send(0x22, 7, 40, 55)
        idle()
        assertEquals("Fast approach", radar.label)
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().last().type())
    }

    @Test
    fun staleRadarReconnects() {
        val device = connectedRadar()
        // 3.5 s with no packets marks the link lost, and one second later a second connection has
        // been made.
        idle(3_500)
        assertEquals(RadarConnection.LOST, radar.connection)
        idle(1_000)
        assertEquals(2, device.connections)
    }

    @Test
    fun lightOptionTestRestoresAndVerifies() {
        val device = connectedRadar()
        host.send("RADAR_TEST", 3)
        // The radar keeps streaming while the option is held for five seconds.
        repeat(8) { device.send(0x02); idle(900) }
        assertTrue(RadarDebugState.state.value.message, RadarDebugState.state.value.message.startsWith("Original 01 restored and verified"))
        // The option's first byte is back to 1, the original value.
        assertEquals(1, device.option.value[0].toInt())
    }

    @Test
    fun interruptedLightTestIsRestoredOnTheNextConnection() {
        val device = connectedRadar()
        host.send("RADAR_TEST", 4)
        idle(1_000)
        // After 1 s test option 4 is in place, so the link is cut before it could be restored.
        assertEquals(4, device.option.value[0].toInt())
        device.disconnect()
        idle(1_500)
        // Once the radar streams again after reconnecting, the pending restore completes within 6
        // s.
        device.send(0x02)
        idle(6_000)
        assertEquals(1, device.option.value[0].toInt())
        assertTrue(RadarDebugState.state.value.message.startsWith("Original 01 restored and verified"))
    }
}
