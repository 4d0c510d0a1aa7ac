/*
 * Tracks one write experiment as a step machine. Every transition except restore and interrupted
 * checks the current step and throws IllegalStateException when called out of order. busy stays
 * true from begin until verified or interrupted returns the step to IDLE.
 */
package pub.chirp.trekghostrider.radar

/** Sequences original-read, apply, read-back, restore, and verification. */
class RadarExperiment {
    enum class Step {
        IDLE,
        ORIGINAL,
        APPLY,
        OBSERVE,
        READBACK,
        RESTORE,
        VERIFY
    }

    var step: Step = Step.IDLE
        private set
    var candidate = 0
        private set
    var original = 0
        private set

    val busy: Boolean
        get() = step != Step.IDLE

    fun begin(value: Int) {
        check(!busy)
        // A call while busy throws, and only 0, 2, 3 or 4 may be tried.
        require(value in listOf(0, 2, 3, 4))
        candidate = value
        step = Step.ORIGINAL
    }

    fun original(value: Int) {
        check(step == Step.ORIGINAL)
        require(value in 0..255)
        original = value
        step = Step.APPLY
    }

    fun applied() {
        check(step == Step.APPLY)
        step = Step.OBSERVE
    }

    fun readback() {
        check(step == Step.OBSERVE)
        step = Step.READBACK
    }

    /** Starts restoring to [value], which defaults to the recorded original. */
    fun restore(value: Int = original) {
        // There is no step check here, so a restore may start from any step. The target overwrites
        // original, which verified then compares against.
        require(value in 0..255)
        original = value
        step = Step.RESTORE
    }

    fun writtenRestore() {
        check(step == Step.RESTORE)
        step = Step.VERIFY
    }

    fun verified(value: Int): Boolean {
        check(step == Step.VERIFY)
        // Returns false when the read-back value differs from the restore target, yet the
        // experiment goes idle either way.
        val restored = value == original
        step = Step.IDLE
        return restored
    }

    fun interrupted() {
        step = Step.IDLE
    }
}
