/*
 * Keeps the app's MapLibre offline regions in memory and publishes them, along with cache size and
 * download or delete status, through one StateFlow. initialize lists the regions once and keeps
 * only those with this cache's tags and style, and publishAreas turns them into saved and partial
 * bounds. download checks the tile budget, then runs downloadAreas in a main-thread coroutine
 * whose finally block refreshes size, areas and flags. create and downloadRegion add a new region
 * and download it, tagging it complete at the end. entries, initialized and downloadJob are plain
 * shared fields, and refresh serialises its own work with mutex.
 */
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
    /**
     * Metadata for a region that has been created but not finished. initialize reads it back as an
     * incomplete entry.
     */
    private const val REGION_TAG = "ghostrider-openfreemap-v1"
    /**
     * Written by downloadRegion after a region's tiles finish, so later launches see the region as
     * saved.
     */
    private const val COMPLETE_TAG = "ghostrider-openfreemap-v1:complete"
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later download and delete
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutex = Mutex()
    internal val entries = mutableListOf<Entry>()
    internal val mutableState = MutableStateFlow(MapCacheState())
    internal var initialized = false
    /**
     * elapsedRealtime in milliseconds of the last successful refresh, used to skip refreshes
     * closer than 2 s apart.
     */
    private var lastRefresh = 0L
    internal var downloadJob: Job? = null

    /**
     * complete starts false for regions from create and is read from metadata for listed regions.
     */
    internal data class Entry(val region: OfflineRegion, var complete: Boolean)

    val state: StateFlow<MapCacheState> = mutableState.asStateFlow()

    internal fun bounds(region: OfflineRegion): MapBounds {
        val definition = region.definition
        /**
         * Throws IllegalArgumentException if the region definition carries no bounds.
         */
        val bounds = requireNotNull(definition.bounds)
        return MapBounds(
            bounds.longitudeWest,
            bounds.latitudeSouth,
            bounds.longitudeEast,
            bounds.latitudeNorth,
        )
    }

    internal suspend fun initialize(context: Context) {
        if (!initialized) {
            // Suspends until ListRegionsCallback resumes the continuation. suspendCoroutine gives
            // no cancellation hook here.
            val regions = suspendCoroutine { continuation ->
                OfflineManager.getInstance(context).listOfflineRegions(ListRegionsCallback(continuation))
            }
            // If listing throws, initialized stays false and the next refresh lists again.
            entries.clear()
            entries += regions
                .filter {
                    val tag = it.metadata.decodeToString()
                    // A region tagged REGION_TAG with the same style becomes an incomplete entry.
                    // Regions with other metadata or another style URL are ignored.
                    tag in setOf(REGION_TAG, COMPLETE_TAG) &&
                        it.definition.styleURL == MAP_STYLE_URI
                }
                .map { Entry(it, it.metadata.decodeToString() == COMPLETE_TAG) }
            initialized = true
            publishAreas()
        }
    }

    internal fun publishAreas() {
        val current = mutableState.value
        val cached = entries.filter { it.complete }.map { bounds(it.region) }
        val pending = entries.filterNot { it.complete }.map { bounds(it.region) }
        // copy keeps downloading, deleting, progress and error as they are and replaces only the
        // area lists.
        mutableState.value = current.copy(
            ready = initialized,
            savedAreas = cached,
            partialAreas = pending,
        )
    }

    /** Size of the database file together with its WAL, shared-memory and journal side files. */
    internal fun diskBytes(file: File): Long =
        listOf("", "-wal", "-shm", "-journal").sumOf { File(file.path + it).length() }

    internal suspend fun updateSize(context: Context) {
        val bytes = withContext(Dispatchers.IO) { resourceCacheBytes(context) }
        mutableState.value = mutableState.value.copy(diskBytes = bytes)
    }

    suspend fun refresh(context: Context) = mutex.withLock {
        if (mutableState.value.deleting) return@withLock
        // With lastRefresh at 9_000 and a call at 10_000, the gap is 1_000, below 2_000, so
        // nothing is read. A failed refresh leaves lastRefresh unchanged, so a retry is not
        // throttled.
        if (SystemClock.elapsedRealtime() - lastRefresh < 2_000L) return@withLock
        try {
            initialize(context)
            updateSize(context)
            lastRefresh = SystemClock.elapsedRealtime()
        } catch (error: Exception) {
            // Rethrown so the caller's cancellation propagates instead of showing a read error.
            if (error is CancellationException) throw error
            mutableState.value = mutableState.value.copy(
                error = "Unable to read map cache. Please try again.",
            )
        }
    }

    fun download(context: Context, bounds: MapBounds) {
        val current = mutableState.value
        // Only one download or delete runs at a time. Repeat taps are dropped.
        if (current.downloading || current.deleting) return
        val requested = try {
            downloadAreas(bounds)
        } catch (e: IllegalArgumentException) {
            // Bounds rejected by downloadAreas end the call quietly, with no error shown.
            return
        }
        // Sums the tile counts of all requested areas. Over the limit, nothing is created and the
        // user is asked to zoom in.
        if (requested.sumOf { it.count } > MAX_DOWNLOAD_DETAIL_TILES) {
            mutableState.value = mutableState.value.copy(
                error = "This area is too large to cache at ride detail. Zoom in and tap Cache again.",
            )
            return
        }
        // The application context outlives the calling screen while the coroutine runs.
        val app = context.applicationContext
        mutableState.value = mutableState.value.copy(
            downloading = true,
            progress = "Preparing…",
            error = null,
        )
        downloadJob = scope.launch {
            var completed = false
            var cancelled = false
            try {
                // Skips areas already saved and resumes interrupted ones.
                downloadAreas(requested, app)
                completed = true
            } catch (error: CancellationException) {
                cancelled = true
            } catch (error: Exception) {
                mutableState.value = mutableState.value.copy(
                    error = "Download failed. Check your connection and try again.",
                )
            } finally {
                // NonCancellable lets updateSize suspend on Dispatchers.IO even when the job was
                // cancelled.
                withContext(NonCancellable) {
                    updateSize(app)
                    publishAreas()
                    mutableState.value = mutableState.value.copy(
                        downloading = false,
                        progress = if (completed) "Offline map ready" else "",
                        error = if (cancelled) "Download cancelled." else mutableState.value.error,
                    )
                }
                // Cleared so cancel does nothing once the job has ended.
                downloadJob = null
            }
        }
    }

    internal suspend fun create(context: Context, bounds: MapBounds): Entry {
        // LatLngBounds.from takes north, east, south and west in that order. Zoom runs from 0 to
        // CACHE_DOWNLOAD_MAX_ZOOM at the screen's pixel density.
        val definition = OfflineTilePyramidRegionDefinition(
            MAP_STYLE_URI,
            LatLngBounds.from(bounds.north, bounds.east, bounds.south, bounds.west),
            0.0,
            CACHE_DOWNLOAD_MAX_ZOOM,
            context.resources.displayMetrics.density,
        )
        val region = suspendCoroutine { continuation ->
            OfflineManager.getInstance(context).createOfflineRegion(
                definition,
                REGION_TAG.encodeToByteArray(),
                CreateRegionCallback(continuation),
            )
        }
        // The region was created with REGION_TAG, so it appears as a partial area until
        // downloadRegion tags it complete.
        val entry = Entry(region, complete = false)
        entries.add(entry)
        publishAreas()
        return entry
    }

    internal suspend fun downloadRegion(
        entry: Entry,
        part: Int,
        total: Int,
    ) {
        val region = entry.region
        try {
            // The 15-minute limit covers both the tile download and the metadata update. Its
            // TimeoutCancellationException is reported by downloadAreas as a time-out.
            withTimeout(15 * 60_000L) {
                downloadRegionPart(region, total, part)
                // Tag the region so later launches recognise it as fully downloaded
                suspendCancellableCoroutine { continuation ->
                    region.updateMetadata(COMPLETE_TAG.encodeToByteArray(), UpdateMetadataCallback(continuation))
                }
            }
        } finally {
            // Runs on success, failure and time-out alike, so the region stops downloading and
            // drops its observer.
            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            region.setObserver(null)
        }
    }

    fun cancel() {
        downloadJob?.cancel()
    }

    fun delete(context: Context) {
        if (mutableState.value.deleting) return
        mutableState.value = mutableState.value.copy(deleting = true, error = null)
        val app = context.applicationContext
        scope.launch {
            // The fullest delete: any download stops and the whole offline database is reset.
            try {
                deleteMapCache(app)
            } finally {
                // In finally, so refresh and new downloads are unblocked even if deleteMapCache
                // throws.
                mutableState.value = mutableState.value.copy(deleting = false)
            }
        }
    }
}
