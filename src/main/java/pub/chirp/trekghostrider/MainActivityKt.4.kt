package pub.chirp.trekghostrider

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pub.chirp.trekghostrider.model.RideUiState
import pub.chirp.trekghostrider.ride.RideRepository
import pub.chirp.trekghostrider.ui.GhostControls

// Streak readout with the permission / start / stop action, followed by the ghost controls.
@Composable
private fun StreakAndControlsPanel(
    state: RideUiState,
    ghostDetailsOpenState: MutableState<Boolean>,
    permissionsGranted: Boolean,
    onGrantPermissions: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    // Delegating to the caller's state means setting this to false in onDismissDetails closes the
    // details for the caller too.
    var ghostDetailsOpen by ghostDetailsOpenState

    Column(
        modifier = Modifier.padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight takes the row's leftover width, pushing the action button to the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "CURRENT STREAK",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = formatDuration(state.streakElapsedMillis),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Permissions are checked first, so Start and Stop only appear once granted. Stop also
            // shows while the status text is exactly "Waiting for movement", before recording has
            // begun.
            if (!permissionsGranted) {
                Button(onClick = onGrantPermissions) {
                    Text("Grant ride permissions")
                }
            } else if (state.recording || state.statusMessage == "Waiting for movement") {
                TextButton(onClick = onStop) {
                    Text("Stop")
                }
            } else {
                Button(onClick = onStart) {
                    Text("Start ride")
                }
            }
        }
        // Ghost selection goes straight to RideRepository rather than through a parameter of this
        // panel.
        GhostControls(
            state = state,
            onSelectGhost = RideRepository::selectGhost,
            showDetails = ghostDetailsOpen,
            onDismissDetails = { ghostDetailsOpen = false },
        )
    }
}
