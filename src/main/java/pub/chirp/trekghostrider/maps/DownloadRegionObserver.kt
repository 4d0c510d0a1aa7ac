/*
 * Feeds one region download's progress into the shared map cache state. It resumes the waiting
 * coroutine when the region completes, and fails it on a region error or when the tile limit is
 * hit.
 */
package pub.chirp.trekghostrider.maps

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus

class DownloadRegionObserver(
    private val continuation: CancellableContinuation<Unit>,
    private val total: Int,
    private val part: Int,
) : OfflineRegion.OfflineRegionObserver {
    override fun onStatusChanged(status: OfflineRegionStatus) {
        // Status updates can still arrive after the continuation has resumed or been cancelled;
        // this guard drops them and prevents a second resume.
        if (!continuation.isActive) return
        // For example, 250 of 1000 required gives "25%"; an imprecise or zero required count shows
        // the completed count instead.
        val progress = if (status.isRequiredResourceCountPrecise && status.requiredResourceCount > 0) {
            "${status.completedResourceCount * 100 / status.requiredResourceCount}%"
        } else {
            "${status.completedResourceCount} resources"
        }
        // With total 3 and part 2, the text reads "2/3 · 25%".
        MapCache.mutableState.value = MapCache.mutableState.value.copy(
            progress = if (total > 1) "$part/$total · $progress" else progress,
        )
        if (status.isComplete) continuation.resume(Unit)
    }

    override fun onError(error: OfflineRegionError) {
        if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error.message))
    }

    override fun mapboxTileCountLimitExceeded(limit: Long) {
        if (continuation.isActive) continuation.resumeWithException(IllegalStateException("tile limit reached"))
    }
}
