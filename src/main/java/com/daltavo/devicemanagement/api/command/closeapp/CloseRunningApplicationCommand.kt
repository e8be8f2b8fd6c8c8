/*
 * Sends a fixed request built from constant bytes and treats any reply as success, so the command
 * always yields Unit whatever the device sends back.
 */
package com.daltavo.devicemanagement.api.command.closeapp

import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.ApduPayload
import com.daltavo.devicemanagement.api.apdu.apdu
import com.daltavo.devicemanagement.api.apdu.uniqueApduPayload
import com.daltavo.devicemanagement.api.command.Command
import com.daltavo.devicemanagement.api.connection.ConnectedDevice

class CloseRunningApplicationCommand : Command<Unit> {
    override val apduPayload: ApduPayload =
        apdu {
            setClassInstruction(0xB0.toByte())
            setInstructionMethod(0xA7.toByte())
            setParameter1(0x00.toByte())
            setParameter2(0x00.toByte())
        }.uniqueApduPayload()

    override fun checkPreconditions(): DeviceOperationResult.Failure? = null

    /**
     * The response bytes are never read, so any byte array, including an empty one, maps to
     * Success(Unit).
     */
    override fun parseResponse(
        connectedDevice: ConnectedDevice,
        response: ByteArray
    ): DeviceOperationResult<Unit> = DeviceOperationResult.Success(Unit)
}
