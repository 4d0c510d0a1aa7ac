package pub.chirp.trekghostrider

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pub.chirp.trekghostrider.radar.RadarUiState
import pub.chirp.trekghostrider.ui.DisplayUnits

// State readers and writers used by GhostriderScreen, plus the update-check click handler.
private fun readRadar(radar: State<RadarUiState>): RadarUiState = radar.value

private fun readUnits(units: MutableState<DisplayUnits>): DisplayUnits = units.value
private fun writeUnits(units: MutableState<DisplayUnits>, value: DisplayUnits) { units.value = value }

private fun readGhostDetailsOpen(ghostDetailsOpen: MutableState<Boolean>): Boolean = ghostDetailsOpen.value
private fun writeGhostDetailsOpen(ghostDetailsOpen: MutableState<Boolean>, value: Boolean) { ghostDetailsOpen.value = value }

private fun readRadarControlsOpen(radarControlsOpen: MutableState<Boolean>): Boolean = radarControlsOpen.value
private fun writeRadarControlsOpen(radarControlsOpen: MutableState<Boolean>, value: Boolean) { radarControlsOpen.value = value }

private fun readSettingsOpen(settingsOpen: MutableState<Boolean>): Boolean = settingsOpen.value
private fun writeSettingsOpen(settingsOpen: MutableState<Boolean>, value: Boolean) { settingsOpen.value = value }

private fun readInfoPage(infoPage: MutableState<String?>): String? = infoPage.value
private fun writeInfoPage(infoPage: MutableState<String?>, value: String?) { infoPage.value = value }

private fun readRevisionDialog(revisionDialog: MutableState<Boolean>): Boolean = revisionDialog.value
private fun writeRevisionDialog(revisionDialog: MutableState<Boolean>, value: Boolean) { revisionDialog.value = value }

private fun readRevisionDraft(revisionDraft: MutableState<String>): String = revisionDraft.value
private fun writeRevisionDraft(revisionDraft: MutableState<String>, value: String) { revisionDraft.value = value }

private fun readMenuOpen(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value
private fun writeMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) { menuOpen.value = value }

private fun readUpdateMessage(updateMessage: MutableState<String?>): String? = updateMessage.value
/**
 * This writer is internal rather than private, so code elsewhere in the module can set the
 * message.
 */
internal fun writeUpdateMessage(updateMessage: MutableState<String?>, value: String?) { updateMessage.value = value }

internal fun readUpdateAvailable(updateAvailable: MutableState<Boolean>): Boolean = updateAvailable.value
/**
 * This is internal so other files in the module can read and write this flag.
 */
internal fun writeUpdateAvailable(updateAvailable: MutableState<Boolean>, value: Boolean) { updateAvailable.value = value }

private fun readCheckingUpdate(checkingUpdate: MutableState<Boolean>): Boolean = checkingUpdate.value
/**
 * This is internal so other files in the module can clear this flag.
 */
internal fun writeCheckingUpdate(checkingUpdate: MutableState<Boolean>, value: Boolean) { checkingUpdate.value = value }

private fun readRecenter(recenter: MutableState<Int>): Int = recenter.value
private fun writeRecenter(recenter: MutableState<Int>, value: Int) { recenter.value = value }

// Marks the check as running, then starts the update check in the screen's coroutine scope.
private fun onCheckUpdatesClicked(
    scope: CoroutineScope,
    checkingUpdate: MutableState<Boolean>,
    updateAvailable: MutableState<Boolean>,
    updateMessage: MutableState<String?>,
) {
  // The flag is set before launching, so it already reads true when this click handler returns.
  // With the default start, launch schedules the block and does not run it in place.
  writeCheckingUpdate(checkingUpdate, true)
  // checkUpdatesJob is called here, on the click, to build the block. Only the block it returns
  // runs inside the coroutine, which is tied to the given scope.
  scope.launch(block = checkUpdatesJob(updateAvailable, updateMessage, checkingUpdate))
}
