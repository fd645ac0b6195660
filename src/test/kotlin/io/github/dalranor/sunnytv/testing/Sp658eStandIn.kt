package io.github.dalranor.sunnytv.testing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Stand-in for an SP658E light strip controller (not the device): it runs through Robolectric's
 * Bluetooth LE shadows. It advertises as "SP658E" with the manufacturer data the link looks for,
 * serves the ffe0/ffe1 control characteristic, takes the frames written to it (`53 cmd seed 01 00
 * len` and a payload masked with seed ^ 0x3F) and answers a state query with a two-part state
 * report (model V4023.21, SPI RGB, power on). What the frames asked for is kept for tests to read.
 */
class Sp658eStandIn(context: Context, val address: String = "C0:FF:EE:65:8E:01") {
    private val adapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val characteristic = BluetoothGattCharacteristic(
        uuid("ffe1"),
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    ).apply { addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val service = BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(characteristic) }

    /** Each frame's command and unmasked payload, in the order they were written. */
    val frames = mutableListOf<Pair<Int, ByteArray>>()
    @Volatile var mode = 0; private set
    @Volatile var color = 0; private set
    @Volatile var brightness = 0; private set
    @Volatile var slots: ByteArray? = null; private set
    @Volatile var gatt: BluetoothGatt? = null; private set

    /** Advertises: the next scan finds this controller, and connecting reaches [attach]. */
    fun advertise() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setGattConnectionInterceptor(::attach)
        val name = "SP658E".toByteArray()
        // Advertising data: the complete local name, then manufacturer data of company 0x5053.
        val record = byteArrayOf((name.size + 1).toByte(), 0x09) + name + byteArrayOf(5, 0xFF.toByte(), 0x53, 0x50, 0x3F, 0x10)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L))
    }

    val connected: Boolean get() = gatt?.let { shadow(it).isConnected && !shadow(it).isClosed } == true

    private fun shadow(gatt: BluetoothGatt): ShadowBluetoothGatt = shadowOf(gatt)

    private fun attach(gatt: BluetoothGatt) {
        this.gatt = gatt
        val shadow = shadow(gatt)
        val link = shadow.gattCallback
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = link.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = link.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = link.onDescriptorWrite(g, d, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = link.onMtuChanged(g, mtu, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val frame = c.value.clone()
                link.onCharacteristicWrite(g, c, status)
                take(g, link, frame)
            }
        })
        shadow.notifyConnection(address)
    }

    private fun take(g: BluetoothGatt, link: BluetoothGattCallback, frame: ByteArray) {
        if (frame.size < 6 || frame[0] != 0x53.toByte() || frame.size != (frame[5].toInt() and 0xFF) + 6) return
        val seed = frame[2].toInt() and 0xFF
        val payload = frame.copyOfRange(6, frame.size).map { (it.toInt() xor seed xor 0x3F).toByte() }.toByteArray()
        val command = frame[1].toInt() and 0xFF
        synchronized(frames) { frames += command to payload }
        when (command) {
            0x02 -> report(g, link)
            0x53 -> mode = payload[0].toInt() and 0xFF
            0x52 -> {
                color = ((payload[0].toInt() and 0xFF) shl 16) or ((payload[1].toInt() and 0xFF) shl 8) or (payload[2].toInt() and 0xFF)
                brightness = payload[3].toInt() and 0xFF
            }
            0x63 -> slots = payload
        }
    }

    /** The state report, in two notified parts; offsets count from the reassembled 6-byte header. */
    private fun report(g: BluetoothGatt, link: BluetoothGattCallback) {
        val state = ByteArray(76)
        "V4023.21".toByteArray(Charsets.US_ASCII).copyInto(state, 11 - 6)
        state[19 - 6] = 6
        state[29 - 6] = 1
        val seed = 0x21
        listOf(state.copyOfRange(0, 38), state.copyOfRange(38, 76)).forEachIndexed { index, part ->
            val masked = part.map { (it.toInt() xor seed xor 0x3F).toByte() }.toByteArray()
            characteristic.value = byteArrayOf(0x53, 0x02, seed.toByte(), 2, index.toByte(), part.size.toByte()) + masked
            link.onCharacteristicChanged(g, characteristic)
        }
    }

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
