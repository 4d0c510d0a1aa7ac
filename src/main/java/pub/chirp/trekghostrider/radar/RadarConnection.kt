/*
 * Connection states that a radar link can report.
 */
package pub.chirp.trekghostrider.radar

enum class RadarConnection {
    OFF,
    IDLE,
    SELECT,
    SCANNING,
    CONNECTING,
    WAITING,
    LIVE,
    LOST,
    UNAVAILABLE,
    UNSUPPORTED,
    DEMO
}
