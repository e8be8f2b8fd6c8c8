/*
 * Opens and keeps one device's BLE link. connect first checks that Bluetooth is on, then has the
 * factory make a sender and waits up to connectionTimeout for it to be ready; a Ready result
 * yields a connected device whose APDU function forwards to whichever sender is current. When a
 * ready link is lost, the old sender is cleared and new ones are opened in the background with
 * reconnectionTimeout until one is ready or the tries run out. The closed flag, set only by
 * requestCloseConnection, is shared with that loss path and stops it from reopening.
 */
package com.daltavo.devicemanagement.transport.ble.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.device.LedgerDevice
import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice
import com.daltavo.devicemanagement.internal.connection.InternalConnectedDevice
import com.daltavo.devicemanagement.internal.connection.InternalConnectionResult
import com.daltavo.devicemanagement.internal.transport.ble.model.BleError
import com.daltavo.devicemanagement.transport.ble.service.BleServiceStateMachine.BleServiceState
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private const val TAG = "AndroidBluetoothDeviceConnection"

/**
 * One device's link. A lost link is opened again up to [reconnectionTries] times before
 * [onDisconnect] reports it gone; closing on request reports it too.
 */
class AndroidBluetoothDeviceConnection(
    private val deviceId: String,
    val device: BluetoothDevice,
    private val discoveryDevice: DiscoveryDevice,
    private val bluetoothAdapter: BluetoothAdapter,
    private val loggerService: LoggerService,
    dispatcher: CoroutineDispatcher,
    private val onDisconnect: () -> Unit,
    private val connectionTimeout: Duration,
    private val reconnectionTimeout: Duration,
    private val reconnectionTries: Int,
    private val apduSenderFactory: ApduSenderFactory,
) {
    /**
     * Makes the sender of each link; [create]'s callback tells that a ready link was lost.
     */
    interface ApduSenderFactory {
        fun create(device: BluetoothDevice, onDisconnected: (BleError) -> Unit): AndroidBleApduSender
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; it runs the reconnection
     * loop and the deferred onDisconnect.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    /**
     * Replaced by every open and set to null on loss and on close, so send answers NoResponse
     * while no link is held.
     */
    private var apduSender: AndroidBleApduSender? = null
    /**
     * Once true, onLinkLost returns without reconnecting and the retry loop stops calling open.
     */
    private var closed = false

    suspend fun connect(): InternalConnectionResult {
        // With Bluetooth off no sender is made at all.
        if (!bluetoothAdapter.isEnabled) {
            return InternalConnectionResult.ConnectionError(InternalConnectionResult.Failure.DeviceConnectivityBluetoothDisabled)
        }
        // waitForReadiness is meant to return Ready or Error; any other state becomes
        // InternalState.
        return when (val state = open(connectionTimeout)) {
            is BleServiceState.Ready -> InternalConnectionResult.Connected(
                InternalConnectedDevice(
                    id = deviceId,
                    name = discoveryDevice.name,
                    // Scans only report models with a known service, so the type is set there.
                    ledgerDevice = discoveryDevice.type ?: LedgerDevice.NanoX,
                    connectivity = discoveryDevice.connectivityType,
                    sendApduFn = ::send,
                ),
            )
            is BleServiceState.Error -> InternalConnectionResult.ConnectionError(state.error.toFailure())
            else -> InternalConnectionResult.ConnectionError(InternalConnectionResult.Failure.InternalState)
        }
    }

    fun requestCloseConnection() {
        loggerService.info(TAG, "Close connection $deviceId")
        // Set before the sender is cleared, so an onLinkLost that runs after this point returns
        // before reconnecting.
        closed = true
        apduSender?.clear()
        apduSender = null
        // Reported after this call returns: the transport may be walking its connections.
        scope.launch { onDisconnect() }
    }

    /**
     * The sender is read at each call, so after a reconnection the same sendApduFn reaches the new
     * link.
     */
    private suspend fun send(apdu: ByteArray): DeviceOperationResult<ByteArray> =
        apduSender?.send(apdu) ?: DeviceOperationResult.Failure(DeviceOperationFailureReason.NoResponse)

    /**
     * The sender is published before waiting, so onLinkLost can reach it during setup; one that
     * ends in any state but Ready is cleared.
     */
    private suspend fun open(timeout: Duration): BleServiceState {
        val sender = apduSenderFactory.create(device, ::onLinkLost)
        apduSender = sender
        return sender.waitForReadiness(timeout).also { if (it !is BleServiceState.Ready) sender.clear() }
    }

    /**
     * Example with reconnectionTries = 3: up to three opens, each bounded by reconnectionTimeout;
     * the first Ready ends the coroutine with nothing reported, and if none is ready onDisconnect
     * runs and the scope is cancelled. With 0 tries it reports at once.
     */
    private fun onLinkLost(error: BleError) {
        loggerService.info(TAG, "Link to $deviceId lost: ${error.message}")
        apduSender?.clear()
        apduSender = null
        if (closed) return
        scope.launch {
            repeat(reconnectionTries) {
                // closed is checked before each try, so a close during retries starts no further
                // link.
                if (!closed && open(reconnectionTimeout) is BleServiceState.Ready) return@launch
            }
            apduSender = null
            onDisconnect()
            scope.cancel()
        }
    }

    /**
     * Only CONNECTION_LOST keeps the error's message, inside Unknown.
     */
    private fun BleError.toFailure(): InternalConnectionResult.Failure = when (this) {
        BleError.CONNECTION_TIMEOUT -> InternalConnectionResult.Failure.ConnectionTimeout
        BleError.SERVICE_NOT_FOUND -> InternalConnectionResult.Failure.ServiceNotFound
        BleError.PAIRING_FAILED -> InternalConnectionResult.Failure.PairingFailed
        BleError.INITIALIZING_FAILED -> InternalConnectionResult.Failure.InitializingFailed
        BleError.CONNECTION_LOST -> InternalConnectionResult.Failure.Unknown(message)
    }
}
