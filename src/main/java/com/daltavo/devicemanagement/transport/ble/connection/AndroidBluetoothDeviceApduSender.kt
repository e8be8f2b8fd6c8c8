/*
 * Sends APDU byte arrays to a BLE device and turns its answers into DeviceOperationResult values
 * by bridging a BleServiceStateMachine's state flow onto two CompletableDeferreds. When the object
 * is built, a job starts collecting the state flow on an IO scope. The first Ready or Error state
 * completes the readiness deferred, and a Ready state carrying an answer completes the pending
 * send. clear tears everything down, completes any waiting send with null, and is a no-op on
 * repeated calls.
 */
package com.daltavo.devicemanagement.transport.ble.connection

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.debug
import com.daltavo.corekmputils.logger.info
import com.daltavo.corekmputils.logger.warning
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.utils.fromHexStringToBytesOrThrow
import com.daltavo.devicemanagement.internal.transport.ble.model.BleError
import com.daltavo.devicemanagement.transport.ble.extension.toHexString
import com.daltavo.devicemanagement.transport.ble.service.BleGattCallbackFlow
import com.daltavo.devicemanagement.transport.ble.service.BleServiceStateMachine
import com.daltavo.devicemanagement.transport.ble.service.model.BleAnswer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.time.Duration

private const val TAG = "AndroidBluetoothDeviceApduSender"

class AndroidBluetoothDeviceApduSender(
    val context: Context,
    val bleDevice: BluetoothDevice,
    private val onDisconnect: (BleError) -> Unit,
    private val loggerService: LoggerService,
) : AndroidBleApduSender {
    /**
     * Derived from this instance's identity hash and passed to both the GATT callback and the
     * state machine.
     */
    private val id = this.hashCode().toHexString()
    private val scope: CoroutineScope =
        CoroutineScope(Dispatchers.IO + Job())

    private val gattCallback: BleGattCallbackFlow =
        BleGattCallbackFlow(loggerService, id)
    private var cleared: Boolean = false
    /**
     * Resolved by the first Ready or Error state, or by the timeout in waitForReadiness, whichever
     * comes first.
     */
    private var isReadyCompletable: CompletableDeferred<BleServiceStateMachine.BleServiceState> =
        CompletableDeferred()
    private val stateMachine: BleServiceStateMachine =
        BleServiceStateMachine(gattCallback, bleDevice.address, bleDevice, context, loggerService, id)

    /** Null when the link fails or is cleared before the answer comes. */
    private var pendingSendRequest: CompletableDeferred<BleAnswer?>? = null

    /**
     * Declared last because property initializers run in order, so stateMachine and both deferreds
     * must exist before collection starts.
     */
    private val listeningJob: Job = observeStateMachine()

    override suspend fun send(apdu: ByteArray): DeviceOperationResult<ByteArray> {
        // A fresh deferred for each call; the state observer completes whichever one is current
        // when an answer arrives.
        pendingSendRequest = CompletableDeferred()
        val requestId = stateMachine.sendApdu(apdu)
        // A null from clear or from an Error state becomes NoResponse.
        val result = pendingSendRequest!!.await()
            ?: return DeviceOperationResult.Failure(DeviceOperationFailureReason.NoResponse)
        // The id returned by sendApdu must match the answer's id. For example, if request 3 was
        // sent but the answer carries id 2, the result is a failure. The hex answer is decoded to
        // bytes, and malformed hex throws.
        return if (requestId == result.id) {
            DeviceOperationResult.Success(result.answer.fromHexStringToBytesOrThrow())
        } else {
            DeviceOperationResult.Failure(
                DeviceOperationFailureReason.Unknown("requestId and result mismatch")
            )
        }
    }

    override suspend fun waitForReadiness(timeoutDuration: Duration): BleServiceStateMachine.BleServiceState {
        loggerService.info(TAG, "Waiting Device Connection to be ready")
        // Fails the readiness wait and tears the connection down if it takes too long
        val timeout = scope.launch {
            delay(timeoutDuration)
            loggerService.warning(TAG, "Ble Device Connection Timeout")
            isReadyCompletable.complete(
                BleServiceStateMachine.BleServiceState.Error(BleError.CONNECTION_TIMEOUT)
            )
            // Runs after completing the deferred so that the awaiting caller receives the timeout
            // Error; clear also cancels this coroutine, but nothing follows it.
            clear()
        }

        val result = isReadyCompletable.await()
        // Stops a late timeout from clearing a connection that has already become ready.
        timeout.cancel()
        loggerService.info(TAG, "Ble Device Connection Ready")

        return result
    }

    override fun clear() {
        if (cleared) {
            return
        }

        cleared = true
        loggerService.info(TAG, "[Clear called] Killing Ble Device Connection")
        // Wakes a send that is still waiting, so it returns NoResponse instead of hanging.
        pendingSendRequest?.complete(null)
        // Cancels the timeout coroutine and the collector job, because both were launched in this
        // scope.
        scope.cancel("Killing Ble ApduSender")
        listeningJob.cancel()
        stateMachine.clear()
        gattCallback.clear()
    }

    private fun observeStateMachine(): Job = stateMachine.stateFlow.onEach { state ->
        loggerService.info(TAG, "State changed >>>> $state")
        when (state) {
            is BleServiceStateMachine.BleServiceState.Error -> {
                loggerService.debug(TAG, "Error ${state.error.message}")
                pendingSendRequest?.complete(null)
                // An Error before readiness becomes the readiness result; after readiness it is
                // treated as a disconnect and reported through onDisconnect.
                if (isReadyCompletable.isCompleted.not()) {
                    isReadyCompletable.complete(state)
                } else {
                    onDisconnect(state.error)
                }
            }
            is BleServiceStateMachine.BleServiceState.Ready -> {
                if (isReadyCompletable.isCompleted.not()) {
                    isReadyCompletable.complete(state)
                }
                // Ready states without an answer affect only readiness.
                state.answer?.let { answer ->
                    pendingSendRequest?.complete(answer)
                }
            }
            // These intermediate states need no action; only Ready and Error resolve waiting
            // callers.
            BleServiceStateMachine.BleServiceState.CheckingMtu -> {}
            BleServiceStateMachine.BleServiceState.Created -> {}
            BleServiceStateMachine.BleServiceState.NegotiatingMtu -> {}
            BleServiceStateMachine.BleServiceState.WaitingNotificationEnable -> {}
            BleServiceStateMachine.BleServiceState.WaitingServices -> {}
            is BleServiceStateMachine.BleServiceState.WaitingResponse -> {}
        }
    }.flowOn(Dispatchers.IO).launchIn(scope)
}
