/*
 * Estimates vertical speed in m/s from pressure readings; add turns each accepted reading into
 * altitude, takes the median of the last five, and keeps about six seconds of medians, through
 * which metersPerSecond fits a least-squares slope.
 */
package pub.chirp.trekghostrider.sensors

import kotlin.math.pow

class VerticalSpeedEstimator {
    private data class Sample(val nanos: Long, val altitude: Double)

    private var lastNanos: Long? = null
    /**
     * Last accepted spacing, 50 ms until measured; it scales the window span and the staleness
     * limit.
     */
    private var intervalNanos = 50_000_000L
    private val recent = ArrayDeque<Sample>()
    private val window = ArrayDeque<Sample>()

    fun reset() {
        recent.clear()
        window.clear()
        lastNanos = null
        intervalNanos = 50_000_000L
    }

    fun add(pressureHpa: Double, nanos: Long) {
        if (!pressureHpa.isFinite() || pressureHpa !in 300.0..1_100.0 || nanos < 0L) return
        lastNanos?.let { previous ->
            if (nanos <= previous || nanos - previous < 20_000_000L) return
            // A gap over 3 s drops all history, so the slope never bridges a pause.
            if (nanos - previous > 3_000_000_000L) reset() else intervalNanos = nanos - previous
        }
        lastNanos = nanos
        // Barometric altitude relative to standard sea-level pressure
        val altitude = 44_330.0 * (1.0 - (pressureHpa / 1_013.25).pow(1.0 / 5.255))
        recent.addLast(Sample(nanos, altitude))
        while (recent.size > 5) recent.removeFirst()
        if (recent.size < 5) return
        // Median of the last five samples smooths out pressure spikes
        val median = recent.map { it.altitude }.sorted()[2]
        // Each median takes the middle sample's time, so it lags the newest reading by two
        // samples.
        window.addLast(Sample(recent[2].nanos, median))
        while (window.isNotEmpty() &&
            window.last().nanos - window.first().nanos > maxOf(6_000_000_000L, intervalNanos * 6)
        ) window.removeFirst()
    }

    fun metersPerSecond(nowNanos: Long): Double? {
        val latest = lastNanos ?: return null
        if (nowNanos < latest || nowNanos - latest > maxOf(500_000_000L, intervalNanos * 2) ||
            window.size < 6
        ) return null
        val origin = window.first().nanos
        if (window.last().nanos - origin < 5_800_000_000L) return null
        // Least-squares slope of altitude over time
        val times = window.map { (it.nanos - origin) / 1_000_000_000.0 }
        val meanTime = times.average()
        val meanAltitude = window.map { it.altitude }.average()
        var covariance = 0.0
        var variance = 0.0
        window.forEachIndexed { index, sample ->
            val deltaTime = times[index] - meanTime
            covariance += (sample.altitude - meanAltitude) * deltaTime
            variance += deltaTime * deltaTime
        }
        // Slopes smaller than 0.1 m/s either way are reported as level.
        return (covariance / variance).takeIf { kotlin.math.abs(it) >= 0.1 } ?: 0.0
    }
}
