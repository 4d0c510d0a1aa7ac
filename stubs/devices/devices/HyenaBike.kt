// Stand-in for the Hyena e-bike controller's Bluetooth LE side: it advertises as
// "welcometohyena" with the HAP service and pushes the 13-byte HAP frames it is given.
package devices

import android.bluetooth.BluetoothGattCharacteristic
import java.nio.ByteBuffer
import java.nio.ByteOrder
import pub.chirp.trekghostrider.bluetooth.HyenaBleClient

class HyenaBike(address: String = "C0:FF:EE:00:00:01") :
    Peripheral(address, HyenaBleClient.HYENA_NAME, HyenaBleClient.NORMAL_SERVICE) {
    private val frames = characteristic(HyenaBleClient.NOTIFY_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY)

    init {
        service(HyenaBleClient.NORMAL_SERVICE, frames)
    }

    /** Sends one HAP envelope: big-endian id word, length byte, the data padded to 8 bytes. */
    fun send(id: Int, vararg data: Int) {
        val envelope = ByteBuffer.allocate(13).order(ByteOrder.BIG_ENDIAN).putInt(id).put(data.size.toByte())
        data.forEach { envelope.put(it.toByte()) }
        notify(frames, envelope.array())
    }
}
