// Stand-in for MapLibre Native's offline tile store: regions (definition, metadata, state) are
// kept as JSON in the store file mbgl-offline.db, so they survive restarts. No tile is fetched.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.storage.FileSource

class OfflineManager private constructor(private val context: Context) {
    /**
     * MapLibre keeps an SQLite database at this path; here the file holds plain JSON.
     */
    private val file = File(FileSource.getResourcesCachePath(context), "mbgl-offline.db")
    internal val handler = Handler(Looper.getMainLooper())
    private val regions = linkedMapOf<Long, OfflineRegion>()
    private var nextId = 1L

    init {
        if (file.exists()) {
            val stored = JSONObject(file.readText())
            nextId = stored.getLong("nextId")
            val array = stored.getJSONArray("regions")
            for (index in 0 until array.length()) {
                val region = array.getJSONObject(index)
                val bounds = region.getJSONArray("bounds")
                regions[region.getLong("id")] = OfflineRegion(
                    this,
                    region.getLong("id"),
                    OfflineTilePyramidRegionDefinition(
                        region.getString("styleURL"),
                        LatLngBounds.from(bounds.getDouble(0), bounds.getDouble(1), bounds.getDouble(2), bounds.getDouble(3)),
                        region.getDouble("minZoom"),
                        region.getDouble("maxZoom"),
                        region.getDouble("pixelRatio").toFloat(),
                    ),
                    Base64.decode(region.getString("metadata"), Base64.NO_WRAP),
                    region.getLong("completedTiles"),
                )
            }
        }
    }

    /**
     * No callback's onError is ever called here, unlike MapLibre, which reports failures.
     */
    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        val list = regions.values.toTypedArray()
        handler.post { callback.onList(list) }
    }

    fun createOfflineRegion(definition: OfflineRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback) {
        val region = OfflineRegion(this, nextId++, definition, metadata, 0)
        regions[region.id] = region
        save()
        handler.post { callback.onCreate(region) }
    }

    fun resetDatabase(callback: FileSourceCallback) {
        regions.values.forEach { it.setDownloadState(OfflineRegion.STATE_INACTIVE) }
        regions.clear()
        file.delete()
        handler.post { callback.onSuccess() }
    }

    internal fun remove(region: OfflineRegion) {
        regions.remove(region.id)
        save()
    }

    /**
     * Rewrites the whole store at once on the calling thread, often the main one; MapLibre does
     * its database work off that thread.
     */
    internal fun save() {
        val array = JSONArray()
        regions.values.forEach { region ->
            val definition = region.definition
            val bounds = definition.bounds!!
            array.put(
                JSONObject()
                    .put("id", region.id)
                    .put("styleURL", definition.styleURL)
                    .put("bounds", JSONArray(listOf(bounds.latitudeNorth, bounds.longitudeEast, bounds.latitudeSouth, bounds.longitudeWest)))
                    .put("minZoom", definition.minZoom)
                    .put("maxZoom", definition.maxZoom)
                    .put("pixelRatio", definition.pixelRatio.toDouble())
                    .put("metadata", Base64.encodeToString(region.metadata, Base64.NO_WRAP))
                    .put("completedTiles", region.completedTiles),
            )
        }
        file.parentFile?.mkdirs()
        file.writeText(JSONObject().put("nextId", nextId).put("regions", array).toString())
    }

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    interface FileSourceCallback {
        fun onSuccess()
        fun onError(message: String)
    }

    companion object {
        private var instance: OfflineManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager =
            instance?.takeIf { it.context === context.applicationContext }
                ?: OfflineManager(context.applicationContext).also { instance = it }
    }
}
