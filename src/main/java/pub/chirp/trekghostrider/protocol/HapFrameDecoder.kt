/*
 * Turns 13-byte raw envelopes into HapFrame values and folds accepted frames into a BikeTelemetry
 * snapshot. decodeEnvelope runs first. reduce then takes its frame with the previous snapshot and
 * a monotonic timestamp, and returns a copy with the matching fields and their group timestamp
 * updated. Extended ids, unknown ids, short payloads and out-of-range values leave the snapshot
 * unchanged. Payload integers are read little-endian, while the envelope id word is big-endian.
 */
package pub.chirp.trekghostrider.protocol

import pub.chirp.trekghostrider.model.BikeTelemetry

class HapFrameDecoder {
    fun decodeEnvelope(raw: ByteArray): HapFrame? {
        // Any other size is rejected outright, so a fixed index layout can be read without further
        // bounds checks.
        if (raw.size != 13) return null
        // 13-byte envelope: big-endian id word, length byte, up to 8 data bytes
        val packed = ((raw[0].toLong() and 0xffL) shl 24) or
            ((raw[1].toLong() and 0xffL) shl 16) or
            ((raw[2].toLong() and 0xffL) shl 8) or
            (raw[3].toLong() and 0xffL)
        // The top bit marks an extended id, which keeps the low 29 bits; otherwise only the low 11
        // bits count, so 0x00000201 gives eid 0x201, not extended.
        val extended = packed and 0x8000_0000L != 0L
        val eid = (packed and if (extended) 0x1fff_ffffL else 0x7ffL).toInt()
        val length = raw[4].toInt() and 0xff
        // Lengths up to 8 are allowed, since 5 + 8 reaches exactly the end of the 13-byte buffer.
        if (length > 8) return null
        return HapFrame(eid, extended, raw.copyOfRange(5, 5 + length))
    }

    /**
     * Returns the very same previous instance when the frame is not accepted, and the identity
     * check at the end relies on that.
     */
    fun reduce(previous: BikeTelemetry, frame: HapFrame, elapsedNanos: Long): BikeTelemetry {
        if (frame.extended) return previous
        val next = when (frame.eid) {
            // 0xffff means no reading; otherwise the unit is 0.01 km/h, so a raw 2550 gives 25.5
            // km/h.
            0x0201 -> if (frame.data.size >= 2 && frame.data.u16(0) != 0xffff) {
                previous.copy(bikeSpeedKmh = frame.data.u16(0) * 0.01, speedAtNanos = elapsedNanos)
            } else previous
            0x0202 -> if (frame.data.size >= 8) {
                // Reads bytes 4..7 as metres, so a raw 12345 gives 12.345 km.
                previous.copy(odometerKm = frame.data.u32(4) / 1000.0, odometerAtNanos = elapsedNanos)
            } else previous
            0x0203 -> if (frame.data.size >= 8) {
                // Only the low 12 bits hold the range, and an all-ones value 0x0fff becomes null.
                val rawRange = frame.data.u16(6) and 0x0fff
                previous.copy(
                    cadenceRpm = frame.data.u16(0) * 0.025,
                    riderPowerWatts = frame.data.u32(2) * 0.025,
                    estimatedRangeKm = if (rawRange == 0x0fff) null else rawRange,
                    driveAtNanos = elapsedNanos,
                )
            } else previous
            // Accepts the frame only when the assist level is at most 3 and the setting percent is
            // at most 100.
            0x0300 -> if (frame.data.size >= 8 && frame.data[0].toInt() and 0xff <= 3 && frame.data[4].toInt() and 0xff <= 100) {
                previous.copy(
                    assistLevel = frame.data[0].toInt() and 0xff,
                    lightOn = frame.data[2].toInt() and 0xff != 0,
                    assistSettingPercent = frame.data[4].toInt() and 0xff,
                    assistAtNanos = elapsedNanos,
                )
            } else previous
            0x0402 -> if (frame.data.size >= 4 && frame.data.u32(0) <= 100L) {
                previous.copy(batteryPercent = frame.data.u32(0).toInt(), batteryAtNanos = elapsedNanos)
            } else previous
            // Serves as a fallback that fills the battery only while no battery percent is stored
            // yet.
            0x07a2 -> if (frame.data.size >= 4 && previous.batteryPercent == null && frame.data[3].toInt() and 0xff <= 100) {
                previous.copy(batteryPercent = frame.data[3].toInt() and 0xff, batteryAtNanos = elapsedNanos)
            } else previous
            else -> return previous
        }
        // lastFrameElapsedNanos advances only when some branch accepted the frame and built a copy.
        return if (next === previous) previous else next.copy(lastFrameElapsedNanos = elapsedNanos)
    }

    /**
     * Little-endian: bytes 0x10, 0x27 give 0x2710 = 10000.
     */
    private fun ByteArray.u16(offset: Int) =
        (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)

    private fun ByteArray.u32(offset: Int): Long =
        (this[offset].toLong() and 0xffL) or
            ((this[offset + 1].toLong() and 0xffL) shl 8) or
            ((this[offset + 2].toLong() and 0xffL) shl 16) or
            ((this[offset + 3].toLong() and 0xffL) shl 24)
}
