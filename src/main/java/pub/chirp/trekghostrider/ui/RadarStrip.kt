/*
 * Draws a narrow vertical rear-radar strip in Compose from a RadarUiState: a settings button with
 * a radar glyph, a status symbol, a track with one dot per target, the nearest distance and a
 * battery glyph. One accent colour is derived from the state and shared by the glyph, the symbol
 * and the distance number. Each drawn element carries its own semantics, so a screen reader hears
 * the status label, target list and battery level rather than bare shapes. radarDistance and
 * radarSpeed turn metric readings into the chosen DisplayUnits for both spoken and visible text.
 */
package pub.chirp.trekghostrider.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import pub.chirp.trekghostrider.radar.RadarAlertGate
import pub.chirp.trekghostrider.radar.RadarConnection
import pub.chirp.trekghostrider.radar.RadarUiState

/** Compact rear-view strip shown on the main screen. */
@Composable
fun RadarStrip(state: RadarUiState, units: DisplayUnits, onSettings: () -> Unit) {
    val color = MaterialTheme.colorScheme
    val behind = MaterialTheme.colorScheme.surfaceVariant
    val mapText = MaterialTheme.colorScheme.onSurface
    val dark = LocalDarkMode.current
    // Warning, danger and hatch colours each have a dark and a light variant, chosen by
    // LocalDarkMode.
    val warningChip = if (dark) Color(0xFFFFC04A) else Color(0xFF8A5800)
    val dangerChip = if (dark) Color(0xFFFF6565) else Color(0xFFBA1A1A)
    val hatchLine = if (dark) Color(0xFFFFD54F) else Color(0xFF997300)
    val hasLiveTarget = state.live && state.targets.isNotEmpty()
    // Order sets precedence: a strip that is not live is always muted, and fast outranks merely
    // having targets. For example, live with two targets and fast false gives warningChip, while
    // live with no targets gives primary.
    val accent = when {
        !state.live -> color.onSurfaceVariant
        state.fast -> dangerChip
        hasLiveTarget -> warningChip
        else -> color.primary
    }
    // Taken from all targets whether or not the state is live, and null on an empty list; it is
    // only shown when live.
    val nearest = state.targets.minByOrNull { it.distanceMeters }
    // The label is always spoken, but targets only when live, and the closing phrase only when a
    // speed exists. For example, one target 3 at 40 m closing at 25 in metric adds "Target 3, 40 m
    // behind. Closing at approximately 25 km/h."
    val description = buildString {
        append("Rear radar. ${state.label}.")
        if (state.live) state.targets.forEach { target ->
            append(" Target ${target.id}, ${radarDistance(target.distanceMeters, units)} behind.")
            target.closingSpeedKmh?.let { append(" Closing at approximately ${radarSpeed(it, units)}.") }
        }
    }

    // Fixed 48 dp wide and the full available height, so every child below is centred in a thin
    // column.
    Surface(
        modifier = Modifier
            .width(48.dp)
            .fillMaxHeight(),
        color = behind,
        contentColor = mapText,
    ) {
        Column(
            modifier = Modifier.padding(vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Opens the radar settings.
            IconButton(onClick = onSettings, modifier = Modifier.size(48.dp).semantics {
                contentDescription = "Rear radar settings. ${state.label}"
            }) {
                // Radar glyph: two range circles + a sweep line + origin dot.
                Canvas(Modifier.size(24.dp)) {
                    val c = Offset(size.width / 2f, size.height / 2f)
                    drawCircle(accent, radius = size.width * 0.44f, center = c,
                        style = Stroke(1.5.dp.toPx()))
                    drawCircle(accent.copy(alpha = 0.6f), radius = size.width * 0.23f, center = c,
                        style = Stroke(1.dp.toPx()))
                    drawLine(accent, c, Offset(size.width * 0.8f, size.height * 0.2f), 2.dp.toPx())
                    drawCircle(accent, radius = 2.dp.toPx(), center = c)
                }
            }
            if (state.connection == RadarConnection.DEMO) {
                Text("DEMO", style = MaterialTheme.typography.labelSmall)
            }
            // Status symbol; the label is its spoken description.
            Text(
                text = radarStripSymbol(state),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = accent,
                modifier = Modifier.clearAndSetSemantics { this.contentDescription = state.label },
            )
            // weight(1f) gives the track all height left over after the button, symbol, distance
            // and battery.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 6.dp, vertical = 8.dp)
                    .semantics { contentDescription = description },
            ) {
                // Without a live feed the track shows a diagonal hatch instead of targets and
                // returns early.
                if (!state.live) {
                    clipRect(0f, 0f, size.width, size.height) {
                        // Starting one height to the left lets lines that begin off-canvas still
                        // cross the lower-left corner. Each line rises by the full height over an
                        // equal width, so it runs at 45 degrees, 12 dp apart, and clipRect trims
                        // the overhang.
                        var x = -size.height
                        while (x < size.width) {
                            drawLine(
                                hatchLine,
                                Offset(x, size.height), Offset(x + size.height, 0f),
                                strokeWidth = 2.dp.toPx(),
                            )
                            x += 12.dp.toPx()
                        }
                    }
                    return@Canvas
                }
                val cx = size.width / 2f
                val top = 12.dp.toPx()
                // coerceAtLeast keeps bottom at or below top when the canvas is shorter than 24
                // dp, so the track length is never negative.
                val bottom = (size.height - 12.dp.toPx()).coerceAtLeast(top)
                drawLine(
                    accent.copy(alpha = 0.4f),
                    Offset(cx, top), Offset(cx, bottom),
                    strokeWidth = 5.dp.toPx(),
                )
                // Rider marker at top.
                val bike = Path().apply {
                    // Triangle with its apex at the canvas top and its 12 dp base on the track
                    // start.
                    moveTo(cx, 0f)
                    lineTo(cx - 6.dp.toPx(), top)
                    lineTo(cx + 6.dp.toPx(), top)
                    close()
                }
                drawPath(bike, mapText)
                if (!state.live) return@Canvas
                state.targets.forEach { target ->
                    val dist = (target.distanceMeters / 160f).coerceIn(0.04f, 1f)
                    val dotY = top + (bottom - top) * dist
                    // A wider disc in the background colour under each dot leaves a gap that
                    // separates the dot from the track line and from overlapping dots.
                    drawCircle(
                        behind,
                        radius = 8.dp.toPx(),
                        center = Offset(cx, dotY),
                    )
                    // A missing closing speed counts as 0, so that target gets the warning colour.
                    // At or above FAST_CLOSING_KMH it gets the danger colour plus the outer ring
                    // drawn below.
                    drawCircle(
                        if ((target.closingSpeedKmh ?: 0) >= RadarAlertGate.FAST_CLOSING_KMH) dangerChip else warningChip,
                        radius = 6.dp.toPx(), center = Offset(cx, dotY),
                    )
                    if ((target.closingSpeedKmh ?: 0) >= RadarAlertGate.FAST_CLOSING_KMH) {
                        drawCircle(mapText, radius = 9.dp.toPx(), center = Offset(cx, dotY), style = Stroke(2.dp.toPx()))
                    }
                }
            }
            if (state.live && nearest != null) {
                // Number and unit are split across two lines to fit the 48 dp width. Semantics are
                // replaced so the pair is spoken once as a full sentence.
                Column(
                    modifier = Modifier.clearAndSetSemantics {
                        contentDescription = "Nearest target ${radarDistance(nearest.distanceMeters, units)} behind"
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = if (units == DisplayUnits.METRIC) "${nearest.distanceMeters}" else "${(nearest.distanceMeters / 0.3048).roundToInt()}",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = accent, maxLines = 1,
                    )
                    Text(
                        text = if (units == DisplayUnits.METRIC) "m" else "ft",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The whole battery glyph is omitted when no percentage is known.
            state.batteryPercent?.let { percent ->
                // Canvas-drawn battery glyph (fill level tracks the percentage).
                Canvas(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .size(width = 24.dp, height = 12.dp)
                        .semantics {
                            contentDescription = "Radar battery $percent percent"
                        },
                ) {
                    // At 20 percent or below the entire glyph, outline included, switches to the
                    // warning colour.
                    val low = percent <= 20
                    val fillColor = if (low) warningChip else mapText
                    val capW = 3.dp.toPx()
                    // The body excludes the 3 dp terminal cap, which sits at the right edge over
                    // the middle third of the height.
                    val body = size.width - capW
                    drawRect(fillColor, size = Size(body, size.height), style = Stroke(1.dp.toPx()))
                    drawRect(fillColor, topLeft = Offset(body, size.height / 3f), size = Size(capW, size.height / 3f))
                    // The fill is inset 2 dp on every side and scales with percent. On the 24 dp
                    // glyph at 50 percent, body 21 dp minus 4 dp gives 17 dp, filled to 8.5 dp.
                    drawRect(fillColor, topLeft = Offset(2.dp.toPx(), 2.dp.toPx()), size = Size((body - 4.dp.toPx()) * percent / 100f, size.height - 4.dp.toPx()))
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Live and demo states show the target count, prefixed with "!" when fast; for example, two
 * targets while fast show "! 2".
 */
private fun radarStripSymbol(state: RadarUiState): String = when (state.connection) {
    RadarConnection.OFF -> "○"
    RadarConnection.IDLE -> "Ⅱ"
    RadarConnection.SELECT -> "+"
    RadarConnection.SCANNING,
    RadarConnection.CONNECTING,
    RadarConnection.WAITING -> "…"
    RadarConnection.LOST,
    RadarConnection.UNAVAILABLE,
    RadarConnection.UNSUPPORTED -> "!"
    RadarConnection.LIVE,
    RadarConnection.DEMO -> if (state.fast) "! ${state.targets.size}" else state.targets.size.toString()
}

/**
 * Imperial output divides by 0.3048 m per foot and rounds: 100 m gives 328 ft.
 */
fun radarDistance(meters: Int, units: DisplayUnits): String = if (units == DisplayUnits.METRIC) "$meters m"
else "${(meters / 0.3048).roundToInt()} ft"

/**
 * Imperial output divides by 1.609344 km per mile and rounds: 50 km/h gives 31 mph.
 */
fun radarSpeed(kmh: Int, units: DisplayUnits): String = if (units == DisplayUnits.METRIC) "$kmh km/h"
else "${(kmh / 1.609344).roundToInt()} mph"
