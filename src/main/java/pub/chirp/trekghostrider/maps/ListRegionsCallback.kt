/*
 * Turns the offline manager's region-listing callback into a coroutine result, resuming with the
 * regions or throwing the reported error.
 */
package pub.chirp.trekghostrider.maps

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion

class ListRegionsCallback(
    private val continuation: Continuation<Array<OfflineRegion>>,
) : OfflineManager.ListOfflineRegionsCallback {
    override fun onList(offlineRegions: Array<OfflineRegion>?) {
        // A null list becomes an empty array, so callers never handle null.
        continuation.resume(offlineRegions ?: emptyArray())
    }

    override fun onError(error: String) {
        continuation.resumeWithException(IllegalStateException(error))
    }
}
