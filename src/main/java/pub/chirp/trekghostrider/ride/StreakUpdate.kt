/*
 * Carries the revision, its start in elapsed nanoseconds, and whether this observation changed it.
 */
package pub.chirp.trekghostrider.ride

data class StreakUpdate(val revision: Int, val startedAtElapsedNanos: Long, val changed: Boolean)
