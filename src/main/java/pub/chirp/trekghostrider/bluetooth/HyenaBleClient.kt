/*
 * Finds a bike over Bluetooth LE, connects to it, turns on notifications for one characteristic
 * and passes each notified byte array to onFrame, reporting progress through onState. Control runs
 * from start to beginAttempt, which scans with three filters for a fixed window, then to
 * connectBestCandidate, which stops the scan and calls connectGatt, then through gattCallback:
 * service discovery, the descriptor write, CONNECTED, and a watchdog that reconnects when frames
 * stop. Every Bluetooth callback is reposted to one main-looper handler, so all mutable fields are
 * read and written on that thread. Each stop() bumps generation and clears the handler, and stale
 * callbacks are dropped by comparing a captured epoch or the gatt instance. Failures end in
 * retry(), which tears everything down and schedules beginAttempt after the delay from
 * ReconnectBackoff.
 */
package pub.chirp.trekghostrider.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import java.util.UUID
import pub.chirp.trekghostrider.model.BikeConnectionState

/**
 * Lint permission checks are suppressed; the code checks permissions at runtime through
 * hasPermissions, and Bluetooth calls that may throw are wrapped in runCatching, so a failure
 * becomes null, false or a retry.
 */
@SuppressLint("MissingPermission")
class HyenaBleClient(
    private val context: Context,
    private val onState: (BikeConnectionState, String?, String?) -> Unit,
    private val onFrame: (ByteArray) -> Unit,
) {
    private val manager = context.getSystemService(BluetoothManager::class.java)
    /**
     * Read again on each access instead of cached, because the adapter's LE scanner is null while
     * Bluetooth is off.
     */
    private val scanner: BluetoothLeScanner?
        get() = manager?.adapter?.bluetoothLeScanner
    /**
     * All scan and GATT callbacks, timeouts, retries and the watchdog run on this main-thread
     * handler, which serializes access to the fields below.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val preferences = context.getSharedPreferences("bike", Context.MODE_PRIVATE)
    private val reconnect = ReconnectBackoff()
    /**
     * Incremented by every stop(); scan callbacks and the scan-window timer capture it as epoch
     * and ignore events once it has moved on.
     */
    private var generation = 0
    /**
     * Cleared by stop(), set again by beginAttempt and retry; pending runnables do nothing while
     * it is false.
     */
    private var active = false
    private var scanning = false
    private var scanCallback: ScanCallback? = null
    /**
     * The scanner the running scan was started on, kept so stopScan is called on that same
     * instance even if the scanner getter now returns null.
     */
    private var scanningWith: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null
    private var bestResult: ScanResult? = null
    /**
     * Elapsed-realtime stamp of the successful descriptor write or of the latest frame; the
     * watchdog measures silence from it.
     */
    private var lastNotificationAt = 0L
    /**
     * Started in connectBestCandidate and cancelled only in onDescriptorWrite, so it bounds
     * connect, discovery and the descriptor write together.
     */
    private var connectionTimeout: Runnable? = null

    fun start() {
        reconnect.reset()
        beginAttempt()
    }

    /**
     * Public teardown that is also the first step of beginAttempt and retry. Clearing every
     * handler message cancels the scan window, the connection timeout, the watchdog and any queued
     * retry.
     */
    fun stop() {
        active = false
        generation += 1
        handler.removeCallbacksAndMessages(null)
        scanCallback?.let { callback ->
            runCatching { this.scanningWith?.stopScan(callback) }
        }
        scanCallback = null
        scanningWith = null
        scanning = false
        // gatt is cleared before disconnecting, so callbacks from this client fail the identity
        // check and cannot start another retry.
        val client = gatt
        gatt = null
        if (hasPermissions()) runCatching { client?.disconnect() }
        runCatching { client?.close() }
    }

    private fun beginAttempt() {
        // Tears down any scan or connection left from before, then marks the client active again
        // because stop() cleared the flag.
        stop()
        active = true
        // Needs permissions, an enabled adapter and a scanner; a thrown exception counts as not
        // available.
        val available = hasPermissions() && runCatching {
            manager?.adapter?.isEnabled == true && scanner != null
        }.getOrDefault(false)
        if (!available) {
            onState(BikeConnectionState.UNAVAILABLE, null, null)
            // While Bluetooth is unavailable this keeps polling, each wait taken from
            // reconnect.nextDelay().
            handler.postDelayed({ if (active) beginAttempt() }, reconnect.nextDelay())
            return
        }
        bestResult = null
        scanning = true
        onState(BikeConnectionState.SCANNING, null, null)
        // A device matching any one of these filters is reported.
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(NORMAL_SERVICE)).build(),
            ScanFilter.Builder().setServiceUuid(ParcelUuid(ALTERNATE_SERVICE)).build(),
            ScanFilter.Builder().setDeviceName(HYENA_NAME).build(),
        )
        val epoch = generation
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                handler.post {
                    if (!active || !scanning || generation != epoch) return@post
                    val preferred = preferences.getString(PREFERRED_ADDRESS, null)
                    val address = runCatching { result.device.address }.getOrNull() ?: return@post
                    // The previously connected bike wins immediately; otherwise keep the strongest signal.
                    if (address == preferred) {
                        bestResult = result
                        connectBestCandidate()
                    } else if (bestResult == null || result.rssi > (bestResult?.rssi ?: Int.MIN_VALUE)) {
                        bestResult = result
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                // A failed scan retries only if this scan is still the current one.
                handler.post { if (active && this@HyenaBleClient.scanning && generation == epoch) retry() }
            }
        }
        scanCallback = callback
        // startScan returns nothing, so started is true exactly when a scanner was present and no
        // exception was thrown.
        val started = runCatching {
            scanningWith = scanner
            scanningWith?.startScan(
                filters,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
            scanningWith != null
        }.getOrDefault(false)
        if (!started) {
            retry()
            return
        }
        // After SCAN_WINDOW_MILLIS (6 s) the best candidate is connected, unless the preferred
        // address already triggered a connection.
        handler.postDelayed({
            if (active && generation == epoch) connectBestCandidate()
        }, SCAN_WINDOW_MILLIS)
    }

    private fun connectBestCandidate() {
        // Whichever of the preferred-address match and the window timer comes first clears
        // scanning, which turns the other call into a no-op.
        if (!scanning) return
        if (!hasPermissions()) {
            retry()
            return
        }
        scanCallback?.let { callback ->
            runCatching { this.scanningWith?.stopScan(callback) }
        }
        scanCallback = null
        scanningWith = null
        scanning = false
        // A window with no results goes straight to a retry.
        val selected = bestResult ?: run {
            retry()
            return
        }
        val advertisedName = runCatching {
            selected.scanRecord?.deviceName ?: selected.device.name
        }.getOrNull()
        // The name is taken from the scan record, then the device name, then HYENA_NAME.
        val name = advertisedName ?: HYENA_NAME
        val address = runCatching { selected.device.address }.getOrNull()
        if (address == null) {
            retry()
            return
        }
        onState(BikeConnectionState.CONNECTING, name, address)
        val client = runCatching {
            // autoConnect false requests a direct connection; the timeout below covers a
            // connection that never completes.
            selected.device.connectGatt(
                context, false, gattCallback, BluetoothDevice.TRANSPORT_LE,
            )
        }.getOrNull()
        gatt = client
        if (client == null) {
            retry()
            return
        }
        // The runnable fires only for the connection it was created with, because it compares gatt
        // with client.
        val timeout = Runnable { if (active && gatt == client) retry() }
        handler.postDelayed(timeout, CONNECTION_TIMEOUT_MILLIS)
        connectionTimeout = timeout
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                // Events from a client that was replaced or closed are ignored.
                if (!active || this@HyenaBleClient.gatt != gatt) return@post
                val address = runCatching {
                    if (hasPermissions()) gatt.device.address else null
                }.getOrNull()
                if (address == null) {
                    retry()
                    return@post
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    onState(BikeConnectionState.CONNECTING, gatt.safeName(), address)
                    if (runCatching { gatt.discoverServices() }.getOrDefault(false).not()) retry()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    onState(BikeConnectionState.DISCONNECTED, gatt.safeName(), address)
                    retry()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                if (!active || this@HyenaBleClient.gatt != gatt) return@post
                val address = runCatching {
                    if (hasPermissions()) gatt.device.address else null
                }.getOrNull()
                if (address == null) {
                    retry()
                    return@post
                }
                val characteristic = runCatching { findNotifyCharacteristic(gatt) }.getOrNull()
                val enabled = status == BluetoothGatt.GATT_SUCCESS && characteristic != null && runCatching {
                    gatt.setCharacteristicNotification(characteristic, true)
                }.getOrDefault(false)
                // On failure the code disconnects instead of retrying directly; the disconnect
                // callback, or the connection timeout if none arrives, leads to the retry.
                if (!enabled || characteristic == null) {
                    runCatching { gatt.disconnect() }
                    return@post
                }
                // Notifications only flow once the client configuration descriptor is written.
                val descriptor = characteristic.getDescriptor(CCCD)
                if (descriptor == null) {
                    runCatching { gatt.disconnect() }
                    return@post
                }
                val accepted = runCatching {
                    // From Android 13 writeDescriptor takes the value and returns a status code;
                    // older releases read descriptor.value and return a boolean.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeDescriptor(
                            descriptor,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                        ) == BluetoothGatt.GATT_SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        @Suppress("DEPRECATION")
                        gatt.writeDescriptor(descriptor)
                    }
                }.getOrDefault(false)
                if (!accepted) runCatching { gatt.disconnect() }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                if (!active || this@HyenaBleClient.gatt != gatt) return@post
                val address = runCatching {
                    if (hasPermissions()) gatt.device.address else null
                }.getOrNull()
                if (address == null) {
                    retry()
                    return@post
                }
                // Only a successful write to the configuration descriptor of NOTIFY_CHARACTERISTIC
                // counts as connected; any other write result disconnects.
                if (descriptor.uuid == CCCD && descriptor.characteristic.uuid == NOTIFY_CHARACTERISTIC && status == BluetoothGatt.GATT_SUCCESS) {
                    connectionTimeout?.let(handler::removeCallbacks)
                    // Saving the address lets the next scan connect to this bike as soon as it is
                    // seen.
                    preferences.edit().putString(PREFERRED_ADDRESS, address).apply()
                    lastNotificationAt = SystemClock.elapsedRealtime()
                    onState(BikeConnectionState.CONNECTED, gatt.safeName(), address)
                    watchdog(gatt)
                } else runCatching { gatt.disconnect() }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The older callback form reads the value from the characteristic; a null value is
            // dropped.
            deliverFrame(gatt, characteristic, characteristic.value ?: return)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray,
        ) {
            deliverFrame(gatt, characteristic, value)
        }
    }

    private fun deliverFrame(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        // The copy gives the posted lambda its own bytes, independent of later changes to the
        // array passed to this callback.
        val frame = value.copyOf()
        handler.post {
            if (!active || this@HyenaBleClient.gatt != gatt || characteristic.uuid != NOTIFY_CHARACTERISTIC) return@post
            lastNotificationAt = SystemClock.elapsedRealtime()
            // Every delivered frame reports its timestamp to the backoff.
            reconnect.healthy(lastNotificationAt)
            onFrame(frame)
        }
    }

    // Reconnects when no notification has arrived within the frame timeout.
    private fun watchdog(client: BluetoothGatt) {
        // The delay is the time left in the frame timeout: if the last frame came 2,000 ms ago,
        // the check runs in 3,000 ms; if it is already overdue, coerceAtLeast gives 1 ms. When it
        // runs, 5,000 ms or more of silence leads to a retry; otherwise it schedules itself again.
        handler.postDelayed({
            if (!active || gatt != client) return@postDelayed
            if (SystemClock.elapsedRealtime() - lastNotificationAt >= FRAME_TIMEOUT_MILLIS) retry()
            else watchdog(client)
        }, (FRAME_TIMEOUT_MILLIS - (SystemClock.elapsedRealtime() - lastNotificationAt)).coerceAtLeast(1))
    }

    /**
     * Always reports DISCONNECTED and keeps the client active, so the delayed beginAttempt still
     * runs.
     */
    private fun retry() {
        stop()
        active = true
        onState(BikeConnectionState.DISCONNECTED, null, null)
        handler.postDelayed({ if (active) beginAttempt() }, reconnect.nextDelay())
    }

    /**
     * Returns the first characteristic in any service that has this UUID and the notify property,
     * or null if there is none.
     */
    private fun findNotifyCharacteristic(gatt: BluetoothGatt) =
        gatt.services.asSequence()
            .mapNotNull { it.characteristics }.flatten()
            .firstOrNull {
                it.uuid == NOTIFY_CHARACTERISTIC &&
                    it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            }

    /**
     * Falls back to HYENA_NAME when permission is missing, the name is null, or reading it throws.
     */
    private fun BluetoothGatt.safeName(): String = runCatching {
        if (hasPermissions()) device.name else null
    }.getOrNull() ?: HYENA_NAME

    /**
     * Before Android 12, scanning requires fine location; from Android 12, both BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT must be granted.
     */
    private fun hasPermissions(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    companion object {
        /**
         * Used as a scan filter on the advertised name and as the fallback display name.
         */
        const val HYENA_NAME = "welcometohyena"
        const val RETRY_MILLIS = 10_000L
        const val SCAN_WINDOW_MILLIS = 6_000L
        private const val PREFERRED_ADDRESS = "preferred_address"
        private const val CONNECTION_TIMEOUT_MILLIS = 30_000L
        private const val FRAME_TIMEOUT_MILLIS = 5_000L
        val NORMAL_SERVICE: UUID = UUID.fromString("48592800-6879-656e-6174-656b2e485550")
        val ALTERNATE_SERVICE: UUID = UUID.fromString("cb5f0001-672a-4e29-9f1e-e9dbcde39ce7")
        val NOTIFY_CHARACTERISTIC: UUID = UUID.fromString("4859ff01-6879-656e-6174-656b2e485550")
        /**
         * The standard Bluetooth client characteristic configuration descriptor (0x2902).
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
