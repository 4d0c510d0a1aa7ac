/*
 * Pairing and experiment text that RadarDiagnostics adds to its clipboard summary.
 */
package pub.chirp.trekghostrider.radar

data class RadarDebugStatus(
    val bond: String = "Pairing state unavailable",
    val message: String = "No experiment run",
    val busy: Boolean = false,
    val pairingMessage: String = ""
)
