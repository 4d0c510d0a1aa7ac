/*
 * Holds the most recent bike readings, all null by default, along with nanosecond timestamps for
 * the last frame and for the last speed, drive, assist, battery and odometer updates.
 */
package pub.chirp.trekghostrider.model

data class BikeTelemetry(
    val bikeSpeedKmh: Double? = null,
    val cadenceRpm: Double? = null,
    val riderPowerWatts: Double? = null,
    val assistLevel: Int? = null,
    val assistSettingPercent: Int? = null,
    val batteryPercent: Int? = null,
    val estimatedRangeKm: Int? = null,
    val odometerKm: Double? = null,
    val lightOn: Boolean? = null,
    val lastFrameElapsedNanos: Long? = null,
    // Receipt time of the last update per metric.
    val speedAtNanos: Long? = null,
    val driveAtNanos: Long? = null,
    val assistAtNanos: Long? = null,
    val batteryAtNanos: Long? = null,
    val odometerAtNanos: Long? = null,
)
