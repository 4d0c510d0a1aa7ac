// Stand-in for MapLibre Native's PropertyFactory: the style properties Ghostrider sets.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/**
 * Every factory gives a plain PropertyValue, not MapLibre's paint or layout subtypes, and only
 * these properties exist.
 */
object PropertyFactory {
    @JvmStatic fun backgroundColor(value: String) = PropertyValue("background-color", value)
    @JvmStatic fun fillColor(value: String) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun fillOutlineColor(value: String) = PropertyValue("fill-outline-color", value)
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineColor(value: Expression) = PropertyValue("line-color", value)
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun hillshadeShadowColor(value: Expression) = PropertyValue("hillshade-shadow-color", value)
    @JvmStatic fun hillshadeHighlightColor(value: Expression) = PropertyValue("hillshade-highlight-color", value)
    @JvmStatic fun hillshadeAccentColor(value: String) = PropertyValue("hillshade-accent-color", value)
    @JvmStatic fun textColor(value: String) = PropertyValue("text-color", value)
    @JvmStatic fun textHaloColor(value: String) = PropertyValue("text-halo-color", value)
}
