/*
 * Connects to a Bluetooth LE radar, subscribes to notifications on its data characteristic, passes
 * each frame to a tracker and an alert gate, and publishes connection state, targets, battery
 * level and diagnostics through RadarStore and related sinks. GATT and scan callbacks are reposted
 * to one main-looper handler, and delayed tasks check the generation counter or the identity of
 * gatt/scan, so work from a stopped or replaced connection does nothing. Only one GATT read or
 * write runs at a time: operationPending and operationToken track it, and each has a 5-second
 * timeout. An option test reads the original byte, saves it, writes a candidate, waits 5 seconds,
 * reads it back, rewrites the original and verifies it. Failures go through retry, which closes
 * the connection and schedules a reconnect with backoff.
 */
package pub.chirp.trekghostrider.radar

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import pub.chirp.trekghostrider.bluetooth.ReconnectBackoff
import java.util.UUID

/**
 * Mutable fields are changed inside handler tasks on the main looper and also directly by the
 * public methods, so those methods are expected to run on that thread too; onCue receives whatever
 * cue the alert gate returns.
 */
class VariaBleClient(
    private val context: Context,
    private val onCue: (RadarAlert) -> Unit,
) {
    private val manager = context.getSystemService(BluetoothManager::class.java)
    /**
     * Every timer and every reposted callback goes through this handler, so
     * removeCallbacksAndMessages(null) in stop and retry cancels all pending timeouts, watchdog
     * ticks and reconnects at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val tracker = RadarTracker()
    /**
     * A var so that stop can replace it with a fresh gate and discard any alert state built up on
     * the previous connection.
     */
    private var alerts = RadarAlertGate()
    private val reconnect = ReconnectBackoff()
    private val experiment = RadarExperiment()
    /**
     * Holds the last bond label that was published, so updateBond only reports changes; closeGatt
     * empties it so the next label is always published.
     */
    private var lastBond = ""
    private var active = false
    /**
     * Incremented by stop; scan callbacks and connect timeouts capture its value and give up if it
     * has changed since.
     */
    private var generation = 0
    private var selected: RadarDevice? = null
    private var scan: ScanCallback? = null
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null
    /**
     * True while one read or write awaits its callback; readBattery and testOption refuse to start
     * another while it is set.
     */
    private var operationPending = false
    /**
     * Set when a battery read times out; it blocks further reads and tests until a battery read
     * callback arrives or closeGatt clears it.
     */
    private var operationsStalled = false
    /**
     * Increased when an operation starts, completes or is cancelled. A timeout acts only if the
     * token still matches, e.g. a read armed with token 4 whose callback raises it to 5 leaves the
     * timeout idle.
     */
    private var operationToken = 0
    /**
     * Set only after the data descriptor write succeeds; notifications before then are ignored,
     * and the connect timeout uses it to detect a setup that never finished.
     */
    private var subscribed = false
    /**
     * Time of subscription; it gives the watchdog a 3-second grace period before staleness counts.
     */
    private var connectedAt = 0L
    /**
     * Time of the last battery read attempt; the watchdog refreshes it after 300 000 ms.
     */
    private var batteryReadAt = 0L
    /**
     * elapsedRealtime deadline for a pending bond request; 0 means no pairing is awaited.
     */
    private var pairingUntil = 0L

    /**
     * stop runs first, so the previous scan, connection, timers and alert state are dropped before
     * the new device is used; the backoff also restarts.
     */
    fun start(device: RadarDevice?) {
        stop()
        active = true
        selected = device
        reconnect.reset()
        if (device == null) setState(RadarConnection.SELECT) else connect()
    }

    /**
     * Bumping generation invalidates scan callbacks and connect timeouts that are still queued or
     * arrive later; selected is kept, so discover can connect to it again.
     */
    fun stop() {
        active = false
        generation++
        handler.removeCallbacksAndMessages(null)
        stopScan()
        closeGatt()
        tracker.reset()
        alerts = RadarAlertGate()
    }

    /**
     * Turns on diagnostics, then refuses while there is no connection, an option test is running
     * or a bond request is still pending.
     */
    fun pair() {
        RadarStore.preferences.edit().putBoolean("diagnostics", true).apply()
        val device = gatt?.device ?: run { pairingResult("Connect the radar before pairing."); return }
        if (experiment.busy) {
            pairingResult("Wait for the setting test to restore its original value.")
            return
        }
        if (pairingUntil != 0L) {
            pairingResult("Pairing is still in progress; check Android's Bluetooth prompt.")
            return
        }
        try {
            val before = device.bondState
            RadarDiagnostics.record(context, "pair_request", "bond_before=$before")
            if (before == BluetoothDevice.BOND_BONDED) {
                updateBond()
                pairingResult("Already bonded with Android. No new pairing request was sent. This does not control the radar's status LED.")
                return
            }
            // A bond already in progress counts as accepted without calling createBond again,
            // because of the short-circuit.
            val accepted = before == BluetoothDevice.BOND_BONDING || device.createBond()
            RadarDiagnostics.record(
                context,
                "pair_request",
                "createBond accepted=$accepted bond_after=${device.bondState}",
            )
            if (accepted) {
                // Starts a 30-second window; the watchdog's updateBond calls end it on a bond or
                // when the deadline passes, and closeGatt ends it on disconnect.
                pairingUntil = SystemClock.elapsedRealtime() + 30_000
                pairingResult("Pairing requested. Check Android's Bluetooth prompt; waiting for a bond result…")
            } else pairingResult("Android declined the pairing request. Check Bluetooth settings and try again.")
            updateBond()
        } catch (error: SecurityException) {
            pairingResult("Pairing needs Nearby devices permission. Enable it in Android app settings.")
        } catch (error: IllegalStateException) {
            pairingResult("Pairing unavailable. Check that Bluetooth is enabled.")
        }
    }

    // The original option value is persisted per device so an interrupted test can be undone later.
    private fun restoreKey() = "restore_${selected?.address}"
    /**
     * -1 means no saved original; stored values are masked bytes 0..255, so any saved one is at
     * least 0.
     */
    private fun pendingOriginal() = RadarStore.preferences.getInt(restoreKey(), -1)

    /**
     * Runs only on a live, subscribed connection to a device whose name starts with RTL, with no
     * other operation, stall, test or pairing pending, and only for the values 0, 2, 3 or 4.
     */
    fun testOption(value: Int) {
        val live = RadarStore.state.value.live
        if (!subscribed || operationsStalled || operationPending || experiment.busy ||
            pairingUntil != 0L || !live || selected?.name?.startsWith("RTL", ignoreCase = true) != true ||
            value !in listOf(0, 2, 3, 4)
        ) {
            report("Test unavailable: connect an RTL radar and wait for other operations to finish.")
            return
        }
        RadarStore.preferences.edit().putBoolean("diagnostics", true).apply()
        // A saved original from an earlier interrupted test is restored first, and the requested
        // value is dropped.
        if (pendingOriginal() >= 0) {
            recoverOption(); return
        }
        experiment.begin(value)
        report("Testing 3205=%02x: reading original".format(value))
        // With no argument this reads the current value; optionRead continues the sequence from
        // experiment.step.
        optionOperation()
    }

    /**
     * Writes the saved original back; optionWritten then reads it again so optionRead can verify
     * it before the saved key is removed.
     */
    private fun recoverOption() {
        val original = pendingOriginal()
        if (original < 0) return
        experiment.restore(original)
        report("Restoring saved original %02x".format(original))
        optionOperation(original)
    }

    private fun report(message: String) {
        RadarDebugState.message(message, experiment.busy)
        RadarDiagnostics.record(context, "experiment", message)
    }

    // Reads the option characteristic when write is null, otherwise writes the given byte.
    @SuppressLint("MissingPermission")
    private fun optionOperation(write: Int? = null) {
        val source = gatt ?: return
        val characteristic = source.getService(SERVICE)?.getCharacteristic(OPTION)
        // The token is captured so that the 5-second timeout below fires only for this request.
        operationToken += 1
        val token = operationToken
        operationPending = true
        // A missing characteristic or any exception thrown by the request counts as not accepted.
        val requested = runCatching {
            when {
                characteristic == null -> false
                write == null -> source.readCharacteristic(characteristic)
                // On API 33 and above the write returns a status code, and 0 is the success value.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> source.writeCharacteristic(
                    characteristic,
                    byteArrayOf(write.toByte()),
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                ) == 0
                else -> {
                    // Older APIs send the value stored on the characteristic object, so it is set
                    // before writing.
                    characteristic.value = byteArrayOf(write.toByte())
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    source.writeCharacteristic(characteristic)
                }
            }
        }.getOrDefault(false)
        RadarDiagnostics.record(
            context,
            "3205_request",
            (write?.let { "write=%02x".format(it) } ?: "read") + " accepted=$requested",
        )
        // A rejected request fails at once instead of waiting for the timeout.
        if (!requested) {
            experimentFailure(); return
        }
        handler.postDelayed({
            if (gatt === source && operationPending && operationToken == token) experimentFailure()
        }, 5_000)
    }

    /**
     * The message depends on whether an original was saved. The retry closes the connection, and
     * after the reconnect onDescriptorWrite sees the saved key and restores the original.
     */
    private fun experimentFailure() {
        experiment.interrupted()
        report(
            if (pendingOriginal() >= 0) {
                "Restore pending; reconnect this radar to restore its original value."
            } else {
                "Test failed before changing setting."
            },
        )
        retry(RadarConnection.LOST)
    }

    private fun optionRead(value: ByteArray, status: Int) {
        // Clearing pending and bumping the token disarms the timeout armed in optionOperation.
        operationPending = false
        operationToken += 1
        RadarDiagnostics.record(context, "3205_read", "status=$status value=${value.joinToString("") { "%02x".format(it.toInt() and 0xff) }}")
        // The option value must be exactly one byte; an empty array from a missing value also
        // fails here.
        if (status != BluetoothGatt.GATT_SUCCESS || value.size != 1) {
            experimentFailure(); return
        }
        // Masked to 0..255, e.g. byte -1 becomes 255.
        val observed = value[0].toInt() and 0xff
        when (experiment.step) {
            RadarExperiment.Step.ORIGINAL -> {
                // commit is synchronous, so the original is on disk before the candidate is
                // written; if saving fails, the test stops before anything on the device changes.
                if (!RadarStore.preferences.edit().putInt(restoreKey(), observed).commit()) {
                    experimentFailure(); return
                }
                experiment.original(observed)
                // Writes the candidate; its completion arrives in optionWritten at the APPLY step.
                optionOperation(experiment.candidate)
            }
            RadarExperiment.Step.READBACK -> {
                report("Test %02x read back %02x; restoring original".format(experiment.candidate, observed))
                recoverOption()
            }
            // The saved key is removed only after the read-back equals the original; on a mismatch
            // the key stays for a later restore.
            RadarExperiment.Step.VERIFY -> if (experiment.verified(observed)) {
                RadarStore.preferences.edit().remove(restoreKey()).commit()
                report("Original %02x restored and verified. Record what the light did.".format(observed))
            } else {
                experimentFailure()
            }
            else -> experimentFailure()
        }
    }

    /**
     * Like optionRead, this clears the pending operation and disarms its timeout before looking at
     * the result.
     */
    private fun optionWritten(status: Int) {
        operationPending = false
        operationToken += 1
        RadarDiagnostics.record(context, "3205_write_result", "status=$status step=${experiment.step}")
        if (status != BluetoothGatt.GATT_SUCCESS) {
            experimentFailure(); return
        }
        when (experiment.step) {
            RadarExperiment.Step.APPLY -> {
                experiment.applied()
                report("Test %02x active for 5 seconds. Watch both lights.".format(experiment.candidate))
                val source = gatt
                // After 5 seconds of observation the value is read back, but only if the same
                // connection is still open and the experiment is still in OBSERVE.
                handler.postDelayed({ if (gatt === source && experiment.step == RadarExperiment.Step.OBSERVE) { experiment.readback(); optionOperation() } }, 5_000)
            }
            RadarExperiment.Step.RESTORE -> {
                experiment.writtenRestore()
                // Reads the restored value so the VERIFY step can compare it.
                optionOperation()
            }
            else -> experimentFailure()
        }
    }

    /**
     * stop is followed by active = true, so scan results are accepted while selected keeps any
     * previously chosen device.
     */
    fun discover() {
        stop(); active = true
        RadarStore.devices(emptyList())
        // Missing permission or disabled Bluetooth ends discovery before scanning starts.
        if (!ready()) return discoveryFailed()
        setState(RadarConnection.SCANNING)
        val epoch = generation
        // Keyed by address, so repeated advertisements replace the same entry; the list is
        // republished sorted by name after each one.
        val found = linkedMapOf<String, RadarDevice>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Scan results are handled on the main thread and ignored once discovery is
                // stopped or replaced.
                handler.post {
                    if (!active || epoch != generation || scan !== this) return@post
                    val name = result.scanRecord?.deviceName ?: return@post
                    if (!legacyName(name)) return@post
                    val address = runCatching { result.device.address }.getOrNull() ?: return@post
                    // Trailing NUL characters are trimmed from the advertised name.
                    found[address] = RadarDevice(address, name.trimEnd('\u0000'))
                    RadarStore.devices(found.values.sortedBy { it.name })
                }
            }

            override fun onScanFailed(errorCode: Int) {
                handler.post {
                    if (epoch != generation || scan !== this) return@post
                    stopScan()
                    discoveryFailed()
                }
            }
        }
        scan = callback
        // started is true only if a scanner was obtained and startScan did not throw.
        val started = runCatching {
            scanner = manager?.adapter?.bluetoothLeScanner
            @Suppress("MissingPermission")
            scanner?.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
            scanner != null
        }.getOrDefault(false)
        if (!started) {
            stopScan(); discoveryFailed(); return
        }
        // After SEARCH_MILLIS (12 s) the scan ends and either the selected device is connected or
        // device selection is shown.
        handler.postDelayed({
            if (active && epoch == generation && scan === callback) {
                stopScan()
                if (selected != null) connect() else setState(RadarConnection.SELECT)
            }
        }, SEARCH_MILLIS)
    }

    /**
     * With a chosen device, failure is retried with backoff; without one it only shows
     * UNAVAILABLE.
     */
    private fun discoveryFailed() {
        if (selected != null) retry(RadarConnection.UNAVAILABLE) else setState(RadarConnection.UNAVAILABLE)
    }

    /**
     * Opens a direct (autoConnect false) LE connection, and gives it 20 seconds to reach
     * subscription before treating it as lost.
     */
    private fun connect() {
        if (!active) return
        if (!ready()) return retry(RadarConnection.UNAVAILABLE)
        val device = selected ?: return
        setState(RadarConnection.CONNECTING)
        @Suppress("MissingPermission")
        val connection = runCatching {
            manager?.adapter?.getRemoteDevice(device.address)?.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        }.getOrNull()
        gatt = connection
        if (connection == null) return retry(RadarConnection.LOST)
        val epoch = generation
        handler.postDelayed({
            if (active && epoch == generation && gatt === connection && !subscribed) retry(RadarConnection.LOST)
        }, 20_000)
    }

    private val callback = object : BluetoothGattCallback() {
        // A non-success status is treated as a loss even when the new state is connected.
        override fun onConnectionStateChange(source: BluetoothGatt, status: Int, newState: Int) = dispatch(source) {
            RadarDiagnostics.record(context, "gatt_connection", "status=$status state=$newState")
            when {
                status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED -> retry(RadarConnection.LOST)
                // After a connection, service discovery is requested; if the request is refused,
                // the link is retried.
                newState == BluetoothProfile.STATE_CONNECTED -> @Suppress("MissingPermission") if (!source.discoverServices()) retry(RadarConnection.LOST)
            }
        }

        override fun onServicesDiscovered(source: BluetoothGatt, status: Int) = dispatch(source) {
            if (status != BluetoothGatt.GATT_SUCCESS) return@dispatch retry(RadarConnection.LOST)
            // Every discovered characteristic is logged with its properties before the data
            // service is checked.
            source.services.forEach { service ->
                service.characteristics.forEach { characteristic ->
                    RadarDiagnostics.record(context, "gatt_characteristic", "service=${service.uuid} uuid=${characteristic.uuid} properties=${characteristic.properties}")
                }
            }
            val service = source.getService(SERVICE)
            val characteristic = service?.getCharacteristic(DATA)
            val descriptor = characteristic?.getDescriptor(CCCD)
            // Without the data characteristic, its CCCD descriptor and the notify property, the
            // device is marked UNSUPPORTED and no retry is scheduled.
            if (characteristic == null || descriptor == null || characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0) {
                closeGatt(); setState(RadarConnection.UNSUPPORTED); return@dispatch
            }
            @Suppress("MissingPermission")
            if (!source.setCharacteristicNotification(characteristic, true)) return@dispatch retry(RadarConnection.LOST)
            @Suppress("MissingPermission")
            val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                source.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    source.writeDescriptor(descriptor)
                }
            }
            if (!accepted) retry(RadarConnection.LOST)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The value is copied so the array passed on does not share storage with the
            // characteristic object.
            @Suppress("DEPRECATION")
            val value = characteristic.value?.copyOf() ?: return
            received(source, characteristic.uuid, value)
        }

        override fun onCharacteristicChanged(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) = received(source, characteristic.uuid, value.copyOf())

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val value = characteristic.value?.copyOf() ?: ByteArray(0)
            characteristicRead(source, characteristic.uuid, value, status)
        }

        override fun onCharacteristicRead(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) = characteristicRead(source, characteristic.uuid, value.copyOf(), status)

        override fun onCharacteristicWrite(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = dispatch(source) {
            // Writes outside a running option test, or to other characteristics, are ignored.
            if (characteristic.uuid == OPTION && experiment.busy) optionWritten(status)
        }

        override fun onDescriptorWrite(source: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = dispatch(source) {
            // Only the data characteristic's CCCD write completes the subscription.
            if (descriptor.uuid != CCCD || descriptor.characteristic.uuid != DATA) return@dispatch
            if (status != BluetoothGatt.GATT_SUCCESS) return@dispatch retry(RadarConnection.LOST)
            subscribed = true
            connectedAt = SystemClock.elapsedRealtime()
            setState(RadarConnection.WAITING)
            updateBond()
            // A saved original takes priority over the first battery read, which would otherwise
            // occupy the single operation slot.
            if (pendingOriginal() >= 0) recoverOption() else readBattery(source)
            watchdog(source)
        }
    }

    // Runs GATT callbacks on the main thread, ignoring ones from a connection that is no longer current.
    private fun dispatch(source: BluetoothGatt, action: () -> Unit) {
        handler.post {
            if (!active || gatt !== source) return@post
            runCatching(action).onFailure {
                when (it) {
                    is SecurityException, is IllegalStateException -> retry(RadarConnection.UNAVAILABLE)
                    else -> throw it
                }
            }
        }
    }

    private fun received(source: BluetoothGatt, uuid: UUID, value: ByteArray) = dispatch(source) {
        if (uuid != DATA || !subscribed) return@dispatch
        RadarDiagnostics.record(context, "3203") { value.joinToString("") { "%02x".format(it.toInt() and 0xff) } }
        val now = SystemClock.elapsedRealtime()
        // accept returns null for frames that produce no target list; only frames that do mark the
        // link healthy for the backoff and update targets and alerts.
        val targets = tracker.accept(value, now) ?: return@dispatch
        reconnect.healthy(now)
        RadarStore.targets(targets)
        alerts.update(true, targets, now)?.let(onCue)
    }

    @Suppress("DEPRECATION")
    private fun characteristicRead(source: BluetoothGatt, uuid: UUID, value: ByteArray, status: Int) = dispatch(source) {
        if (uuid == OPTION && experiment.busy) return@dispatch optionRead(value, status)
        if (uuid == BATTERY_LEVEL) {
            operationPending = false
            operationsStalled = false
            operationToken += 1
        }
        RadarDiagnostics.record(context, "gatt_read", "uuid=$uuid status=$status value=${value.joinToString("") { "%02x".format(it.toInt() and 0xff) }}")
        // The battery level is published only for a successful one-byte read, masked to 0..255.
        if (uuid == BATTERY_LEVEL && status == BluetoothGatt.GATT_SUCCESS && value.size == 1) RadarStore.battery(value[0].toInt() and 0xff)
    }

    @Suppress("DEPRECATION")
    private fun readBattery(source: BluetoothGatt) {
        // Skipped while any other operation, stall, test or pairing is pending, so reads never
        // overlap.
        if (operationsStalled || operationPending || experiment.busy || pairingUntil != 0L) return
        // Set before the lookup, so a device without a battery service is tried again only after
        // the next 300-second interval.
        batteryReadAt = SystemClock.elapsedRealtime()
        val characteristic = source.getService(BATTERY_SERVICE)?.getCharacteristic(BATTERY_LEVEL) ?: return
        @Suppress("MissingPermission")
        operationPending = runCatching { source.readCharacteristic(characteristic) }.getOrDefault(false)
        operationToken += 1
        val token = operationToken
        handler.postDelayed({
            if (gatt === source && operationPending && operationToken == token) {
                // The data stream keeps running; only later reads and tests are blocked.
                operationsStalled = true
                RadarDiagnostics.record(context, "battery_timeout", "Keeping radar stream; GATT reads paused")
            }
        }, 5_000)
    }

    // Periodically reconnects on a stale stream and refreshes the battery level.
    private fun watchdog(source: BluetoothGatt) {
        // Ticks at most every second, or sooner when the tracker's remaining time is shorter, and
        // never with a delay below 1 ms.
        handler.postDelayed({ if (active && gatt === source) {
            if (pairingUntil != 0L) updateBond()
            val now = SystemClock.elapsedRealtime()
            // A stale tracker after the 3-second grace period reconnects; otherwise the battery
            // may be refreshed and the next tick is scheduled.
            if (now - connectedAt >= 3_000 && tracker.isStale(now)) retry(RadarConnection.LOST) else {
                if (now - batteryReadAt >= 300_000) readBattery(source)
                watchdog(source)
            }
        } }, minOf(1_000, tracker.remainingMillis(SystemClock.elapsedRealtime(), connectedAt)).coerceAtLeast(1))
    }

    /**
     * Does nothing after stop. Otherwise it cancels every timer, closes the connection, resets the
     * tracker, publishes the state and schedules a connect after the backoff delay.
     */
    private fun retry(state: RadarConnection) {
        if (!active) return
        handler.removeCallbacksAndMessages(null)
        closeGatt(); tracker.reset(); setState(state)
        handler.postDelayed({ if (active) connect() }, reconnect.nextDelay())
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        // Errors from stopScan are ignored, and the references are cleared in any case.
        scan?.let { runCatching { scanner?.stopScan(it) } }
        scan = null; scanner = null
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt() {
        // Captured before interrupted() so the message can tell whether a test was running.
        val interruptedTest = experiment.busy
        experiment.interrupted()
        operationPending = false
        // Disarms any pending operation timeout.
        operationToken += 1
        if (pairingUntil != 0L) pairingResult(
            "Connection closed while awaiting pairing. Reconnect and check Android bond status.",
        )
        pairingUntil = 0L
        if (pendingOriginal() >= 0) {
            report("Restore pending; reconnect this radar to restore its original value.")
        } else if (interruptedTest) {
            report("Test interrupted before changing setting.")
        }
        RadarDebugState.bond("Pairing state unavailable")
        lastBond = ""
        val previous = gatt
        gatt = null; subscribed = false; operationsStalled = false
        // Disconnect and close are attempted separately, so a failure in one does not skip the
        // other.
        runCatching { previous?.disconnect() }
        runCatching { previous?.close() }
    }

    private fun pairingResult(message: String) {
        RadarDebugState.pairing(message)
        RadarDiagnostics.record(context, "pair_result", message)
    }

    /**
     * Called after subscription, after a pair request and by the watchdog while pairing is
     * pending; it publishes the label only when it changes.
     */
    private fun updateBond() {
        val state = runCatching { gatt?.device?.bondState }.getOrNull()
        val label = when (state) {
            BluetoothDevice.BOND_BONDED -> "Android: bonded"
            BluetoothDevice.BOND_BONDING -> "Android: pairing…"
            BluetoothDevice.BOND_NONE -> "Android: not bonded (radar can still connect)"
            else -> "Pairing state unavailable"
        }
        if (label != lastBond) {
            lastBond = label
            RadarDebugState.bond(label)
            RadarDiagnostics.record(context, "bond", label)
        }
        if (pairingUntil != 0L) {
            when {
                state == BluetoothDevice.BOND_BONDED -> {
                    pairingUntil = 0L
                    pairingResult(
                        "Android bonding completed. Radar data and status LED behavior are separate.",
                    )
                }
                // Reached only while the bond is not yet complete; passing the 30-second deadline
                // ends the wait.
                SystemClock.elapsedRealtime() >= pairingUntil -> {
                    pairingUntil = 0L
                    pairingResult(
                        "No completed Android bond within 30 seconds. " +
                            "Check Bluetooth settings; radar data may still work.",
                    )
                }
            }
        }
    }

    private fun setState(state: RadarConnection) {
        RadarStore.connection(state)
        RadarDiagnostics.record(context, "state", state.name)
        // The gate is updated with no targets on every state change, so it can emit a cue when the
        // connection changes.
        alerts.update(false, emptyList(), SystemClock.elapsedRealtime())?.let(onCue)
    }
    /**
     * Ready requires the permissions below and an enabled adapter; any exception counts as not
     * ready.
     */
    private fun ready() = permitted() && runCatching { manager?.adapter?.isEnabled == true }.getOrDefault(false)
    /**
     * Android 12 and later needs both scan and connect permissions; earlier versions need fine
     * location for scanning.
     */
    private fun permitted() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED else {
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        const val SEARCH_MILLIS = 12_000L
        val BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        /**
         * SERVICE contains both the OPTION characteristic used by the test and the DATA
         * characteristic that streams frames.
         */
        val SERVICE: UUID = UUID.fromString("6a4e3200-667b-11e3-949a-0800200c9a66")
        val OPTION: UUID = UUID.fromString("6a4e3205-667b-11e3-949a-0800200c9a66")
        val DATA: UUID = UUID.fromString("6a4e3203-667b-11e3-949a-0800200c9a66")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Needs one of the three prefixes followed by a digit, ignoring case: "rct7" matches but
         * "RCTA" does not.
         */
        fun legacyName(name: String) = Regex("^(RTL|RVR|RCT)[0-9].*", RegexOption.IGNORE_CASE).matches(name)
    }
}
