/*
 * Tests the update check from the Settings menu against a local HTTPS server on loopback port 443.
 * serve() makes a self-signed key pair with keytool and uses it as both the server's key and the
 * client's trust. It installs that as HttpsURLConnection's default socket factory and serves the
 * given JSON at /TrekGhostRider.json. The handler waits on the answered latch, so a test can hold
 * the response while it checks the busy state. One test serves a newer version, one the same
 * version, and one starts no server.
 */
package pub.chirp.trekghostrider

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Serves the update manifest at its own https address, which the hosts file points at this machine. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val folder = TemporaryFolder()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(folder).around(ridePermissions).around(compose)
    private var server: HttpsServer? = null
    /**
     * A zero-count latch's await returns at once; only the test that swaps in a count of one holds
     * the response.
     */
    private var answered = CountDownLatch(0)

    private fun serve(manifest: String) {
        val keys = File(folder.root, "keys.p12")
        // Runs the JDK's own keytool and waits for it, so keys.p12 exists before it is loaded. The
        // name and the SAN entry match the manifest host, so hostname checks pass; the key is
        // valid for two days.
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", keys.path,
            "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA", "-alias", "site",
            "-dname", "CN=www.maker.example", "-ext", "SAN=dns:www.maker.example", "-validity", "2",
        ).inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
        val context = SSLContext.getInstance("TLS")
        // The same store gives the server its certificate and the client its trust, so the
        // self-signed certificate is accepted.
        context.init(
            KeyManagerFactory.getInstance("SunX509").apply { init(store, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers,
            null,
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        // Port 443 is used so an https URL with no port number reaches this server.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/TrekGhostRider.json") { exchange ->
                answered.await()
                val body = manifest.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    @After
    fun stop() { server?.stop(0) }

    private fun checkForUpdates() {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
    }

    /**
     * The dialog appears only after the network answer, so this polls the UI for up to 10 000 ms.
     */
    private fun awaitDialog() = compose.waitUntil(10_000) { compose.onAllNodesWithText("App update").fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun newerVersionOffersTheDownload() {
        answered = CountDownLatch(1)
        serve("""{"versionCode": 18, "versionName": "0.6.0"}""")
        checkForUpdates()
        // One check at a time: while it runs, Settings shows it busy.
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        // While the first check is held by the latch, a second visit to Settings finds the button
        // disabled and labelled "Checking…".
        compose.onNodeWithText("Checking…").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("CLOSE").performScrollTo().performClick()
        // Released only after Settings is closed, so the answer comes back while the main screen
        // is showing.
        answered.countDown()
        awaitDialog()
        compose.onNodeWithText("Version 0.6.0 is available", substring = true).assertExists()
        compose.onNodeWithText("Download update").performClick()
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // "Download update" opens the download link in a VIEW intent.
        assertEquals("https://downloads.example/TrekGhostRider.apk?v=latest", opened.dataString)
    }

    @Test
    fun sameVersionIsUpToDate() {
        // versionCode 17 / 0.5.9 matches the version the app reports, so no update is offered.
        serve("""{"versionCode": 17, "versionName": "0.5.9"}""")
        checkForUpdates()
        awaitDialog()
        compose.onNodeWithText("You’re up to date: Ghostrider 0.5.9.").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("App update").assertDoesNotExist()
    }

    @Test
    fun noServerGivesTheFailureText() {
        // serve() is not called, so nothing listens on port 443, the connection fails and the
        // failure text is shown.
        checkForUpdates()
        awaitDialog()
        compose.onNodeWithText("Couldn’t check for updates. Check your internet connection and try again.").assertExists()
    }
}
