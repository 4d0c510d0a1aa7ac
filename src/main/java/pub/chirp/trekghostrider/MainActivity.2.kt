package pub.chirp.trekghostrider

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pub.chirp.trekghostrider.model.RideUiState

// Dropdown menu items of the ghostrider screen; each one closes the menu before acting.
@Composable
private fun ColumnScope.GhostriderMenuItems(
    settingsOpen: MutableState<Boolean>,
    infoPage: MutableState<String>,
    permissionsGranted: Boolean,
    state: RideUiState,
    onDemo: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(text = { Text("Settings") }, onClick = { menuOpen.value = false; settingsOpen.value = true })
    // infoPage holds the title of the page to show, here "About" and below "Help".
    DropdownMenuItem(text = { Text("About") }, onClick = { menuOpen.value = false; infoPage.value = "About" })
    DropdownMenuItem(text = { Text("Help") }, onClick = { menuOpen.value = false; infoPage.value = "Help" })
    // Only enabled with permissions granted and while not recording.
    DropdownMenuItem(
        text = { Text("Demo (replay test ride)") },
        onClick = { menuOpen.value = false; onDemo() },
        enabled = permissionsGranted && !state.recording,
    )
}

/**
 * The counter bumps on every click, even without a location, so each click gives a new value that
 * repeated clicks can be told apart by; permissions are requested only when no location is known
 * yet.
 */
private fun onRecenterClicked(
    hasLocation: Boolean,
    onGrantPermissions: () -> Unit,
    recenter: MutableState<Int>,
) {
    // Bumping the counter requests a re-centre of the map.
    recenter.value = recenter.value + 1
    // Without a location yet, ask for the permissions again.
    if (!hasLocation) onGrantPermissions()
}
