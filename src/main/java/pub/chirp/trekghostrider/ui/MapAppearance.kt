/*
 * Recolors named layers of a loaded map style for light or dark display and leaves every layer it
 * does not name untouched. Each lookup is null-safe, so a style without a given layer id simply
 * skips that layer. Because the function only sets properties, it can run again whenever the mode
 * flips to repaint the same layers.
 */
package pub.chirp.trekghostrider.ui

import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory.backgroundColor
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillOutlineColor
import org.maplibre.android.style.layers.PropertyFactory.hillshadeAccentColor
import org.maplibre.android.style.layers.PropertyFactory.hillshadeHighlightColor
import org.maplibre.android.style.layers.PropertyFactory.hillshadeShadowColor
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.textColor
import org.maplibre.android.style.layers.PropertyFactory.textHaloColor

/**
 * The argument order is light first and dark second, so true.color("#fff", "#000") yields "#000"
 * and false yields "#fff".
 */
private fun Boolean.color(light: String, dark: String) = if (this) dark else light
fun applyMapAppearance(style: Style, dark: Boolean) {
    style.getLayer("cached-areas-fill")?.setProperties(fillColor(dark.color("#268b86", "#55dccc")))
    style.getLayer("cached-areas-outline")?.setProperties(lineColor(dark.color("#18756f", "#55dccc")))
    style.getLayer("background")?.setProperties(backgroundColor(dark.color("#f1eee5", "#17211f")))
    style.getLayer("land")?.setProperties(fillColor(dark.color("#c8d9b7", "#253d30")))
    style.getLayer("parks")?.setProperties(fillColor(dark.color("#b9d7a4", "#2b4935")))
    // The water and ocean layers share one fill color, so they look uniform wherever the style
    // draws either one.
    listOf("water", "ocean").forEach { id ->
        style.getLayer(id)?.setProperties(fillColor(dark.color("#9bcbd7", "#203f50")))
    }
    // Shadow and highlight colors are given as single-entry arrays.
    style.getLayer("relief")?.setProperties(
        hillshadeShadowColor(Expression.literal(arrayOf(dark.color("#68765b", "#0c1712")))),
        hillshadeHighlightColor(Expression.literal(arrayOf(dark.color("#ffffff", "#53665a")))),
        hillshadeAccentColor(dark.color("#a0a584", "#34483c"))
    )
    style.getLayer("buildings")?.setProperties(
        fillColor(dark.color("#dbd6c9", "#34413c")),
        fillOutlineColor(dark.color("#cbc5b7", "#46534d"))
    )
    style.getLayer("road-outline")?.setProperties(lineColor(dark.color("#b8b6a9", "#111a17")))
    // This raw match expression gives features whose class property is motorway, trunk or primary
    // the first color and gives all other roads the second. The chosen hex strings are placed
    // inside quotes so that they become JSON string literals.
    style.getLayer("roads")?.setProperties(lineColor(Expression.raw(
        "[\"match\",[\"get\",\"class\"],[\"motorway\",\"trunk\",\"primary\"]," +
        "\"${dark.color("#f3d59e", "#a48b60")}\",\"${dark.color("#fffdf6", "#65736d")}\"]"
    )))
    style.getLayer("paths")?.setProperties(lineColor(dark.color("#9d8260", "#b49a76")))
    style.getLayer("cycling")?.setProperties(lineColor(dark.color("#268b86", "#55b9ae")))
    style.getLayer("cycling-inlay")?.setProperties(lineColor(dark.color("#d6f4e8", "#b8e3d3")))
    // Both label layers get the same text and halo pair, and the halo follows the background tone
    // so that text stays legible in either mode.
    listOf("road-names", "places").forEach { id ->
        style.getLayer(id)?.setProperties(
            textColor(dark.color("#34423a", "#f0f4ed")),
            textHaloColor(dark.color("#fffdf6", "#17211f"))
        )
    }
    style.getLayer("history-layer")?.setProperties(lineColor(dark.color("#727f79", "#afbbb3")))
    style.getLayer("current-track-layer")?.setProperties(lineColor(dark.color("#007c5c", "#35edb3")))
    // The casing takes a color that contrasts with the track line above, so the track stays
    // visible over any base layer.
    style.getLayer("current-track-casing")?.setProperties(lineColor(dark.color("#edfff6", "#123e38")))
    // The ghost marker is a circle layer, so it is styled through circle fill and stroke rather
    // than line color.
    style.getLayer("ghost-layer")?.setProperties(
        circleColor(dark.color("#7240be", "#b79cff")),
        circleStrokeColor(dark.color("#ffffff", "#221833"))
    )
}
