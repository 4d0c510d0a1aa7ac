/*
 * Tracks how long the current level and setting pair has held; each change bumps the revision and
 * restarts the time, while invalidate only forgets the pair so the next observe counts as a change
 * without zeroing the revision.
 */
package pub.chirp.trekghostrider.ride

class StreakTracker {
    private var assistIdentity: Pair<Int, Int>? = null
    private var revision = 0
    private var startedAt = 0L

    fun observe(
        level: Int,
        setting: Int,
        nowElapsedNanos: Long,
    ): StreakUpdate {
        val next = level to setting
        val changed = assistIdentity != next
        if (changed) {
            assistIdentity = next
            revision += 1
            startedAt = nowElapsedNanos
        }
        return StreakUpdate(revision, startedAt, changed)
    }

    fun reset() {
        assistIdentity = null
        revision = 0
        startedAt = 0L
    }

    fun invalidate() {
        assistIdentity = null
    }
}
