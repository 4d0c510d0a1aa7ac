/*
 * One run sample: meters covered and milliseconds since the run began.
 */
package pub.chirp.trekghostrider.ghost

data class PaceSample(val distanceMeters: Double, val elapsedMillis: Long)
