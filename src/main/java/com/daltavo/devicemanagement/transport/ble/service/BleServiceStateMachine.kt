/*
 * Opens a GATT link as soon as it is built and drives it through a fixed setup, then moves APDUs
 * over it. Events from BleGattCallbackFlow are read on an IO coroutine and handled under the
 * instance's lock, the same lock sendApdu holds, so the fields below are never changed by both at
 * once. Setup moves Created, WaitingServices, NegotiatingMtu, WaitingNotificationEnable,
 * CheckingMtu, then Ready(null); any failure sets Error and stops there. sendApdu queues the
 * frames and writes the first; every confirmed write releases the next, and notifications are put
 * together until the answer is whole, when stateFlow becomes Ready carrying it.
 */
package com.daltavo.devicemanagement.transport.ble.service

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.api.device.LedgerDevice
import com.daltavo.devicemanagement.api.utils.toHexadecimalString
import com.daltavo.devicemanagement.internal.transport.ble.model.BleError
import com.daltavo.devicemanagement.transport.ble.service.BleGattCallbackFlow.GattEvent
import com.daltavo.devicemanagement.transport.ble.service.model.BleAnswer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

private const val TAG = "BleServiceStateMachine"

/**
 * The largest ATT MTU asked of Android.
 */
private const val REQUESTED_MTU = 512

/**
 * Frames carry a tag, a big-endian sequence number and, in the first one, the APDU's length.
 */
private const val TAG_APDU: Byte = 0x05
/**
 * Tag of the frame-size query and of the device's reply.
 */
private const val TAG_MTU: Byte = 0x08
/**
 * First frame header: tag, two sequence bytes and two length bytes, 5 in all; later frames keep
 * only the tag and sequence, 3 bytes.
 */
private const val FIRST_HEADER = 5
private const val NEXT_HEADER = 3

/**
 * The standard Bluetooth Client Characteristic Configuration descriptor, written to turn
 * notifications on.
 */
private val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Opens the GATT link to a device and carries APDUs over it: it connects, finds the model's APDU
 * service, negotiates the MTU, enables notifications and asks the device its frame size; then
 * each APDU goes out in frames and its answer is put together from the notifications.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class BleServiceStateMachine(
    private val gattCallback: BleGattCallbackFlow,
    private val address: String,
    device: BluetoothDevice,
    context: Context,
    private val loggerService: LoggerService,
    private val id: String,
) {
    /**
     * Where the link is.
     */
    sealed class BleServiceState {
        data object Created : BleServiceState()
        data object WaitingServices : BleServiceState()
        data object NegotiatingMtu : BleServiceState()
        data object WaitingNotificationEnable : BleServiceState()
        data object CheckingMtu : BleServiceState()
        /**
         * requestId is the value that sendApdu returned for this request.
         */
        data class WaitingResponse(val requestId: String) : BleServiceState()
        /**
         * answer is null when setup has just finished and holds the reply once a response is
         * complete.
         */
        data class Ready(val answer: BleAnswer?) : BleServiceState()
        data class Error(val error: BleError) : BleServiceState()
    }

    private val state = MutableStateFlow<BleServiceState>(BleServiceState.Created)
    val stateFlow: StateFlow<BleServiceState> = state

    // The machine's own scope; clear cancels it, which ends the event loop.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // The connection starts here, directly rather than by auto-connect, over LE, with events going
    // to gattCallback.
    private val gatt: BluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    // 20 bytes fits the default 23-byte MTU minus the ATT header; MtuChanged replaces it and the
    // device's reply may lower it.
    private var frameSize = 20
    private var requestCount = 0
    private val outgoingFrames = ArrayDeque<ByteArray>()
    // An answerLength of -1 means the first answer frame, which carries the length, has not come
    // yet.
    private var answer = ByteArray(0)
    private var answerLength = 0

    init {
        scope.launch {
            // Takes the same monitor as @Synchronized sendApdu, so an event is never handled while
            // frames are being built.
            for (event in gattCallback.events) synchronized(this@BleServiceStateMachine) { handle(event) }
        }
    }

    /**
     * Starts sending [apdu] and returns the id its answer will carry.
     */
    @Synchronized
    fun sendApdu(apdu: ByteArray): String {
        // Ids run as id-1, id-2 and so on for this machine.
        val requestId = "$id-${++requestCount}"
        loggerService.info(TAG, "[$address] send ${apdu.toHexadecimalString()}")
        // The previous answer and any unsent frames are dropped, so only one request is in flight.
        answer = ByteArray(0)
        answerLength = -1
        outgoingFrames.clear()
        var offset = 0
        var sequence = 0
        // The sequence == 0 check sends one frame even for an empty APDU. Example with frameSize
        // 20 and a 40-byte APDU: frame 0 carries 15 bytes, frame 1 carries 17 and frame 2 carries
        // 8, giving frames of 20, 20 and 11 bytes.
        while (offset < apdu.size || sequence == 0) {
            val header = if (sequence == 0) FIRST_HEADER else NEXT_HEADER
            val end = minOf(apdu.size, offset + frameSize - header)
            // Sequence and length are big-endian; toByte keeps only their low 16 bits.
            val frame = byteArrayOf(TAG_APDU, (sequence shr 8).toByte(), sequence.toByte()) +
                (if (sequence == 0) byteArrayOf((apdu.size shr 8).toByte(), apdu.size.toByte()) else ByteArray(0)) +
                apdu.copyOfRange(offset, end)
            outgoingFrames.addLast(frame)
            offset = end
            sequence++
        }
        // The state changes before the first write, so notifications from here on go to this
        // request.
        state.value = BleServiceState.WaitingResponse(requestId)
        // Only the first frame is written here; each later one waits for the previous write's
        // callback.
        writeNextFrame()
        return requestId
    }

    // The scope goes first so no event is handled against a closed GATT.
    fun clear() {
        scope.cancel()
        gatt.disconnect()
        gatt.close()
    }

    private fun handle(event: GattEvent) {
        when (event) {
            is GattEvent.ConnectionStateChanged -> onConnectionState(event)
            is GattEvent.ServicesDiscovered -> onServicesDiscovered(event.status)
            is GattEvent.MtuChanged -> {
                // The ATT header takes 3 bytes of each packet.
                frameSize = event.mtu - 3
                enableNotifications()
            }
            is GattEvent.DescriptorWritten -> ifSuccess(event.status, BleError.INITIALIZING_FAILED) {
                state.value = BleServiceState.CheckingMtu
                write(byteArrayOf(TAG_MTU, 0, 0, 0, 0))
            }
            is GattEvent.CharacteristicWritten -> ifSuccess(event.status, BleError.CONNECTION_LOST) { writeNextFrame() }
            is GattEvent.CharacteristicChanged -> onNotification(event.value)
        }
    }

    private fun onConnectionState(event: GattEvent.ConnectionStateChanged) {
        when {
            // Checked before the connection state, so a pairing problem is not reported as a lost
            // link.
            event.status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
                event.status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> fail(BleError.PAIRING_FAILED)
            event.newState == BluetoothProfile.STATE_CONNECTED && event.status == BluetoothGatt.GATT_SUCCESS -> {
                state.value = BleServiceState.WaitingServices
                gatt.discoverServices()
            }
            // Any other non-success status or a disconnect counts as a lost link.
            event.newState == BluetoothProfile.STATE_DISCONNECTED || event.status != BluetoothGatt.GATT_SUCCESS ->
                fail(BleError.CONNECTION_LOST)
        }
    }

    private fun onServicesDiscovered(status: Int) = ifSuccess(status, BleError.INITIALIZING_FAILED) {
        // The first BLE description, in the order the models are listed, whose service the device
        // offers is taken.
        val information = LedgerDevice.getAllDevicesWithBluetooth().flatMap { it.getBleInformations() }
            .firstOrNull { gatt.getService(UUID.fromString(it.serviceUuid)) != null }
        val service = information?.let { gatt.getService(UUID.fromString(it.serviceUuid)) }
        if (information == null || service == null) {
            fail(BleError.SERVICE_NOT_FOUND)
            return@ifSuccess
        }
        // Either characteristic may be null; enableNotifications and write turn that into an
        // Error.
        writeCharacteristic = service.getCharacteristic(UUID.fromString(information.writeUuid))
        notifyCharacteristic = service.getCharacteristic(UUID.fromString(information.notifyUuid))
        state.value = BleServiceState.NegotiatingMtu
        gatt.requestMtu(REQUESTED_MTU)
    }

    private fun enableNotifications() {
        state.value = BleServiceState.WaitingNotificationEnable
        val characteristic = notifyCharacteristic
        val descriptor = characteristic?.getDescriptor(CLIENT_CONFIGURATION)
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            fail(BleError.INITIALIZING_FAILED)
            return
        }
        // The result of writeDescriptor is not checked; setup goes on only when DescriptorWritten
        // arrives.
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt.writeDescriptor(descriptor)
    }

    private fun onNotification(value: ByteArray) {
        when (val current = state.value) {
            // Replies without TAG_MTU are dropped and the state stays CheckingMtu.
            BleServiceState.CheckingMtu -> if (value.firstOrNull() == TAG_MTU) {
                // The device names the largest frame it takes in the byte after the echoed header.
                value.getOrNull(5)?.let { it.toInt() and 0xFF }?.takeIf { it > FIRST_HEADER }
                    ?.let { frameSize = minOf(frameSize, it) }
                // Example: frameSize 509 and a reply whose sixth byte is 153 give 153; a byte of 5
                // or less, or none, leaves 509.
                state.value = BleServiceState.Ready(null)
            }
            is BleServiceState.WaitingResponse -> if (value.firstOrNull() == TAG_APDU && value.size >= NEXT_HEADER) {
                // Bytes 3 and 4 of the first frame give the length. Example: 05 00 00 00 02 90 00
                // sets answerLength 2 and answer to 90 00, which completes at once.
                if (answerLength < 0 && value.size >= FIRST_HEADER) {
                    answerLength = ((value[3].toInt() and 0xFF) shl 8) or (value[4].toInt() and 0xFF)
                    answer = value.copyOfRange(FIRST_HEADER, value.size)
                } else {
                    // Sequence numbers of later frames are not checked; their bytes are appended
                    // in the order they arrive.
                    answer += value.copyOfRange(NEXT_HEADER, value.size)
                }
                // copyOf trims the buffer to answerLength, dropping any bytes past it.
                if (answerLength >= 0 && answer.size >= answerLength) {
                    state.value = BleServiceState.Ready(
                        BleAnswer(current.requestId, answer.copyOf(answerLength).toHexadecimalString()),
                    )
                }
            }
            else -> loggerService.info(TAG, "[$address] notification ignored in $current")
        }
    }

    private fun writeNextFrame() {
        // An empty queue writes nothing.
        outgoingFrames.removeFirstOrNull()?.let(::write)
    }

    private fun write(frame: ByteArray) {
        val characteristic = writeCharacteristic ?: return fail(BleError.INITIALIZING_FAILED)
        // Writes with response, so each one yields onCharacteristicWrite, which drives the next
        // frame.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = frame
        // A refused write sets Error(CONNECTION_LOST) and nothing is retried.
        if (!gatt.writeCharacteristic(characteristic)) fail(BleError.CONNECTION_LOST)
    }

    private inline fun ifSuccess(status: Int, error: BleError, block: () -> Unit) {
        // Any status other than GATT_SUCCESS becomes an Error with the given reason.
        if (status == BluetoothGatt.GATT_SUCCESS) block() else fail(error)
    }

    private fun fail(error: BleError) {
        loggerService.info(TAG, "[$address] ${error.message}")
        // Only the state changes; the GATT link stays open until clear.
        state.value = BleServiceState.Error(error)
    }
}
