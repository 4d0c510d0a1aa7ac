/*
 * Carries one decoded frame: its identifier, whether that identifier uses the extended form, and
 * its payload bytes.
 */
package pub.chirp.trekghostrider.protocol

data class HapFrame(val eid: Int, val extended: Boolean, val data: ByteArray)
