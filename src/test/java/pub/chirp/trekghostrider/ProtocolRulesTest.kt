/*
 * Unit tests for HapFrameDecoder and the freshness helpers. They cover how thirteen-byte envelopes
 * become frames, and that a rejected frame returns the very same telemetry object. They also cover
 * when the fallback battery source applies, and how freshAt and freshSpeedKmh drop readings that
 * are too old or not numbers.
 */
package pub.chirp.trekghostrider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import pub.chirp.trekghostrider.model.BikeTelemetry
import pub.chirp.trekghostrider.model.TrackPoint
import pub.chirp.trekghostrider.protocol.HapFrame
import pub.chirp.trekghostrider.protocol.HapFrameDecoder
import pub.chirp.trekghostrider.protocol.freshAt
import pub.chirp.trekghostrider.protocol.freshSpeedKmh

class ProtocolRulesTest {
    private val decoder = HapFrameDecoder()
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun envelopes() {
        // Bytes 2 and 1 in the third and fourth positions give eid 0x201.
        assertEquals(0x201, decoder.decodeEnvelope(bytes(0, 0, 2, 1, 2, 0xd2, 4, 0, 0, 0, 0, 0, 0))!!.eid)
        // A first byte of 0x80 marks the frame as extended.
        val extended = decoder.decodeEnvelope(bytes(0x80, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0))!!
        assertEquals(true, extended.extended)
        // Differs from the first envelope only in the fifth byte, 9 instead of 2, and is rejected.
        assertNull(decoder.decodeEnvelope(bytes(0, 0, 2, 1, 9, 0, 0, 0, 0, 0, 0, 0, 0)))
        // Twelve bytes, one fewer than the thirteen used above, give null.
        assertNull(decoder.decodeEnvelope(ByteArray(12)))
    }

    @Test
    fun rejectedFramesLeaveTheTelemetry() {
        val before = BikeTelemetry(batteryPercent = 50)
        // assertSame rather than assertEquals, so a rejected frame must not even produce a copy.
        assertSame(before, decoder.reduce(before, HapFrame(0x201, false, bytes(0xff, 0xff)), 1))
        assertSame(before, decoder.reduce(before, HapFrame(0x300, false, bytes(4, 0, 0, 0, 50, 0, 0, 0)), 1))
        assertSame(before, decoder.reduce(before, HapFrame(0x201, true, bytes(1, 0)), 1))
        // The fallback battery source only fills a missing reading.
        assertSame(before, decoder.reduce(before, HapFrame(0x7a2, false, bytes(0, 0, 0, 80)), 1))
        assertEquals(80, decoder.reduce(BikeTelemetry(), HapFrame(0x7a2, false, bytes(0, 0, 0, 80)), 1).batteryPercent)
        // The range value is rejected, but the frame's time (the 7 passed in) is still recorded.
        val range = decoder.reduce(BikeTelemetry(), HapFrame(0x203, false, bytes(0, 0, 0, 0, 0, 0, 0xff, 0x0f)), 7)
        assertNull(range.estimatedRangeKm)
        assertEquals(7L, range.lastFrameElapsedNanos)
    }

    @Test
    fun staleReadingsAreDropped() {
        val telemetry = BikeTelemetry(bikeSpeedKmh = 20.0, speedAtNanos = 0, batteryPercent = 70, batteryAtNanos = 0)
        // A speed is kept exactly 3 s after it was read and dropped one nanosecond later, while
        // the battery reading still holds at 10 s.
        assertEquals(20.0, telemetry.freshAt(3_000_000_000).bikeSpeedKmh!!, 0.0)
        assertNull(telemetry.freshAt(3_000_000_001).bikeSpeedKmh)
        assertEquals(70, telemetry.freshAt(10_000_000_000).batteryPercent)
        // A time before the reading was taken also drops it.
        assertNull(telemetry.freshAt(-1).batteryPercent)
        val point = TrackPoint(0.0, 0.0, null, 5f, null, 5f, 0, 0)
        // 5 m/s times 3.6 gives 18 km/h, while a NaN speed gives null.
        assertEquals(18.0, point.freshSpeedKmh(1)!!, 1e-6)
        assertNull(point.copy(speedMetersPerSecond = Float.NaN).freshSpeedKmh(1))
    }
}
