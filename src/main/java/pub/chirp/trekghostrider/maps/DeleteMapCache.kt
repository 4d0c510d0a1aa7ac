/*
 * Deletes all offline map data: it waits for any download to end, then, under the MapCache mutex,
 * resets the database and rebuilds the cache state from empty.
 */
package pub.chirp.trekghostrider.maps

import android.content.Context
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.withLock
import org.maplibre.android.offline.OfflineManager

/** Stops any running download and resets the offline map database. */
suspend fun deleteMapCache(app: Context) {
    MapCache.downloadJob?.cancelAndJoin()
    MapCache.mutex.withLock {
        try {
            suspendCoroutine<Unit> { cont ->
                OfflineManager.getInstance(app).resetDatabase(ResetDatabaseCallback(cont))
            }
            MapCache.entries.clear()
            MapCache.initialized = true
            MapCache.mutableState.value = MapCacheState(ready = true)
            MapCache.updateSize(app)
        } catch (e: Exception) {
            // If the reset fails, the entries and the initialized flag stay as they were; only the
            // downloading and error fields change.
            MapCache.mutableState.value = MapCache.mutableState.value.copy(
                downloading = false,
                error = "Unable to delete map cache. Please try again.",
            )
        }
    }
}
