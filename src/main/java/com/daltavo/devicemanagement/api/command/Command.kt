package com.daltavo.devicemanagement.api.command

import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.ApduPayload
import com.daltavo.devicemanagement.api.connection.ConnectedDevice

/**
 * Each command shall implement this interface.
 */
interface Command<out T> {

    /**
     * Produce the APDU according to the application.
     */
    val apduPayload: ApduPayload

    /**
     * Transform the raw response of the device into the command response type.
     */
    fun parseResponse(connectedDevice: ConnectedDevice, response: ByteArray): DeviceOperationResult<T>

    /**
     * Checks if the device is in the right state for executing the command
     */
    fun checkPreconditions(): DeviceOperationResult.Failure?
}
