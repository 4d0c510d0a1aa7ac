/*
 * Formats kilometre-per-hour, metre and metre-per-second readings as text in the chosen unit
 * system. Each function checks for METRIC and otherwise converts to imperial. Locale.US keeps the
 * decimal separator a dot whatever the device locale.
 */
package pub.chirp.trekghostrider.ui

import java.util.Locale
import kotlin.math.roundToInt

enum class DisplayUnits {
    IMPERIAL,
    METRIC;

    fun speed(kmh: Double): String =
        if (this == METRIC) "%.1f km/h".format(Locale.US, kmh)
        else "%.1f mph".format(Locale.US, kmh / 1.609344)

    fun distance(meters: Double): String =
        if (this == METRIC) "%.2f km".format(Locale.US, meters / 1_000.0)
        else "%.2f mi".format(Locale.US, meters / 1_609.344)

    fun range(km: Double): String =
        if (this == METRIC) "%.0f km".format(Locale.US, km) else "%.0f mi".format(Locale.US, km / 1.609344)

    fun verticalSpeed(metersPerSecond: Double): String {
        // Rounded to whole steps: 1 m/min or 5 ft/min.
        val step = if (this == METRIC) 1 else 5
        // Worked example: 0.5 m/s in IMPERIAL is 30 m/min, 98.43 ft/min, 19.69 steps, rounded to
        // 20, so "+100 ft/min"; in METRIC it shows "+30 m/min".
        val display = (metersPerSecond * 60 / (if (this == METRIC) 1.0 else 0.3048) / step)
            .roundToInt() * step
        val unit = if (this == METRIC) "m/min" else "ft/min"
        // Positive values get an explicit plus sign, negative ones already carry a minus from
        // toString, and zero gets no sign.
        val value = when {
            display == 0 -> "0"
            display > 0 -> "+$display"
            else -> display.toString()
        }
        return "$value $unit"
    }
}
