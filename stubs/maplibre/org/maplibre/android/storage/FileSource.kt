// Stand-in for MapLibre Native's file source: names the folder of the offline store file.
package org.maplibre.android.storage

import android.content.Context

object FileSource {
    @JvmStatic
    fun getResourcesCachePath(context: Context): String = context.filesDir.absolutePath
}
