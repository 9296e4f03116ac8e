/*
 * Drives a link through CLOSED, CONNECTING, DISCOVERING and OPEN; the scan callbacks and the
 * posted GATT steps compare the callback's gatt and the current state before advancing, so events
 * from an earlier attempt or after close() are dropped. Connection, discovery, descriptor and MTU
 * events are posted to the main looper, so that chain of steps runs on one thread, while write
 * acknowledgements and notifications are handled on the callback thread directly. Once open,
 * sendTo only queues bytes for the writer thread, and the reader thread blocks in the pack adapter
 * on the received-byte queue. close() interrupts both threads and releases the GATT.
 */
package com.soltavex.support.ble.link

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.soltavex.support.ble.BleModuleHelper
import com.soltavex.support.ble.core.ILink
import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IPackResolver
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.profile.ProfileManager
import com.soltavex.support.ble.protocol.base.EmptyPack
import com.soltavex.support.ble.session.BaseBuilder
import com.soltavex.support.ble.session.ISessionListener
import com.soltavex.support.ble.utils.HexString
import com.soltavex.support.ble.utils.scan.MacScanCallback
import com.soltavex.support.ble.utils.scan.ScanUtils
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * A GATT client link to one device. open() scans for the builder's address, connects, discovers
 * the profile's service, switches on notifications and asks for the builder's MTU; then the link
 * is open and its listener gets onReady. Packs go out in chunks of MTU - 3 bytes, one write at a
 * time; notified bytes go into a queue that a reader thread turns into packs with the builder's
 * pack adapter.
 */
@SuppressLint("MissingPermission")
abstract class BaseLink(protected val builder: BaseBuilder<*>) : ILink {

    /**
     * Only OPEN makes isOpen() true; DISCOVERING spans service discovery, notification setup and
     * the MTU request.
     */
    private enum class State { CLOSED, CONNECTING, DISCOVERING, OPEN }

    /**
     * Main-looper handler for the posted connection steps; close() removes its pending posts,
     * including a delayed discoverServices.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Both are required: building a link without them throws BleException code 1.
     */
    private val profile: ProfileManager = builder.profileManager ?: throw BleException(1, "profileManager = null")
    private val packAdapter: IPackResolver = builder.packAdapter ?: throw BleException(1, "packAdapter = null")
    /**
     * Notified bytes wait here until readLoop's pack adapter takes them; an onNotify override can
     * route a channel elsewhere.
     */
    private val queue = ReceivedBufferQueue()
    /**
     * Whole packs waiting for writeLoop; the queue is unbounded, so the put in sendTo does not
     * block.
     */
    private val writes = LinkedBlockingQueue<ByteArray>()
    /**
     * Released once per onCharacteristicWrite; writeLoop drains it before each chunk so a stale
     * acknowledgement is not counted for the new write.
     */
    private val written = Semaphore(0)
    /**
     * Set on the callback thread and read by writeLoop after it gets the permit, hence volatile.
     */
    @Volatile
    private var writeStatus = BluetoothGatt.GATT_SUCCESS

    /**
     * Volatile so isOpen() reads a current value from any thread.
     */
    @Volatile
    private var state = State.CLOSED
    /**
     * The gatt of the current attempt; callbacks carrying any other gatt object are ignored.
     */
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Characteristics whose notifications are still to be switched on: the notify channel first,
     * then readUuid and logUuid if the service has them.
     */
    private val pendingNotify = ArrayList<BluetoothGattCharacteristic>()
    /**
     * Payload bytes per write, the ATT MTU minus the 3-byte write header: 20 by default, and an
     * MTU of 247 would give 244.
     */
    private var chunkSize = DEFAULT_MTU - 3
    /**
     * Kept so that close() can stop a scan that is still running.
     */
    private var scanCallback: MacScanCallback? = null
    private var reader: Thread? = null
    private var writer: Thread? = null

    private var listener: ISessionListener? = null
    private var receivedListener: ILink.OnReceivedListener? = null
    var errorListener: ILink.OnErrorListener? = null

    /** Whether notifications of the profile's log channel are turned into packs. */
    @Volatile
    var readLog = false

    /**
     * Call before open(); without it, state events and received packs go nowhere.
     */
    fun bind(listener: ISessionListener, receivedListener: ILink.OnReceivedListener) {
        this.listener = listener
        this.receivedListener = receivedListener
    }

    /**
     * Does nothing unless CLOSED, so a second call during an attempt is ignored. Throws code 1
     * without an address, and code 2 when Bluetooth is off or the scan cannot start; in the second
     * case the state returns to CLOSED.
     */
    override fun open() {
        if (state != State.CLOSED) {
            return
        }
        val address = builder.address ?: throw BleException(1, "address = null")
        if (!ScanUtils.isEnable()) {
            throw BleException(2, "bluetooth is not enabled")
        }
        state = State.CONNECTING
        listener?.onConnecting()
        // Both outcomes clear scanCallback and act only while still CONNECTING, so a close()
        // during the scan wins.
        val callback = object : MacScanCallback(address, SCAN_TIMEOUT) {
            override fun onDeviceFound(device: BluetoothDevice) {
                scanCallback = null
                if (state == State.CONNECTING) {
                    connectDevice(device)
                }
            }

            override fun onDeviceNotFound() {
                scanCallback = null
                if (state == State.CONNECTING) {
                    state = State.CLOSED
                    listener?.onDeviceNoFound()
                }
            }
        }
        scanCallback = callback
        if (!ScanUtils.startLeScan(callback)) {
            scanCallback = null
            state = State.CLOSED
            throw BleException(2, "bluetooth is not enabled")
        }
    }

    /**
     * autoConnect false asks for a direct connection, and TRANSPORT_LE keeps a dual-mode device
     * off classic Bluetooth; the outcome arrives in gattCallback.
     */
    override fun connectDevice(device: BluetoothDevice) {
        debug("connect ${device.address}")
        gatt = device.connectGatt(BleModuleHelper.getApp(), false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Can be called in any state and more than once: the state is set to CLOSED first so that
     * callbacks arriving meanwhile are ignored, and onDisconnected is reported only on the first
     * call after an attempt began.
     */
    override fun close() {
        val wasActive = state != State.CLOSED
        state = State.CLOSED
        scanCallback?.let { ScanUtils.stopLeScan(it) }
        scanCallback = null
        handler.removeCallbacksAndMessages(null)
        stopThreads()
        gatt?.let {
            it.disconnect()
            it.close()
        }
        gatt = null
        writeCharacteristic = null
        if (wasActive) {
            listener?.onDisconnected()
        }
    }

    override fun isOpen(): Boolean = state == State.OPEN

    /**
     * Chunking and the outcome, reported as onSendData, happen in writeLoop; bytes queued while
     * not open are cleared by the next startThreads.
     */
    override fun sendTo(pack: IPack) {
        val bytes = pack.buffer
        if (LinkGlobalSetting.LOG_DATA) {
            Log.d(javaClass.simpleName, "send: ${HexString.valueOf(bytes)}")
        }
        writes.put(bytes)
    }

    /**
     * Bytes notified on [uuid]. By default every channel feeds the pack adapter's queue.
     */
    protected open fun onNotify(uuid: UUID, bytes: ByteArray) {
        queue.putAll(bytes)
    }

    /** Hands a pack built outside the pack adapter to the session. */
    protected fun deliver(pack: IPack) {
        receivedListener?.onReceived(pack)
    }

    protected val profileManager: ProfileManager
        get() = profile

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post { onConnectionState(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { onServices(gatt, status) }
        }

        // Every descriptor write completion, whatever its status, moves on to the next
        // characteristic.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post { enableNextNotification(gatt) }
        }

        // On failure chunkSize keeps its value and the link still opens.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    chunkSize = mtu - 3
                }
                debug("mtu = $mtu, status = $status")
                onOpen()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            writeStatus = status
            written.release()
        }

        // Newer platform releases call this overload with the value; older ones call the
        // deprecated one below, which reads the characteristic's value.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            received(characteristic.uuid, value)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            characteristic.value?.let { received(characteristic.uuid, it) }
        }
    }

    private fun received(uuid: UUID, bytes: ByteArray) {
        if (LinkGlobalSetting.LOG_DATA) {
            Log.d(javaClass.simpleName, "recv: ${HexString.valueOf(bytes)}")
        }
        onNotify(uuid, bytes)
    }

    /**
     * A non-success status is reported even when newState is connected; connected advances only
     * from CONNECTING, while a disconnect in any state closes the link.
     */
    private fun onConnectionState(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (gatt != this.gatt) {
            return
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            listener?.onError(gatt.device, "gatt status $status", status)
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && state == State.CONNECTING) {
            state = State.DISCOVERING
            listener?.onConnected()
            // Discovery runs DISCOVER_DELAY (600 ms) later through this.gatt, so after a close in
            // between it does nothing.
            handler.postDelayed({ this.gatt?.discoverServices() }, DISCOVER_DELAY)
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            close()
        }
    }

    /**
     * Discovery failure, or a service without the write or notify characteristic, gives
     * onDeviceNoSupport and close(); the read and log channels are optional and skipped when
     * absent.
     */
    private fun onServices(gatt: BluetoothGatt, status: Int) {
        if (gatt != this.gatt || state != State.DISCOVERING) {
            return
        }
        val service = gatt.getService(profile.serviceUuid)
        val write = service?.getCharacteristic(profile.writeUuid)
        val notify = service?.getCharacteristic(profile.notifyUuid)
        if (status != BluetoothGatt.GATT_SUCCESS || write == null || notify == null) {
            debug("service not supported")
            listener?.onDeviceNoSupport()
            close()
            return
        }
        writeCharacteristic = write
        pendingNotify.clear()
        pendingNotify.add(notify)
        listOfNotNull(profile.readUuid, profile.logUuid)
            .mapNotNull { service.getCharacteristic(it) }
            .forEach { pendingNotify.add(it) }
        enableNextNotification(gatt)
    }

    /** Notifications are switched on one characteristic at a time, then the MTU is asked for. */
    @Suppress("DEPRECATION")
    private fun enableNextNotification(gatt: BluetoothGatt) {
        if (gatt != this.gatt || state != State.DISCOVERING) {
            return
        }
        // A started writeDescriptor returns and waits for onDescriptorWrite to call back in; a
        // characteristic without a CCCD, or whose write cannot start, gets only the local
        // setCharacteristicNotification.
        while (pendingNotify.isNotEmpty()) {
            val characteristic = pendingNotify.removeAt(0)
            gatt.setCharacteristicNotification(characteristic, true)
            val descriptor = characteristic.getDescriptor(ProfileManager.CCCD_UUID) ?: continue
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (gatt.writeDescriptor(descriptor)) {
                return
            }
        }
        // An MTU of at most 23, or a refused request, opens at once; otherwise onMtuChanged opens.
        // For example, builder.mtu 185 asks for 185, and on success chunks are 182 bytes.
        if (builder.mtu <= DEFAULT_MTU || !gatt.requestMtu(builder.mtu)) {
            onOpen()
        }
    }

    /**
     * Guarded by DISCOVERING, so a second call or one after close() does nothing.
     */
    private fun onOpen() {
        if (state != State.DISCOVERING) {
            return
        }
        state = State.OPEN
        startThreads()
        listener?.onReady()
    }

    /**
     * Leftover bytes, packs and permits from an earlier connection are cleared before the daemon
     * threads start, which therefore do not keep the process alive.
     */
    private fun startThreads() {
        queue.clear()
        writes.clear()
        written.drainPermits()
        reader = Thread({ readLoop() }, "ble-read").apply {
            isDaemon = true
            start()
        }
        writer = Thread({ writeLoop() }, "ble-write").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * The writer blocked in take or tryAcquire gets InterruptedException and exits; the reader
     * exits when the interrupt reaches it.
     */
    private fun stopThreads() {
        reader?.interrupt()
        writer?.interrupt()
        reader = null
        writer = null
        queue.clear()
        writes.clear()
    }

    /**
     * EmptyPack results are dropped; any other exception ends the reader and goes to
     * errorListener, so no packs are read until the next open.
     */
    private fun readLoop() {
        try {
            while (!Thread.currentThread().isInterrupted) {
                val pack = packAdapter.resolver(queue)
                if (pack !is EmptyPack) {
                    deliver(pack)
                }
            }
        } catch (e: InterruptedException) {
            // closed
        } catch (e: Exception) {
            errorListener?.onError(e)
        }
    }

    /**
     * Each chunk waits up to WRITE_TIMEOUT (1 s) for its acknowledgement, and the first failure
     * skips the rest of the pack; 50 bytes at the default MTU go out as 20, 20 and 10. The outcome
     * is posted to the main thread.
     */
    @Suppress("DEPRECATION")
    private fun writeLoop() {
        try {
            while (!Thread.currentThread().isInterrupted) {
                val bytes = writes.take()
                var ok = true
                var from = 0
                while (ok && from < bytes.size) {
                    val to = minOf(from + chunkSize, bytes.size)
                    val characteristic = writeCharacteristic
                    val gatt = gatt
                    // If the link closed mid-pack, the pack ends with ok false.
                    ok = if (characteristic == null || gatt == null) {
                        false
                    } else {
                        characteristic.value = bytes.copyOfRange(from, to)
                        written.drainPermits()
                        // Short-circuit: there is no wait when the write cannot start, and a
                        // non-success status fails the chunk even when it is acknowledged.
                        gatt.writeCharacteristic(characteristic) && written.tryAcquire(WRITE_TIMEOUT, TimeUnit.MILLISECONDS) &&
                            writeStatus == BluetoothGatt.GATT_SUCCESS
                    }
                    from = to
                }
                handler.post { listener?.onSendData(bytes, ok) }
            }
        } catch (e: InterruptedException) {
            // closed
        }
    }

    protected fun debug(message: String) {
        if (LinkGlobalSetting.DEBUG) {
            Log.d(javaClass.simpleName, message)
        }
    }

    /**
     * 23 is the minimum BLE ATT MTU; the times are in milliseconds.
     */
    companion object {
        const val DEFAULT_MTU = 23
        const val SCAN_TIMEOUT = 10000L
        const val DISCOVER_DELAY = 600L
        const val WRITE_TIMEOUT = 1000L
    }
}
