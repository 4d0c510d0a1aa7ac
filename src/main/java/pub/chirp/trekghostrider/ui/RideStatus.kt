/*
 * Builds the one-line ride status text. Blocking conditions return alone in priority order:
 * storage error, demo mode, no location, no precise location, then any location status. Otherwise
 * an optional location or recording phrase is joined with the bike phrase, for example "Recording
 * · Bike connected".
 */
package pub.chirp.trekghostrider.ui

import pub.chirp.trekghostrider.model.BikeConnectionState
import pub.chirp.trekghostrider.model.RideUiState

fun rideStatus(state: RideUiState, hasLocation: Boolean, hasPreciseLocation: Boolean): String {
    state.storageError?.let { return it }
    if (state.demoMode) return "Demo · Simulated ride"
    if (!hasLocation) return "Allow location to find your position"
    if (!hasPreciseLocation) return "Precise location is required to record"
    state.locationStatus?.let { return it }
    val base = when {
        state.currentPoint == null -> "Finding your location…"
        // An accuracy above 50 m counts as approximate and outranks the recording state.
        state.currentPoint.accuracyMeters > 50f -> "Approximate location · Waiting for GPS"
        state.recording -> "Recording"
        state.statusMessage == "Waiting for movement" -> "Waiting for movement"
        state.statusMessage == "Ride ended" -> "Ride ended"
        else -> null
    }
    val bike = when (state.connectionState) {
        BikeConnectionState.UNAVAILABLE -> "Bike unavailable"
        BikeConnectionState.DISCONNECTED -> "Bike disconnected"
        BikeConnectionState.SCANNING -> "Finding bike…"
        BikeConnectionState.CONNECTING -> "Connecting to bike…"
        BikeConnectionState.CONNECTED -> state.bikeName ?: "Bike connected"
    }
    // listOfNotNull drops a null base, so in that case only the bike phrase is shown.
    return listOfNotNull(base, bike).joinToString(" · ")
}
