/*
 * Shows a full-screen information page for the app, which shows licence and credit text when page
 * is "About" and a usage guide for any other value. The caller passes the title, the version
 * string and onDismiss. The back gesture and the Close button both call onDismiss. The screen
 * keeps no visibility state of its own, so it stays on screen until the caller stops composing it.
 */
package pub.chirp.trekghostrider.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

@Composable
fun AppInfoScreen(
    page: String,
    version: String,
    onDismiss: () -> Unit
) {
    // The URI handler is read during composition so that the link buttons' click lambdas can later
    // open external pages through the platform.
    val links = LocalUriHandler.current
    // While this screen is composed, BackHandler takes the back press and routes it to onDismiss,
    // so back closes the page instead of reaching handlers beneath it.
    BackHandler(onBack = onDismiss)
    // zIndex(2f) draws this surface above siblings in the same parent that have a lower z-index.
    // Together with fillMaxSize and an opaque background colour, it hides whatever lies
    // underneath.
    Surface(modifier = Modifier.fillMaxSize().zIndex(2f), color = MaterialTheme.colorScheme.background) {
        // The order of modifiers matters here. safeDrawingPadding first keeps content clear of
        // system bars and cutouts, then the 20dp padding is added, and scrolling is applied last,
        // so long text scrolls inside the padded area. Children are spaced 16dp apart.
        Column(Modifier.safeDrawingPadding().padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the width that the Close button leaves free,
                // which pushes the button to the right edge.
                Text(page, Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                TextButton(onClick = onDismiss) { Text("Close") }
            }
            // The comparison is exact and case-sensitive: "About" selects the credits, while any
            // other value, such as "about" or "Help", falls through to the guide.
            if (page == "About") {
                // The version is inserted as given after the app name, so a version of "1.2" shows
                // "Ghostrider 1.2".
                Text("Ghostrider $version", style = MaterialTheme.typography.titleLarge)
                Text("Maps and open-source libraries", style = MaterialTheme.typography.titleMedium)
                Text("MapLibre Native renders the map. Map data © OpenStreetMap contributors, available under the Open Database License (ODbL). Vector tiles are provided by OpenFreeMap using the © OpenMapTiles schema. Terrain is provided by Mapterhorn.")
                // Each credit button opens its page through the URI handler when tapped. The label
                // uses the theme's primary colour so it reads as a link.
                TextButton({ links.openUri("https://maplibre.org/maplibre-native/") }) { Text("MapLibre", color = MaterialTheme.colorScheme.primary) }
                TextButton({ links.openUri("https://www.openstreetmap.org/copyright") }) { Text("Map data: OpenStreetMap ODbL", color = MaterialTheme.colorScheme.primary) }
                TextButton({ links.openUri("https://openfreemap.org/") }) { Text("OpenFreeMap vector tiles", color = MaterialTheme.colorScheme.primary) }
                TextButton({ links.openUri("https://mapterhorn.com/attribution/") }) { Text("Terrain: Mapterhorn", color = MaterialTheme.colorScheme.primary) }
                // This line and the four buttons after it credit the libraries named here, each
                // with its licence.
                Text("Built with Kotlin, Kotlin coroutines, AndroidX, Jetpack Compose, Material 3, and OkHttp.")
                TextButton({ links.openUri("https://github.com/JetBrains/kotlin/blob/master/license/README.md") }) { Text("Kotlin, Apache-2.0", color = MaterialTheme.colorScheme.primary) }
                TextButton({ links.openUri("https://github.com/Kotlin/kotlinx.coroutines/blob/master/LICENSE.txt") }) { Text("Kotlin coroutines, Apache-2.0", color = MaterialTheme.colorScheme.primary) }
                TextButton({ links.openUri("https://android.googlesource.com/platform/frameworks/support/+/androidx-main/LICENSE.txt") }) { Text("AndroidX libraries, Apache-2.0", color = MaterialTheme.colorScheme.primary) }
                TextButton({ links.openUri("https://github.com/square/okhttp/blob/master/LICENSE.txt") }) { Text("OkHttp, Apache-2.0", color = MaterialTheme.colorScheme.primary) }
            } else {
                // The guide is static text. Headings use titleMedium, and paragraphs use the
                // default Text style from the surrounding theme.
                Text("Starting a ride", style = MaterialTheme.typography.titleMedium)
                Text("Allow Bluetooth and precise location access, then tap Start ride. Recording begins when you move. Waiting for movement means the app is armed. End ride stops the session and saves any recorded route.")
                Text("Your ghost", style = MaterialTheme.typography.titleMedium)
                Text("Your typical pace becomes your next ghost. Ghostrider uses compatible past rides on the same path and in the same direction to show a typical pace to ride against. During a ride, the ghost status and contributing ride count appear below the ride controls.")
                Text("Map controls", style = MaterialTheme.typography.titleMedium)
                Text("Tap the top-right map icon to cycle through 3D riding direction, 3D north up, 2D north up, and 2D riding direction. The N or direction arrow and 2D/3D badge show the selected mode. Each change resumes following your position.")
                Text("Drag or zoom to explore freely. Tap the location icon at the bottom-right of the map to return to your position in the selected mode. Direction-following turns with your GPS heading while you move; north-up keeps north at the top. Zooming out gradually flattens the 3D view.")
                Text("Tap Cache to download the visible area for riding, including overview zooms, labels and terrain. Cache the rest of map fills an area that is partly saved. Shaded areas when zoomed out are complete downloads. Downloads stay saved until Settings → Delete Cache. Interrupted downloads resume when you tap Cache again.")
                Text("Dashboard", style = MaterialTheme.typography.titleMedium)
                Text("The status below GHOSTRIDER shows location, recording, and bike connection information. Tap a metric to choose what it displays. Use Settings to change units, appearance, radar, or assist configuration.")
            }
        }
    }
}
