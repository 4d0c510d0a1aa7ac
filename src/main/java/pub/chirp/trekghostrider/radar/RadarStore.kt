/*
 * Holds the app-wide radar UI state as a StateFlow, with settings mirrored from the private
 * "radar" preferences. initialize must run first, because every setting call reads or writes the
 * lateinit preferences. Setting calls write a key and then call refreshSettings, so the state
 * picks up the new values. Connection, target and battery updates change only the flow.
 */
package pub.chirp.trekghostrider.radar

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RadarStore {
    private val mutableState = MutableStateFlow<RadarUiState>(RadarUiState())
    val state: StateFlow<RadarUiState> = mutableState.asStateFlow()
    lateinit var preferences: SharedPreferences
        private set

    fun initialize(context: Context) {
        preferences = context.getSharedPreferences("radar", Context.MODE_PRIVATE)
        refreshSettings()
        connection(if (state.value.enabled) RadarConnection.IDLE else RadarConnection.OFF)
    }

    /**
     * Reloads enabled (default false), sound (default true) and the selected device, and keeps
     * connection, targets, battery and devices as they are.
     */
    fun refreshSettings() {
        mutableState.value = state.value.copy(
            enabled = preferences.getBoolean("enabled", false),
            sound = preferences.getBoolean("sound", true),
            selected = preferences.getString("address", null)?.let {
                RadarDevice(it, preferences.getString("name", "Varia") ?: "Varia")
            }
        )
    }

    fun enable(enabled: Boolean) {
        preferences.edit().putBoolean("enabled", enabled).apply()
        refreshSettings()
        // Re-enabling moves only OFF to IDLE, so a live or demo connection is left as it is.
        if (!enabled) connection(RadarConnection.OFF)
        else if (state.value.connection == RadarConnection.OFF) connection(RadarConnection.IDLE)
    }

    fun sound(enabled: Boolean) {
        preferences.edit().putBoolean("sound", enabled).apply()
        refreshSettings()
    }

    fun select(device: RadarDevice) {
        preferences.edit()
            .putString("address", device.address)
            .putString("name", device.name)
            .putBoolean("enabled", true)
            .putLong("selection", preferences.getLong("selection", 0) + 1)
            .apply()
        refreshSettings()
    }

    fun forget() {
        preferences.edit()
            .remove("address")
            .remove("name")
            .putBoolean("enabled", false)
            .apply()
        refreshSettings()
        connection(RadarConnection.OFF)
    }

    /**
     * Any connection change clears targets and battery, so old readings never outlive a state
     * change.
     */
    fun connection(connection: RadarConnection) {
        mutableState.value = state.value.copy(
            connection = connection,
            targets = emptyList(),
            batteryPercent = null
        )
    }
    /**
     * Keeps the battery value, unlike connection.
     */
    fun targets(targets: List<RadarTarget>, demo: Boolean = false) {
        mutableState.value = state.value.copy(
            connection = if (demo) RadarConnection.DEMO else RadarConnection.LIVE,
            targets = targets
        )
    }

    fun battery(percent: Int) {
        // Out-of-range readings keep the previous battery value.
        if (percent in 0..100) mutableState.value = state.value.copy(batteryPercent = percent)
    }
    fun devices(devices: List<RadarDevice>) {
        mutableState.value = state.value.copy(devices = devices)
    }
}
