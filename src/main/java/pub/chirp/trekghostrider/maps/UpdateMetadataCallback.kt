/*
 * Resumes a coroutine once a region's metadata update finishes, ignoring the returned bytes, or
 * fails it with the error wrapped in IllegalStateException.
 */
package pub.chirp.trekghostrider.maps

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.maplibre.android.offline.OfflineRegion

class UpdateMetadataCallback(
    private val continuation: Continuation<Unit>,
) : OfflineRegion.OfflineRegionUpdateMetadataCallback {
    override fun onUpdate(metadata: ByteArray) {
        continuation.resume(Unit)
    }

    override fun onError(error: String) {
        continuation.resumeWithException(IllegalStateException(error))
    }
}
