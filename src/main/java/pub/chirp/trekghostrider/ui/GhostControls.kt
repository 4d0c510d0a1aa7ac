/*
 * Renders the ghost-ride status block shown while recording, and a scrollable dialog with the
 * ghost diagnostics when detailsOpen is set. The caller owns the open or closed state, and the
 * dialog only reports back through onDismiss. "Start over" calls onReset and then onDismiss, so
 * the dialog closes once the reset has been requested.
 */
package pub.chirp.trekghostrider.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pub.chirp.trekghostrider.model.BikeConnectionState
import pub.chirp.trekghostrider.model.RideUiState

@Composable
fun GhostControls(
    state: RideUiState,
    onReset: () -> Unit,
    detailsOpen: Boolean,
    onDismiss: () -> Unit
) {
    // Returning here hides everything when not recording, including the dialog even if detailsOpen
    // is true.
    if (!state.recording) return
    Column {
        // Any connection state other than CONNECTED shows the walking-test hint.
        if (state.connectionState != BikeConnectionState.CONNECTED) {
            Text("Walking test · any assist setting", style = MaterialTheme.typography.labelSmall)
        }
        // The contributor count is appended only when it is above zero, for example "· 3 rides",
        // so a ghost with no contributors shows only its status.
        Text(
            state.ghostStatus + if (state.ghostContributors > 0) " · ${state.ghostContributors} rides" else "",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Text("Tap for ghost details", style = MaterialTheme.typography.labelSmall)
    }

    if (detailsOpen) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Ghost details") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(state.ghostStatus, style = MaterialTheme.typography.titleSmall)
                    // The diagnostics can be long, which is why this column scrolls inside the
                    // dialog.
                    Text(state.ghostDiagnostics)
                    Text(
                        "Distance is to the nearest examined route segment, not the moving ghost marker.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            },
            confirmButton = { TextButton({ onDismiss() }) { Text("Close") } },
            dismissButton = { TextButton({ onReset(); onDismiss() }) { Text("Start over") } }
        )
    }
}
