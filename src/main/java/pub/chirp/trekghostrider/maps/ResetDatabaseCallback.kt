/*
 * Resumes the coroutine waiting on an offline database reset when it succeeds, or fails it with
 * the message wrapped in IllegalStateException.
 */
package pub.chirp.trekghostrider.maps

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.maplibre.android.offline.OfflineManager

class ResetDatabaseCallback(
    private val continuation: Continuation<Unit>,
) : OfflineManager.FileSourceCallback {
    override fun onSuccess() {
        continuation.resume(Unit)
    }

    override fun onError(message: String) {
        continuation.resumeWithException(IllegalStateException(message))
    }
}
