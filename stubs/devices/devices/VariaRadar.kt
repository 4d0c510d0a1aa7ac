// Stand-in for a Varia rear radar's Bluetooth LE side: it advertises its name, pushes the target
// packets it is given, answers battery reads and keeps the option byte that is read and written.
package devices

import android.bluetooth.BluetoothGattCharacteristic
import pub.chirp.trekghostrider.radar.VariaBleClient

class VariaRadar(address: String = "D0:0D:00:00:05:15", name: String = "RTL515", battery: Int = 85, option: Int = 1) :
    Peripheral(address, name, null) {
    private val data = characteristic(VariaBleClient.DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    val option = characteristic(
        VariaBleClient.OPTION,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
        byteArrayOf(option.toByte()),
    )

    init {
        service(VariaBleClient.SERVICE, data, this.option)
        service(
            VariaBleClient.BATTERY_SERVICE,
            characteristic(VariaBleClient.BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ, byteArrayOf(battery.toByte())),
        )
    }

    /** Sends one target packet: a sequence byte, then id, distance (m) and speed (km/h) a target. */
    fun send(sequence: Int, vararg targets: Int) = notify(data, (listOf(sequence) + targets.toList()).map { it.toByte() }.toByteArray())
}
