// Stand-in for MapLibre Native's Android SDK (org.maplibre.android.*), whose native renderer and
// offline tile store can't run here: only the members Ghostrider calls, in plain Kotlin.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
