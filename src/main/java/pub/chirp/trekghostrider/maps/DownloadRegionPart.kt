/*
 * Suspends until one region has finished downloading, attaching the progress observer before the
 * region is switched to active.
 */
package pub.chirp.trekghostrider.maps

import kotlinx.coroutines.suspendCancellableCoroutine
import org.maplibre.android.offline.OfflineRegion

suspend fun downloadRegionPart(region: OfflineRegion, total: Int, part: Int) =
    suspendCancellableCoroutine<Unit> { cont ->
        region.setObserver(DownloadRegionObserver(cont, total, part))
        region.setDownloadState(OfflineRegion.STATE_ACTIVE)
    }
