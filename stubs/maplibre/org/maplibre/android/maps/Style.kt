// Stand-in for MapLibre Native's style: the layers and sources of the loaded style JSON, plus
// those added by code, found by id.
package org.maplibre.android.maps

import org.json.JSONObject
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val uri: String, json: JSONObject) {
    private val layers = linkedMapOf<String, Layer>()
    private val sources = linkedMapOf<String, Source>()

    init {
        json.optJSONObject("sources")?.keys()?.forEach { sources[it] = Source(it) }
        json.optJSONArray("layers")?.let { array ->
            for (index in 0 until array.length()) array.getJSONObject(index).getString("id").let { layers[it] = Layer(it) }
        }
    }

    fun addSource(source: Source) {
        // Throws IllegalStateException on a duplicate id, where MapLibre throws
        // CannotAddSourceException.
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        // IllegalStateException here too, not MapLibre's CannotAddLayerException.
        check(layer.id !in layers) { "Layer ${layer.id} already exists" }
        layers[layer.id] = layer
    }

    fun getLayer(id: String): Layer? = layers[id]

    fun getSource(id: String): Source? = sources[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    class Builder {
        var uri: String? = null
            private set

        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
