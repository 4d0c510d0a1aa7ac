/*
 * Masks stale readings in a BikeTelemetry snapshot and in a TrackPoint speed, using monotonic
 * nanosecond timestamps. Each group of values is kept only while its timestamp is at most 3 s old,
 * or 10 s for battery and odometer. Missing, older or future timestamps turn the value null.
 */
package pub.chirp.trekghostrider.protocol

import pub.chirp.trekghostrider.model.BikeTelemetry
import pub.chirp.trekghostrider.model.TrackPoint

private const val BIKE_TIMEOUT_NANOS = 3_000_000_000L
private const val BATTERY_TIMEOUT_NANOS = 10_000_000_000L

fun BikeTelemetry.freshAt(now: Long): BikeTelemetry {
    // A negative age, where the timestamp lies after now, also counts as stale.
    fun fresh(at: Long?, timeout: Long) = at != null && now - at in 0..timeout
    return copy(
        bikeSpeedKmh = if (fresh(speedAtNanos, BIKE_TIMEOUT_NANOS)) bikeSpeedKmh else null,
        cadenceRpm = if (fresh(driveAtNanos, BIKE_TIMEOUT_NANOS)) cadenceRpm else null,
        riderPowerWatts = if (fresh(driveAtNanos, BIKE_TIMEOUT_NANOS)) riderPowerWatts else null,
        assistLevel = if (fresh(assistAtNanos, BIKE_TIMEOUT_NANOS)) assistLevel else null,
        assistSettingPercent = if (fresh(assistAtNanos, BIKE_TIMEOUT_NANOS)) assistSettingPercent else null,
        lightOn = if (fresh(assistAtNanos, BIKE_TIMEOUT_NANOS)) lightOn else null,
        batteryPercent = if (fresh(batteryAtNanos, BATTERY_TIMEOUT_NANOS)) batteryPercent else null,
        estimatedRangeKm = if (fresh(driveAtNanos, BIKE_TIMEOUT_NANOS)) estimatedRangeKm else null,
        odometerKm = if (fresh(odometerAtNanos, BATTERY_TIMEOUT_NANOS)) odometerKm else null,
    )
}

/**
 * Multiplies m/s by 3.6, so 5 m/s gives 18 km/h; NaN, infinite, negative or stale speeds give
 * null.
 */
fun TrackPoint.freshSpeedKmh(now: Long): Double? =
    speedMetersPerSecond
        ?.takeIf { it.isFinite() && it >= 0f && now - elapsedRealtimeNanos in 0..BIKE_TIMEOUT_NANOS }
        ?.times(3.6)
