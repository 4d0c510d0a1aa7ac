/*
 * Sets up MapLibre and gives it an OkHttp client for its HTTP requests, then initializes the ride
 * and radar stores. The client's interceptor answers the map style request and two glyph ranges
 * from bundled assets. It sends every other request to the network with a User-Agent header added.
 */
package pub.chirp.trekghostrider

import android.app.Application
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.maplibre.android.MapLibre
import org.maplibre.android.module.http.HttpRequestUtil
import pub.chirp.trekghostrider.maps.MAP_STYLE_URI
import pub.chirp.trekghostrider.radar.RadarStore
import pub.chirp.trekghostrider.ride.RideRepository

class GhostriderApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MapLibre.getInstance(this)
        HttpRequestUtil.setOkHttpClient(
            OkHttpClient.Builder()
                // Answer the map style and glyph requests from bundled assets; all else goes to the network.
                .addInterceptor { chain ->
                    val request = chain.request()
                    // The last path segment names the glyph file, so a request ending in
                    // 256-511.pbf is read from asset fonts/256-511.pbf. Only the two listed ranges
                    // are bundled; any other range goes to the network.
                    val fileName = request.url.pathSegments.last()
                    // The style match compares the whole URL string, so the same URL with an added
                    // query parameter would not match and would go to the network.
                    val isStyle = request.url.toString() == MAP_STYLE_URI
                    val isFont = request.url.host == "protomaps.github.io" &&
                        fileName in setOf("0-255.pbf", "256-511.pbf")
                    val localBody = when {
                        isStyle -> assets.open("cycling-style.json").use { it.readBytes() }
                        isFont -> assets.open("fonts/$fileName").use { it.readBytes() }
                        else -> null
                    }
                    if (localBody != null) {
                        // Builds a 200 response locally with a cache lifetime of 604800 seconds,
                        // which is seven days. Its content type depends on whether the style or a
                        // glyph file matched.
                        Response.Builder()
                            .request(request)
                            .protocol(Protocol.HTTP_1_1)
                            .code(200)
                            .message("OK")
                            .header("Cache-Control", "max-age=604800")
                            .body(
                                localBody.toResponseBody(
                                    (if (isStyle) "application/json" else "application/x-protobuf")
                                        .toMediaType(),
                                ),
                            )
                            .build()
                    } else {
                        // Requests not served from assets get a User-Agent built from the build's
                        // version name and application id.
                        chain.proceed(
                            request.newBuilder()
                                .header(
                                    "User-Agent",
                                    "Ghostrider/${BuildConfig.VERSION_NAME} (${BuildConfig.APPLICATION_ID}; https://www.maker.example)",
                                )
                                .build(),
                        )
                    }
                }
                .build(),
        )
        RideRepository.initialize(this)
        RadarStore.initialize(this)
    }
}
