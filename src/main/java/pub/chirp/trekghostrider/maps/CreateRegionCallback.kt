/*
 * Turns the offline manager's region-creation callback into a coroutine result, resuming with the
 * new region or throwing the reported error.
 */
package pub.chirp.trekghostrider.maps

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion

class CreateRegionCallback(
    private val continuation: Continuation<OfflineRegion>,
) : OfflineManager.CreateOfflineRegionCallback {
    override fun onCreate(offlineRegion: OfflineRegion) {
        continuation.resume(offlineRegion)
    }

    override fun onError(error: String) {
        // The error text is wrapped so the suspended caller sees a thrown exception.
        continuation.resumeWithException(IllegalStateException(error))
    }
}
