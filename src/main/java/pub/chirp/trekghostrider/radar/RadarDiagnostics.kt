/*
 * Appends JSON-line records to a packet log and an event log in the app's files directory, but
 * only while the "diagnostics" preference is on. record queues each append on a one-thread
 * executor. snapshot first pushes a marker through that executor so earlier appends can land
 * before the packet log is read. clipboardSnapshot merges both logs, adds status from RadarStore
 * and RadarDebugState, and hands the result to RadarLogExcerpt. The lock keeps reads from
 * overlapping a truncate or append.
 */
package pub.chirp.trekghostrider.radar

import android.content.Context
import android.os.SystemClock
import org.json.JSONObject
import pub.chirp.trekghostrider.BuildConfig
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object RadarDiagnostics {
    private val lock = Any()
    /**
     * One worker with a 256-slot queue; once the queue is full, new records are silently dropped
     * by DiscardPolicy. The idle thread exits after 30 s.
     */
    private val writer = ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(256),
        ThreadPoolExecutor.DiscardPolicy()
    ).apply { allowCoreThreadTimeOut(true) }

    private fun file(context: Context) = File(context.filesDir, "radar-packets.jsonl")
    private fun eventsFile(context: Context) = File(context.filesDir, "radar-events.jsonl")

    fun record(context: Context, kind: String, value: () -> String) {
        // The lambda is evaluated only when diagnostics are on, which avoids building the string
        // otherwise.
        if (RadarStore.preferences.getBoolean("diagnostics", false)) record(context, kind, value())
    }

    fun record(context: Context, kind: String, value: String) {
        if (!RadarStore.preferences.getBoolean("diagnostics", false)) return
        // The timestamp is taken on the caller's thread, so a queued record keeps the time of the
        // event rather than the time of the write.
        val elapsed = SystemClock.elapsedRealtime()
        val app = context.applicationContext
        // File appends run on the single background writer, not the caller's thread.
        writer.execute {
            synchronized(lock) {
                runCatching {
                    val packets = file(app)
                    // The packet log is emptied outright once it passes 1,000,000 bytes.
                    if (packets.length() > 1_000_000L) packets.writeText("")
                    val line = JSONObject().put("elapsed_ms", elapsed).put("kind", kind)
                        .put("value", value).toString() + "\n"
                    packets.appendText(line)
                    // Records of kind "3203" go only to the packet log; every other kind is also
                    // kept in the smaller event log.
                    if (kind != "3203") {
                        val events = eventsFile(app)
                        if (events.length() > 150_000L) {
                            // Above 150,000 bytes, only the last 100,000 characters are kept, cut
                            // after the first newline so the file starts on a whole line. If there
                            // is no newline, the file is emptied.
                            events.writeText(events.readText().takeLast(100_000).substringAfter('\n', ""))
                        }
                        events.appendText(line)
                    }
                }
            }
        }
    }

    fun clipboardSnapshot(context: Context): String {
        val bulk = snapshot(context)
        // snapshot runs before this block because it takes the lock itself. Lines whose JSON fails
        // to parse are dropped from the packet part and sort with time 0.
        val events = synchronized(lock) {
            val eventLog = eventsFile(context)
            val eventText = if (eventLog.exists()) eventLog.readText() else ""
            // Merge non-"3203" packet lines with the event log, deduplicated and
            // ordered by elapsed time.
            (
                bulk.lineSequence().filter { line ->
                    runCatching { JSONObject(line).optString("kind") != "3203" }.getOrDefault(false) &&
                        line.isNotBlank()
                }.toList() +
                    eventText.lineSequence().filter { it.isNotBlank() }.toList()
                ).distinct().sortedBy { runCatching { JSONObject(it).optLong("elapsed_ms") }.getOrDefault(0L) }
                .joinToString(separator = "\n", postfix = "\n")
        }
        val radar = RadarStore.state.value
        val experiment = RadarDebugState.state.value
        val summary = buildString {
            appendLine("Ghostrider ${BuildConfig.VERSION_NAME} radar BLE diagnostics; ANT+ capture unavailable.")
            appendLine(
                "Current radar: ${radar.connection}; battery=${radar.batteryPercent ?: "unknown"}; " +
                    experiment.bond
            )
            appendLine("Pairing result: ${experiment.pairingMessage}")
            append("Experiment: ${experiment.message}")
        }
        return RadarLogExcerpt.format(summary, events, bulk)
    }

    fun snapshot(context: Context): String {
        val flushed = CountDownLatch(1)
        // The marker runs only after every write queued ahead of it. If the queue is full the
        // marker is discarded, so the read goes ahead after the 2 s timeout.
        writer.execute { flushed.countDown() }
        flushed.await(2, TimeUnit.SECONDS)
        return synchronized(lock) {
            val packets = file(context)
            if (packets.exists()) packets.readText() else ""
        }
    }
}
