/*
 * Alert kinds that RadarAlertGate.update can return when the radar link or its targets change.
 */
package pub.chirp.trekghostrider.radar

enum class RadarAlert {
    APPROACHING,
    FAST,
    LOST
}
