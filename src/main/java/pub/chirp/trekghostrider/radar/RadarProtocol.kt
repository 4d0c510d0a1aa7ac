/*
 * Parses one radar frame into a packet, or returns null when its length, first byte or slots fail
 * the checks.
 */
package pub.chirp.trekghostrider.radar

object RadarProtocol {
    fun decode(bytes: ByteArray): RadarPacket? {
        // Accepts one byte followed by up to eight 3-byte slots of id, distance and speed.
        if (bytes.isEmpty() || bytes.size > 25 || (bytes.size - 1) % 3 != 0) return null
        val sequence = bytes[0].toInt() and 0xff
        if ((sequence and 0x0f) != 0 && (sequence and 0x0f) != 2) return null
        // A low nibble of 0 needs exactly six slots (19 bytes).
        if ((sequence and 0x0f) == 0 && bytes.size != 19) return null

        val targets = ArrayList<RadarTarget>()
        for (offset in 1 until bytes.size step 3) {
            val id = bytes[offset].toInt() and 0xff
            val distance = bytes[offset + 1].toInt() and 0xff
            val speed = bytes[offset + 2].toInt() and 0xff
            if (id == 0 || (id == 253 && distance == 0 && speed == 0)) continue
            // Distance 255 or a repeated id rejects the whole frame, and speed 255 becomes null.
            if (distance == 255 || targets.any { it.id == id }) return null
            targets += RadarTarget(
                id = id,
                distanceMeters = distance,
                closingSpeedKmh = speed.takeIf { it != 255 }
            )
        }
        return RadarPacket(sequence, targets)
    }
}
