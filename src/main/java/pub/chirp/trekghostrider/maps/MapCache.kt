package pub.chirp.trekghostrider.maps

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

object MapCache {
    private const val REGION_TAG = "ghostrider-openfreemap-v1"
    private const val COMPLETE_TAG = "ghostrider-openfreemap-v1:complete"
    /**
     * SupervisorJob keeps a failed download from cancelling the scope. All state changes run on
     * the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutex = Mutex()
    private val entries = mutableListOf<Entry>()
    private val mutableState = MutableStateFlow(MapCacheState())
    private var initialized = false
    private var lastRefresh = 0L
    private var downloadJob: Job? = null

    private data class Entry(val region: OfflineRegion, var complete: Boolean)

    val state: StateFlow<MapCacheState> = mutableState.asStateFlow()

    private fun bounds(region: OfflineRegion): MapBounds {
        val definition = region.definition
        /**
         * Throws if the region definition has no bounds.
         */
        val bounds = requireNotNull(definition.bounds)
        return MapBounds(
            bounds.longitudeWest,
            bounds.latitudeSouth,
            bounds.longitudeEast,
            bounds.latitudeNorth,
        )
    }

    private suspend fun initialize(context: Context) {
        if (!initialized) {
            val regions = suspendCoroutine { continuation ->
                OfflineManager.getInstance(context).listOfflineRegions(
                    object : OfflineManager.ListOfflineRegionsCallback {
                        override fun onList(offlineRegions: Array<OfflineRegion>?) {
                            continuation.resume(offlineRegions ?: emptyArray())
                        }

                        override fun onError(error: String) {
                            continuation.resumeWithException(IOException(error))
                        }
                    },
                )
            }
            entries.clear()
            entries += regions
                .filter {
                    val tag = it.metadata.decodeToString()
                    // Only regions with one of these tags and this style URL are managed. Any
                    // other region is left untouched.
                    tag in setOf(REGION_TAG, COMPLETE_TAG) &&
                        it.definition.styleURL == "https://maps.cyclemaps.example/cycling-style-v1.json"
                }
                .map { Entry(it, it.metadata.decodeToString() == COMPLETE_TAG) }
            // Loaded only once. Afterwards entries is kept in step by create() and delete().
            initialized = true
            publishAreas()
        }
    }

    private fun publishAreas() {
        val current = mutableState.value
        val cached = entries.filter { it.complete }.map { bounds(it.region) }
        val pending = entries.filterNot { it.complete }.map { bounds(it.region) }
        mutableState.value = current.copy(
            initialized = initialized,
            cachedAreas = cached,
            pendingAreas = pending,
        )
    }

    /** Size of the database file together with its WAL, shared-memory and journal side files. */
    internal fun diskBytes(file: File): Long =
        listOf("", "-wal", "-shm", "-journal").sumOf { File(file.path + it).length() }

    private suspend fun updateSize(context: Context) {
        val bytes = withContext(Dispatchers.IO) { diskBytes(File(context.filesDir, "maplibre.db")) }
        mutableState.value = mutableState.value.copy(bytes = bytes)
    }

    suspend fun refresh(context: Context) = mutex.withLock {
        // Skipped while deleting so a refresh cannot reload regions being removed.
        if (mutableState.value.deleting) return@withLock
        // Calls within 2 s of the last successful refresh are skipped. A failure leaves
        // lastRefresh unchanged, so the next call retries immediately.
        if (SystemClock.elapsedRealtime() - lastRefresh < 2_000L) return@withLock
        try {
            initialize(context)
            updateSize(context)
            lastRefresh = SystemClock.elapsedRealtime()
        } catch (error: Exception) {
            // Cancellation must propagate instead of being reported as a read error.
            if (error is CancellationException) throw error
            mutableState.value = mutableState.value.copy(
                error = "Unable to read map cache. Please try again.",
            )
        }
    }

    fun download(context: Context, bounds: MapBounds) {
        val current = mutableState.value
        if (current.downloading || current.deleting) return
        // An IllegalArgumentException drops the request silently, leaving state untouched.
        val requested = try {
            downloadAreas(bounds)
        } catch (e: IllegalArgumentException) {
            return
        }
        // Rejected before any state change, so no region is created for an oversized request.
        if (requested.sumOf { it.count } > 4096L) {
            mutableState.value = mutableState.value.copy(
                error = "This area is too large to cache at ride detail. Zoom in and tap Cache again.",
            )
            return
        }
        // The application context is used because the coroutine may outlive the caller's context.
        val app = context.applicationContext
        mutableState.value = mutableState.value.copy(
            downloading = true,
            status = "Preparing…",
            error = null,
        )
        downloadJob = scope.launch {
            var completed = false
            var cancelled = false
            try {
                requested.forEachIndexed { index, area ->
                    val entry = create(app, area.bounds)
                    downloadRegion(entry, index + 1, requested.size)
                    entry.complete = true
                    publishAreas()
                }
                completed = true
            } catch (error: CancellationException) {
                cancelled = true
            } catch (error: Exception) {
                mutableState.value = mutableState.value.copy(
                    error = "Download failed. Check your connection and try again.",
                )
            } finally {
                // NonCancellable lets updateSize's IO switch and the state reset run even after
                // the job was cancelled.
                withContext(NonCancellable) {
                    updateSize(app)
                    publishAreas()
                    mutableState.value = mutableState.value.copy(
                        downloading = false,
                        status = if (completed) "Offline map ready" else "",
                        error = if (cancelled) "Download cancelled." else mutableState.value.error,
                    )
                }
                downloadJob = null
            }
        }
    }

    private suspend fun create(context: Context, bounds: MapBounds): Entry {
        // Tiles for zoom 0 to 17, rendered at the display density.
        val definition = OfflineTilePyramidRegionDefinition(
            "https://maps.cyclemaps.example/cycling-style-v1.json",
            LatLngBounds.from(bounds.north, bounds.east, bounds.south, bounds.west),
            0.0,
            17.0,
            context.resources.displayMetrics.density,
        )
        // Not cancellable: it waits for the create callback even if the job is cancelled.
        val region = suspendCoroutine { continuation ->
            OfflineManager.getInstance(context).createOfflineRegion(
                definition,
                REGION_TAG.encodeToByteArray(),
                object : OfflineManager.CreateOfflineRegionCallback {
                    override fun onCreate(offlineRegion: OfflineRegion) {
                        continuation.resume(offlineRegion)
                    }

                    override fun onError(error: String) {
                        continuation.resumeWithException(IOException(error))
                    }
                },
            )
        }
        val entry = Entry(region, complete = false)
        entries.add(entry)
        publishAreas()
        return entry
    }

    private suspend fun downloadRegion(
        entry: Entry,
        part: Int,
        total: Int,
    ) {
        val region = entry.region
        try {
            // The 15-minute limit covers both the tile download and the metadata update. Its
            // TimeoutCancellationException is a CancellationException, so in download() it is
            // caught as a cancel and reported as "Download cancelled."
            withTimeout(15 * 60_000L) {
                suspendCancellableCoroutine { continuation ->
                    region.setObserver(
                        object : OfflineRegion.OfflineRegionObserver {
                            override fun onStatusChanged(status: OfflineRegionStatus) {
                                // Integer division floors the value, e.g. 37 of 120 resources
                                // gives 30%. Zero required resources reports 0% rather than
                                // dividing by zero.
                                val percent = if (status.requiredResourceCount == 0L) 0
                                else (status.completedResourceCount * 100 / status.requiredResourceCount).toInt()
                                val label = if (total > 1) "Area $part/$total" else "Downloading"
                                mutableState.value = mutableState.value.copy(
                                    status = "$label · $percent%",
                                )
                                // Resume only once. Status callbacks after completion, timeout or
                                // failure are ignored.
                                if (status.isComplete && continuation.isActive) continuation.resume(Unit)
                            }

                            override fun onError(error: OfflineRegionError) {
                                if (continuation.isActive) continuation.resumeWithException(IOException(error.message))
                            }

                            override fun mapboxTileCountLimitExceeded(limit: Long) {
                                if (continuation.isActive) {
                                    continuation.resumeWithException(IOException("Map area is too large"))
                                }
                            }
                        },
                    )
                    // Activated after the observer is attached, so no status update is missed.
                    region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }
                // Tag the region so later launches recognise it as fully downloaded
                suspendCancellableCoroutine { continuation ->
                    region.updateMetadata(
                        COMPLETE_TAG.encodeToByteArray(),
                        object : OfflineRegion.OfflineRegionUpdateMetadataCallback {
                            override fun onUpdate(metadata: ByteArray) {
                                continuation.resume(Unit)
                            }

                            override fun onError(error: String) {
                                continuation.resumeWithException(IOException(error))
                            }
                        },
                    )
                }
            }
        } finally {
            // Runs on success, failure and timeout alike, so a finished continuation never
            // receives further callbacks.
            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            region.setObserver(null)
        }
    }

    fun cancel() {
        downloadJob?.cancel()
    }

    fun delete(context: Context) {
        if (mutableState.value.deleting) return
        // Set before launching, so refresh and a second delete see it at once.
        mutableState.value = mutableState.value.copy(deleting = true, error = null)
        val app = context.applicationContext
        scope.launch {
            var failed = false
            mutex.withLock {
                try {
                    initialize(app)
                    // Iterates over a copy because entries shrinks inside the loop.
                    for (entry in entries.toList()) {
                        entry.region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                        suspendCoroutine { continuation ->
                            entry.region.delete(
                                object : OfflineRegion.OfflineRegionDeleteCallback {
                                    override fun onDelete() {
                                        continuation.resume(Unit)
                                    }

                                    override fun onError(error: String) {
                                        continuation.resumeWithException(IOException(error))
                                    }
                                },
                            )
                        }
                        // Removed only after a successful delete. On failure the remaining entries
                        // stay listed.
                        entries.remove(entry)
                    }
                    updateSize(app)
                    publishAreas()
                } catch (error: Exception) {
                    // The finally block still clears deleting when cancellation is rethrown.
                    if (error is CancellationException) throw error
                    failed = true
                } finally {
                    mutableState.value = mutableState.value.copy(
                        deleting = false,
                        status = "",
                        error = if (failed) "Could not delete the map cache." else null,
                    )
                }
            }
        }
    }
}
