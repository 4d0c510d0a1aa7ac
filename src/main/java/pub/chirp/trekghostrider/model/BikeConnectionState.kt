/*
 * Enumerates the bike link's states, from unavailable through connected or disconnected.
 */
package pub.chirp.trekghostrider.model

enum class BikeConnectionState {
    UNAVAILABLE,
    SCANNING,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
}
