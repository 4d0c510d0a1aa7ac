package pub.chirp.trekghostrider

import pub.chirp.trekghostrider.ride.RideRepository

/**
 * Wraps resetGhost as a plain () -> Unit so it can be passed as a callback.
 */
private class ResetGhostAction(
    private val repository: RideRepository,
) : () -> Unit {
    override fun invoke() {
        repository.resetGhost()
    }
}
