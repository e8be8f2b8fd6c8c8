package com.daltavo.devicemanagement.transport.ble.connection

import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.transport.ble.service.BleServiceStateMachine
import kotlin.time.Duration

/**
 * Sends APDUs over one GATT link.
 */
interface AndroidBleApduSender {
    suspend fun send(apdu: ByteArray): DeviceOperationResult<ByteArray>

    /**
     * Ready once the link can carry APDUs, or the Error that stopped it.
     */
    suspend fun waitForReadiness(timeoutDuration: Duration): BleServiceStateMachine.BleServiceState

    /**
     * Closes the link; the sender cannot be used again.
     */
    fun clear()
}
