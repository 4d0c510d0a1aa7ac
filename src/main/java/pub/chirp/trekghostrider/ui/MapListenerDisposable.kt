/*
 * Undoes the map listener wiring when the owning Compose effect leaves composition: it sets a
 * shared disposed flag and detaches two gesture listeners and three camera listeners from
 * whichever map the shared reference currently holds.
 */
package pub.chirp.trekghostrider.ui

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapLibreMap

/**
 * Disposable effect cleaning up map listeners.
 */
class MapListenerDisposable(
    private val disposed: Ref.BooleanRef,
    private val attachedMap: Ref.ObjectRef<MapLibreMap?>,
    private val moveStarted: MapLibreMap.OnCameraMoveStartedListener,
    private val moved: MapLibreMap.OnCameraMoveListener,
    private val idle: MapLibreMap.OnCameraIdleListener,
    private val pan: PanListener,
    private val scale: ScaleListener,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set first, so code holding the same reference can see the effect has ended.
        disposed.element = true
        // If no map was ever attached, the reference is null and every removal is skipped.
        attachedMap.element?.removeOnCameraMoveStartedListener(moveStarted)
        attachedMap.element?.removeOnCameraMoveListener(moved)
        attachedMap.element?.removeOnCameraIdleListener(idle)
        attachedMap.element?.removeOnMoveListener(pan)
        attachedMap.element?.removeOnScaleListener(scale)
    }
}
