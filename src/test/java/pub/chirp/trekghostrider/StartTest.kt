/*
 * Checks that the app starts to its main screen and how the HTTP client that MapLibre uses answers
 * map requests. The style and font URLs get bytes identical to the bundled assets. Any other URL
 * goes out on the network, and a throwaway local server records the User-Agent it carries.
 */
package pub.chirp.trekghostrider

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.module.http.HttpRequestUtil
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ridePermissions).around(compose)

    @Test
    fun startsToTheMainScreen() {
        compose.onNodeWithText("GHOSTRIDER").assertExists()
        compose.onNodeWithText("Start ride").assertExists()
    }

    @Test
    fun mapRequestsAreAnsweredFromAssetsOrSentWithTheUserAgent() {
        fun get(url: String) = HttpRequestUtil.client.newCall(Request.Builder().url(url).build()).execute()
        // The .invalid top-level domain never resolves, so a body that matches the asset can only
        // have come from the assets.
        val style = get("https://maps.ghostrider.invalid/cycling-style-v1.json")
        assertEquals("application/json", style.body!!.contentType().toString())
        assertArrayEquals(app.assets.open("cycling-style.json").readBytes(), style.body!!.bytes())
        assertArrayEquals(
            app.assets.open("fonts/256-511.pbf").readBytes(),
            get("https://protomaps.github.io/basemaps-assets/fonts/Noto%20Sans%20Regular/256-511.pbf").body!!.bytes(),
        )
        var agent: String? = null
        // Port 0 lets the system pick a free port on the loopback address only; the handler keeps
        // the User-Agent header and answers 204 with no body (length -1).
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { agent = it.requestHeaders.getFirst("User-Agent"); it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        // The server is stopped in finally, so a failing request does not leave it bound.
        try {
            get("http://localhost:${server.address.port}/tiles/1/2/3.pbf").close()
        } finally {
            server.stop(0)
        }
        // The exact string pins the app's version name and package into the agent.
        assertEquals("Ghostrider/0.5.9 (pub.chirp.trekghostrider; https://www.maker.example)", agent)
    }
}
