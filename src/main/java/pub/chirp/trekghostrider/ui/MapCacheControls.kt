/*
 * Compose UI for the map cache: a settings panel with the cache size and a delete action, and an
 * on-map button that caches the visible area. rememberMapCache polls MapCache.refresh while the
 * screen is started and returns the current value of the shared MapCache.state flow.
 * MapCacheSettings reads that state itself, while MapCacheButton receives it as a parameter. Both
 * only start actions through MapCache.delete, download and cancel, and then show whatever state
 * those calls publish.
 */
package pub.chirp.trekghostrider.ui

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import pub.chirp.trekghostrider.maps.CACHE_OVERLAY_MAX_ZOOM
import pub.chirp.trekghostrider.maps.CacheCoverage
import pub.chirp.trekghostrider.maps.MapBounds
import pub.chirp.trekghostrider.maps.MapCache
import pub.chirp.trekghostrider.maps.MapCacheState
import pub.chirp.trekghostrider.maps.cacheButtonLabel
import pub.chirp.trekghostrider.maps.cacheCoverage

@Composable
fun rememberMapCache(): MapCacheState {
    // The application context lets the polling loop run without holding on to an Activity.
    val context = LocalContext.current.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the context and lifecycle, so the effect restarts only if either one changes.
    LaunchedEffect(context, lifecycleOwner.lifecycle) {
        // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and starts it
        // again on return, so there is no polling in the background.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Refresh the cache state every five seconds while the UI is started.
            while (true) {
                MapCache.refresh(context)
                delay(5_000)
            }
        }
    }
    // collectAsStateWithLifecycle recomposes the caller on each new state, and reading .value
    // hands back a plain snapshot.
    return MapCache.state.collectAsStateWithLifecycle().value
}

@Composable
fun MapCacheSettings() {
    val context = LocalContext.current
    val cache = rememberMapCache()
    Text(
        "MAP CACHE",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null diskBytes shows the fallback text; otherwise Formatter gives a locale-aware
            // size string.
            val size = cache.diskBytes?.let { Formatter.formatFileSize(context, it) }
                ?: "Size unavailable"
            Text(size, style = MaterialTheme.typography.titleMedium)
            Text(
                "Includes saved ride maps and temporary browsing tiles. Cache on the ride " +
                    "screen downloads detail only when you tap it. Delete Cache removes all " +
                    "saved maps and browsing tiles. Size includes database storage.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Disabled while a delete is running, so a second tap cannot start another delete.
            Button(
                onClick = { MapCache.delete(context) },
                enabled = !cache.deleting,
            ) {
                Text(if (cache.deleting) "Deleting…" else "Delete Cache")
            }
            cache.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable
fun MapCacheButton(
    cache: MapCacheState,
    bounds: MapBounds?,
    zoom: Double,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Recomputed only when the saved areas or bounds change, and a null bounds counts as NONE.
    val coverage = remember(cache.savedAreas, bounds) {
        bounds?.let { cacheCoverage(cache.savedAreas, it) } ?: CacheCoverage.NONE
    }
    // Branch order sets priority: a delete hides download progress, and progress replaces the
    // coverage label even when the cache is ready.
    val label = when {
        cache.deleting -> "Deleting…"
        cache.downloading -> "Caching · ${cache.progress}"
        cache.ready && bounds != null -> cacheButtonLabel(coverage)
        else -> "Cache"
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Also disabled at FULL coverage, because the visible area is already saved; the null
        // check in onClick covers the same case as the bounds condition.
        FilledTonalButton(
            onClick = { bounds?.let { MapCache.download(context, it) } },
            enabled = cache.ready && bounds != null &&
                !cache.deleting && !cache.downloading &&
                coverage != CacheCoverage.FULL,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(label)
                Text("Ride detail + overview maps", style = MaterialTheme.typography.labelSmall)
            }
        }
        // The cancel control exists only while a download is running.
        if (cache.downloading) {
            TextButton(onClick = MapCache::cancel) { Text("✕") }
        }
        // The hint appears only below CACHE_OVERLAY_MAX_ZOOM and only once at least one area is
        // saved.
        if (zoom < CACHE_OVERLAY_MAX_ZOOM && cache.savedAreas.isNotEmpty()) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
            ) {
                Text(
                    "Zoom in to see labels",
                    modifier = Modifier.padding(8.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Any error from MapCache is shown in an error-coloured box under the controls.
        cache.error?.let {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Text(
                    it,
                    modifier = Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
