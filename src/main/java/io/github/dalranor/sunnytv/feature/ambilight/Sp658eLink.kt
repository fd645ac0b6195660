/*
 * Drives one Bluetooth LE light strip from scan to live colour output. start() scans for a
 * matching advertisement and connects. The GATT callbacks then discover the service, enable
 * notifications, request a 185-byte MTU and queue a state query. readState() checks the first
 * complete state packet and marks the link configured, which lets drain() send the newest target.
 * Every callback is re-posted to the worker handler, so all fields are touched on that one thread.
 * The writing flag keeps one write in flight, and any error goes through fail(), which closes the
 * link and reports once.
 */
package io.github.dalranor.sunnytv.feature.ambilight

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import java.util.ArrayDeque
import java.util.UUID
import kotlin.text.Charsets

/** Keeps the latest Bluetooth screen-lighting target on one GATT queue. */
class Sp658eLink(
    private val context: Context,
    private val worker: Handler,
    private val preferredAddress: String,
    private val status: (String) -> Unit,
    private val ready: (String) -> Unit,
    private val sent: (Long) -> Unit,
    private val failed: () -> Unit,
) {
    /**
     * One requested output. fixed() sets only rgb and custom() sets only slots. created is used to
     * report the delay until all of the target's packets have been written.
     */
    private data class Target(
        val rgb: Int?,
        val slots: ByteArray?,
        val brightness: Int,
        val created: Long = SystemClock.elapsedRealtime(),
    )

    private val decoder = Sp658eStateDecoder()
    /**
     * Raw packets waiting to be written. drain() removes one at a time, and only while no other
     * write is in flight.
     */
    private val writes = ArrayDeque<ByteArray>()
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * pending holds the newest unsent target and is replaced by each fixed()/custom() call. active
     * is the target whose packets are currently in writes.
     */
    private var pending: Target? = null
    private var active: Target? = null
    private var began = 0L
    private var configured = false
    private var found = false
    private var closed = false
    private var writing = false
    /**
     * Raised when a write starts and again when it completes. A write timeout fires only if the
     * value still matches the one it captured.
     */
    private var ticket = 0
    /**
     * Last mode and brightness confirmed sent, passed to Sp658eProtocol.update. Both are -1 until
     * the first target finishes.
     */
    private var mode = -1
    private var level = -1
    /**
     * Counts complete state packets. The health check compares it before and after its query.
     */
    private var stateTicket = 0

    private val scan = object : ScanCallback() {
        override fun onScanResult(type: Int, result: ScanResult) {
            // Scan results arrive off the worker thread. Posting keeps every field access on the
            // worker.
            worker.post {
                // Accept only SP658E advertisements carrying the expected manufacturer data.
                if (closed || found) return@post
                val record = result.scanRecord ?: return@post
                val data = record.getManufacturerSpecificData(0x5053) ?: return@post
                if (record.deviceName != "SP658E" ||
                    data.size < 2 || data[0] != 0x3F.toByte() || data[1] != 0x10.toByte() ||
                    preferredAddress.isNotBlank() && result.device.address != preferredAddress) return@post
                // Set before stopScan, so results already queued behind this one return early.
                found = true
                try {
                    scanner?.stopScan(this)
                    status("正在连接 SP658E…")
                    gatt = result.device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
                } catch (e: Exception) {
                    fail("无法连接灯带，请重试")
                }
            }
        }

        override fun onScanFailed(code: Int) {
            worker.post { fail("蓝牙扫描失败（$code），请稍后重试") }
        }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, s: Int, newState: Int) {
            worker.post {
                // Ignores callbacks after close() or from a GATT object that is no longer the
                // current one.
                if (!current(g)) return@post
                when {
                    s == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED ->
                        if (!g.discoverServices()) fail("无法读取灯带服务")
                    newState == BluetoothProfile.STATE_DISCONNECTED || s != BluetoothGatt.GATT_SUCCESS ->
                        fail("灯带连接断开（$s）")
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, s: Int) {
            worker.post {
                if (!current(g)) return@post
                // Either service UUID is accepted. Inside it, the ffe1 characteristic and its 2902
                // descriptor must both exist.
                val service = g.getService(uuid("ffe0")) ?: g.getService(uuid("e0ff"))
                val target = service?.getCharacteristic(uuid("ffe1"))
                characteristic = target
                val notify = target?.getDescriptor(uuid("2902"))
                if (s != BluetoothGatt.GATT_SUCCESS || target == null || notify == null ||
                    !g.setCharacteristicNotification(target, true)) {
                    return@post fail("没有找到 SP658E 控制服务")
                }
                notify.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                if (!g.writeDescriptor(notify)) fail("无法订阅灯带状态")
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) {
            worker.post {
                if (!current(g)) return@post
                // The MTU is requested only after the notification subscription succeeds. A
                // failure at either step closes the link.
                if (s != BluetoothGatt.GATT_SUCCESS || !g.requestMtu(185)) fail("蓝牙数据长度协商失败")
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, s: Int) {
            worker.post {
                if (!current(g)) return@post
                // An MTU below 185 fails the link. Otherwise the first state query is queued, and
                // its answer drives configuration.
                if (s != BluetoothGatt.GATT_SUCCESS || mtu < 185) return@post fail("蓝牙数据长度不足，无法读取灯带状态")
                writes.add(Sp658eProtocol.query)
                drain()
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) {
            worker.post {
                // Ignores completions when no write is in flight.
                if (!current(g) || !writing) return@post
                writing = false
                // Changing ticket here makes the 1.8 s timeout for this write do nothing.
                ticket++
                if (s != BluetoothGatt.GATT_SUCCESS) return@post fail("灯带写入失败（$s）")
                // Waits 8 ms before the next packet, even if more packets are queued.
                worker.postDelayed({ if (!closed) drain() }, 8)
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Copies the bytes before posting, so the worker gets a snapshot rather than the
            // characteristic's shared buffer.
            val value = c.value?.clone() ?: return
            worker.post { if (current(g)) readState(value) }
        }
    }

    private fun current(g: BluetoothGatt) = !closed && g === gatt
    private fun uuid(short: String) =
        UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    /**
     * The closed check makes this run at most once. The link is closed before failed() is called.
     */
    private fun fail(message: String) {
        if (closed) return
        Log.w("SunnyAmbilight", message)
        status(message)
        close()
        failed()
    }

    fun start() {
        try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            if (adapter == null || !adapter.isEnabled) return fail("请开启电视蓝牙")
            scanner = adapter.bluetoothLeScanner ?: return fail("电视不支持低功耗蓝牙扫描")
            status("正在查找 SP658E…")
            scanner?.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan)
            // A single 22 s deadline covers scanning, connecting and the model check together.
            worker.postDelayed({ if (!closed && !configured) fail("连接超时，请确认灯带通电、手机 BanLanX 已退出") }, 22_000)
        } catch (e: SecurityException) {
            fail("请在灯带设置中授权蓝牙")
        } catch (e: Exception) {
            fail("蓝牙连接启动失败，请重试")
        }
    }

    private fun readState(packet: ByteArray) {
        // The decoder returns null until it has a full state. States shorter than 82 bytes are
        // ignored, since fixed offsets up to 29 are read.
        val state = decoder.accept(packet, SystemClock.elapsedRealtime()) ?: return
        if (state.size < 82) return
        stateTicket++
        if (!configured) {
            // Bytes 11 to 18 must read as the exact ASCII text, byte 19 must equal 6 and byte 29
            // must equal 1. Otherwise the link fails.
            val model = String(state, 11, 8, Charsets.US_ASCII)
            if (model != "V4023.21" || state[19] != 6.toByte()) {
                return fail("此版本仅验证 SP658E / V4023.21 / SPI RGB")
            }
            if (state[29] != 1.toByte()) return fail("请先开启灯带电源，再连接")
            configured = true
            status("SP658E 已连接")
            ready(gatt!!.device.address)
            // Targets requested during connection sat in pending until now. This drain sends the
            // newest one.
            drain()
            scheduleHealthCheck()
        }
    }

    /**
     * Every 15 s this queues a query and fails if no new state packet arrives within 6 s. It
     * reschedules itself and stops once the link is closed or not configured.
     */
    private fun scheduleHealthCheck() {
        worker.postDelayed({
            if (closed || !configured) return@postDelayed
            val ticket = stateTicket
            writes.add(Sp658eProtocol.query)
            drain()
            worker.postDelayed({
                if (!closed && stateTicket == ticket) fail("灯带状态响应超时，正在重新连接")
            }, 6_000)
            scheduleHealthCheck()
        }, 15_000)
    }

    fun fixed(rgb: Int, brightness: Int) {
        if (closed) return
        // Overwrites any unsent target, so only the newest one is sent.
        pending = Target(LightOutputLimit.fixed(rgb, brightness), null, brightness)
        drain()
    }
    fun custom(slots: ByteArray, brightness: Int) {
        if (closed) return
        pending = Target(null, LightOutputLimit.slots(slots, brightness), brightness)
        drain()
    }

    /**
     * Works in three steps. First, if the queue is empty, the active target has finished: it
     * records mode (1 for rgb, 7 for slots) and level, then reports the delay. Second, once
     * configured, it expands pending into packets. Third, it writes the head packet.
     */
    private fun drain() {
        if (closed || writing) return
        if (writes.isEmpty()) {
            active?.let {
                active = null
                mode = if (it.rgb != null) 1 else 7
                level = it.brightness
                sent(SystemClock.elapsedRealtime() - it.created)
            }
        }
        if (writes.isEmpty() && configured) {
            val target = pending ?: return
            pending = null
            active = target
            began = SystemClock.elapsedRealtime()
            writes.addAll(Sp658eProtocol.update(target.rgb, target.slots, target.brightness, mode, level))
        }
        if (writes.isEmpty()) return
        val target = characteristic ?: return
        // Written without response, but completion is still expected in onCharacteristicWrite.
        target.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        target.value = writes.removeFirst()
        writing = true
        if (gatt == null || !gatt!!.writeCharacteristic(target)) {
            writing = false
            fail("蓝牙写入失败，请重新连接")
        } else {
            // If no completion arrives within 1.8 s, the same ticket is still current and the link
            // fails.
            val expected = ++ticket
            worker.postDelayed({
                if (!closed && writing && ticket == expected) fail("蓝牙写入超时，请重新连接")
            }, 1_800)
        }
    }

    /**
     * Safe to call repeatedly. Unlike fail(), it does not call failed(). runCatching swallows
     * errors from stopping or disconnecting.
     */
    fun close() {
        if (closed) return
        closed = true
        pending = null
        writes.clear()
        active = null
        runCatching { scanner?.stopScan(scan) }
        runCatching { gatt?.disconnect(); gatt?.close() }
        gatt = null
    }
}
