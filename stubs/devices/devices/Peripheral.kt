// Stand-in for a Bluetooth LE peripheral, played against Robolectric's Bluetooth shadows: it
// advertises its name and service, accepts each connection to its address and exposes its GATT
// services; notifications are the peripheral calling the client's callback itself.
package devices

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

open class Peripheral(val address: String, val name: String, private val advertisedService: UUID?) {
    private val adapter = ApplicationProvider.getApplicationContext<android.app.Application>()
        .getSystemService(BluetoothManager::class.java).adapter
    val device = adapter.getRemoteDevice(address)!!
    private val services = mutableListOf<BluetoothGattService>()
    private val notifying = mutableListOf<BluetoothGattCharacteristic>()
    var gatt: BluetoothGatt? = null
        private set
    var connections = 0
        private set

    protected fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) {
        services += BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            characteristics.forEach { addCharacteristic(it) }
        }
    }

    protected fun characteristic(uuid: UUID, properties: Int, value: ByteArray? = null) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            value?.let { setValue(it) }
            if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                notifying += this
            }
        }

    /** Turns Bluetooth on, accepts connections and advertises until a scan finds it. */
    fun powerOn() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        // Unlike a real device, this one counts as bonded at once, with no pairing exchange.
        shadowOf(device).setCreatedBond(true)
        shadowOf(device).setGattConnectionInterceptor { connection ->
            gatt = connection
            connections++
            val shadow = Shadow.extract<ShadowBluetoothGatt>(connection)
            services.forEach(shadow::addDiscoverableService)
            notifying.forEach(shadow::allowCharacteristicNotification)
            shadow.notifyConnection(address)
        }
        val scanner = adapter.bluetoothLeScanner
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -55, SystemClock.elapsedRealtimeNanos())
        shadowOf(scanner).addScanResult(result)
        // Scans already running hear the advertisement too.
        shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(1, result) }
    }

    /** Drops the link, as a peripheral that went out of range. */
    fun disconnect() {
        gatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(address) }
    }

    protected fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // Unlike a real peripheral, which notifies only after the client writes the CCCD
        // descriptor, this calls the client's onCharacteristicChanged whenever it is connected.
        val connection = checkNotNull(gatt) { "$name is not connected" }
        Shadow.extract<ShadowBluetoothGatt>(connection).gattCallback.onCharacteristicChanged(connection, characteristic, value)
    }

    private fun advertisement(): ByteArray {
        val bytes = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN)
        val encodedName = name.toByteArray()
        bytes.put((encodedName.size + 1).toByte()).put(0x09).put(encodedName)
        advertisedService?.let {
            bytes.put(17).put(0x07).putLong(it.leastSignificantBits).putLong(it.mostSignificantBits)
        }
        return bytes.array().copyOf(bytes.position())
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
