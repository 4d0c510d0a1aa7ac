// Stand-in for MapLibre Native's HTTP module: keeps the client that style requests go through.
package org.maplibre.android.module.http

import okhttp3.OkHttpClient

object HttpRequestUtil {
    internal var client: OkHttpClient = OkHttpClient()

    @JvmStatic
    fun setOkHttpClient(client: OkHttpClient?) {
        this.client = client ?: OkHttpClient()
    }
}
