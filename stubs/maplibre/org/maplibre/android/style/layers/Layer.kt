// Stand-in for MapLibre Native's style layers: each keeps the properties last set on it.
package org.maplibre.android.style.layers

open class Layer(val id: String) {
    val properties = linkedMapOf<String, Any?>()
    var maxZoom = 24f

    fun setProperties(vararg values: PropertyValue<*>) {
        // Only records values by name; nothing is applied to a renderer, unlike MapLibre.
        values.forEach { properties[it.name] = it.value }
    }
}

class CircleLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class FillLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class PropertyValue<T>(val name: String, val value: T)
