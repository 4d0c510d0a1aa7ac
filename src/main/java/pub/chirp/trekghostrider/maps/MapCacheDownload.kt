/*
 * Downloads offline tiles for each area in turn, skipping areas the saved areas already fully
 * cover. Each area reuses the cache entry with equal bounds or gets a new one, then is downloaded
 * and marked complete. Timeouts and other exceptions become an error message in MapCache state,
 * plain cancellation is rethrown, and downloading and progress are always reset at the end.
 */
package pub.chirp.trekghostrider.maps

import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import org.maplibre.android.offline.OfflineRegion

internal suspend fun CoroutineScope.downloadAreas(
    areas: List<TileArea>,
    app: Context,
) {
    try {
        MapCache.mutex.withLock { MapCache.initialize(app) }
        for ((areaIndex, area) in areas.withIndex()) {
            // Stops between areas once the scope is cancelled.
            ensureActive()
            val existingCoverage = cacheCoverage(MapCache.state.value.savedAreas, area.bounds)
            if (existingCoverage != CacheCoverage.FULL) {
                val entry = MapCache.mutex.withLock {
                    MapCache.entries.firstOrNull { MapCache.bounds(it.region) == area.bounds }
                        ?: MapCache.create(app, area.bounds)
                }
                ensureActive()
                // Passes a 1-based position, so the second of three areas gives 2 and 3.
                MapCache.downloadRegion(entry, areaIndex + 1, areas.size)
                // Reached only after downloadRegion's metadata write succeeds; onError throws past this.
                entry.complete = true
                MapCache.publishAreas()
            }
        }
    } catch (_: TimeoutCancellationException) {
        // This handler must come before the next one because a timeout is itself a
        // CancellationException.
        MapCache.mutableState.value =
            MapCache.mutableState.value.copy(error = "Download timed out. Tap Cache to retry.")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        MapCache.mutableState.value = MapCache.mutableState.value.copy(
            error = "Download paused: ${error.message ?: "check your connection"}. Tap Cache to retry.",
        )
    } finally {
        // Runs after success, failure and cancellation alike.
        MapCache.mutableState.value =
            MapCache.mutableState.value.copy(downloading = false, progress = "")
        MapCache.publishAreas()
    }
}
