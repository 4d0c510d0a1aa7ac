/*
 * One point on a typical pace curve, with its number of contributing runs.
 */
package pub.chirp.trekghostrider.ghost

data class TypicalPacePoint(val distanceMeters: Double, val elapsedMillis: Long, val contributors: Int)
