/*
 * Holds one app-wide debug status flow. Each helper replaces a single field by copying the current
 * value, which leaves the other fields untouched.
 */
package pub.chirp.trekghostrider.radar

import kotlinx.coroutines.flow.MutableStateFlow

object RadarDebugState {
    val state = MutableStateFlow(RadarDebugStatus())

    fun message(value: String, busy: Boolean = false) {
        // Resets busy to false unless the caller passes true.
        state.value = state.value.copy(message = value, busy = busy)
    }

    fun pairing(value: String) {
        state.value = state.value.copy(pairingMessage = value)
    }

    fun bond(value: String) {
        state.value = state.value.copy(bond = value)
    }
}
