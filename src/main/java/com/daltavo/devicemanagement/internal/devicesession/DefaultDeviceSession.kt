/*
 * Runs device work for one connected device: sending APDUs, executing commands and running device
 * actions. Each APDU exchange goes through the interaction queue. The exchange sends every chunk
 * of the payload and passes each successful reply through the global error handler. It then
 * reports started, ended or locked events to the session event dispatcher. Commands build on
 * sendApdu by adding precondition checks and response parsing. Device actions pause session
 * polling while they run and resume it when they finish, and only the most recent action is
 * tracked.
 */
package com.daltavo.devicemanagement.internal.devicesession

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.ApduPayload
import com.daltavo.devicemanagement.api.command.Command
import com.daltavo.devicemanagement.api.connection.toConnectedDevice
import com.daltavo.devicemanagement.api.device.ConnectedDeviceInformation
import com.daltavo.devicemanagement.api.deviceaction.DeviceAction
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionResult
import com.daltavo.devicemanagement.api.devicesession.DeviceSession
import com.daltavo.devicemanagement.api.devicesession.DeviceSessionRefresher
import com.daltavo.devicemanagement.api.utils.toHexadecimalString
import com.daltavo.devicemanagement.internal.apdu.service.ApduGlobalErrorHandler
import com.daltavo.devicemanagement.internal.connection.InternalConnectedDevice
import com.daltavo.devicemanagement.internal.devicesession.event.DeviceSessionEvent
import com.daltavo.devicemanagement.internal.devicesession.event.SessionEventDispatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformWhile

private const val TAG = "DefaultDeviceSession"

class DefaultDeviceSession internal constructor(
    val connectedDevice: InternalConnectedDevice,
    private val apduGlobalErrorHandler: ApduGlobalErrorHandler,
    private val deviceSessionRefresher: DeviceSessionRefresher,
    private val deviceStateHandler: DeviceSessionStateHandler,
    private val sessionEventDispatcher: SessionEventDispatcher,
    private val interactionQueueService: DeviceInteractionQueueService,
    private val sessionScope: CoroutineScope,
    private val loggerService: LoggerService
) : DeviceSession {

    /**
     * Holds the action most recently passed to execute(deviceAction); the completion handler
     * compares against it by identity to tell whether a newer action has taken over.
     */
    private var currentDeviceAction: DeviceAction<*>? = null

    override fun observeDeviceSessionState(): Flow<ConnectedDeviceInformation> {
        return deviceStateHandler.connectedDeviceInformationFlow
    }

    override suspend fun refreshSession() {
        deviceSessionRefresher.refreshSession()
    }

    override suspend fun sendApdu(apduPayload: ApduPayload): DeviceOperationResult<ByteArray> {
        // The whole multi-chunk exchange runs as one block handed to the queue, and the block's
        // last expression, rawResult, becomes the value returned by sendApdu.
        return interactionQueueService.enqueue {
            sessionEventDispatcher.dispatchEvent(DeviceSessionEvent.SendApduStarted)

            var rawApdu = apduPayload.rawApdu()
            loggerService.info(TAG, "rawApdu = ${rawApdu.toHexadecimalString()}")
            var rawResult = connectedDevice.sendApduFn(rawApdu)
            rawResult = if (rawResult is DeviceOperationResult.Success) {
                loggerService.info(TAG, "rawResult success value = ${rawResult.value.toHexadecimalString()}")
                // The handler's result replaces rawResult, so a successful transport reply can
                // come back as a Failure, which then ends the loop below.
                apduGlobalErrorHandler.handleApdu(rawResult.value)
            } else {
                rawResult
            }
            // Keep sending while the payload still has data and the device answers successfully
            while (apduPayload.containsOtherData() && rawResult is DeviceOperationResult.Success) {
                // rawApdu is called once per send, so the payload itself is expected to advance to
                // its next chunk and eventually make containsOtherData false.
                rawApdu = apduPayload.rawApdu()
                loggerService.info(TAG, "rawApdu = ${rawApdu.toHexadecimalString()}")
                rawResult = connectedDevice.sendApduFn(rawApdu)
                rawResult = if (rawResult is DeviceOperationResult.Success) {
                    loggerService.info(TAG, "rawResult success value = ${rawResult.value.toHexadecimalString()}")
                    apduGlobalErrorHandler.handleApdu(rawResult.value)
                } else {
                    rawResult
                }
            }

            // Only a DeviceLocked failure dispatches DeviceLocked instead of SendApduEnded; any
            // other failure, or a success, dispatches SendApduEnded.
            if (rawResult is DeviceOperationResult.Failure) {
                when (rawResult.reason) {
                    DeviceOperationFailureReason.DeviceLocked -> {
                        sessionEventDispatcher.dispatchEvent(DeviceSessionEvent.DeviceLocked)
                    }
                    else -> {
                        sessionEventDispatcher.dispatchEvent(DeviceSessionEvent.SendApduEnded)
                    }
                }
            } else {
                sessionEventDispatcher.dispatchEvent(DeviceSessionEvent.SendApduEnded)
            }
            rawResult
        }
    }

    override suspend fun <T> execute(command: Command<out T>): DeviceOperationResult<out T> {
        loggerService.info(TAG, "Executing command: $command")
        // A non-null value from checkPreconditions is a failure result returned as is, before any
        // APDU is sent.
        command.checkPreconditions()
            ?.let { failedPrecondition -> return failedPrecondition }

        val apduPayload = command.apduPayload
        val rawResult = sendApdu(apduPayload)

        if (rawResult is DeviceOperationResult.Success) {
            try {
                val result: DeviceOperationResult<out T> =
                    command.parseResponse(
                        connectedDevice = connectedDevice.toConnectedDevice(),
                        response = rawResult.value)
                // This event is dispatched for any parsed result, including a Failure produced by
                // parseResponse itself.
                sessionEventDispatcher.dispatchEvent(DeviceSessionEvent.CommandSucceeded(command, result = result))
                return result
            } catch (e: IndexOutOfBoundsException) {
                val errorMsg = "[IndexOutOfBoundsException] ParseResponse result = ${rawResult.value.toHexString()}"
                loggerService.info(TAG, errorMsg)
                return DeviceOperationResult.Failure(DeviceOperationFailureReason.Unknown(errorMsg))
            }
        } else {
            // sendApdu returns either Success or Failure, so anything that is not Success is cast
            // to Failure here.
            return rawResult as DeviceOperationResult.Failure
        }
    }

    override fun <T> execute(deviceAction: DeviceAction<T>): Flow<DeviceActionResult<T>> {
        // Cancelling the previous action before replacing it means at most one action is tracked
        // by this session.
        currentDeviceAction?.cancel()
        currentDeviceAction = deviceAction

        return deviceAction.launch(this).onStart {
            // Polling stops when collection begins, not when execute is called.
            deviceSessionRefresher.stopPolling()
        }.transformWhile {
            // The first Failure is still emitted; returning false after emitting it then ends the
            // flow.
            emit(it)
            it !is DeviceActionResult.Failure
        }.onCompletion {
            // An action replaced by a newer one leaves the tracking and the polling to that one.
            if (currentDeviceAction === deviceAction) {
                currentDeviceAction = null
                deviceSessionRefresher.startPolling()
            }
        }
    }

    fun closeSession() {
        // Cancelling the scope cancels every coroutine launched in sessionScope.
        sessionScope.cancel()
    }
}
