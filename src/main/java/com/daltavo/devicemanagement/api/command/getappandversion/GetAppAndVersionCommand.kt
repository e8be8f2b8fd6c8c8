/*
 * Requests the name and version of the application running on the device with a fixed payload and
 * decodes the reply into an AppAndVersion. The reply is read strictly in order: one byte
 * discarded, then two length-prefixed strings, name first and version second.
 */
package com.daltavo.devicemanagement.api.command.getappandversion

import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.ApduParser
import com.daltavo.devicemanagement.api.apdu.ApduPayload
import com.daltavo.devicemanagement.api.apdu.apdu
import com.daltavo.devicemanagement.api.apdu.uniqueApduPayload
import com.daltavo.devicemanagement.api.command.Command
import com.daltavo.devicemanagement.api.connection.ConnectedDevice
import com.daltavo.devicemanagement.api.utils.toInt

/**
 * Gets the application name and version of application running on device.
 */
class GetAppAndVersionCommand : Command<AppAndVersion> {
    /**
     * Returning null means this command never reports a precondition failure.
     */
    override fun checkPreconditions(): DeviceOperationResult.Failure? = null

    override val apduPayload: ApduPayload =
        apdu {
            setClassInstruction(0xB0.toByte())
            setInstructionMethod(0x01.toByte())
            setParameter1(0x00.toByte())
            setParameter2(0x00.toByte())
        }.uniqueApduPayload()

    override fun parseResponse(
        connectedDevice: ConnectedDevice,
        response: ByteArray
    ): DeviceOperationResult<AppAndVersion> {
        val parser = ApduParser(response)

        // Skip the leading byte
        parser.extract1BytesValue()

        // Each string is preceded by a one-byte length, e.g. after the skipped byte, 03 'a' 'b'
        // 'c' 05 '1' '.' '2' '.' '3' yields name "abc" and version "1.2.3".
        val appNameSize = parser.extract1BytesValue()
        val appName = parser.extractValueString(appNameSize.toInt())

        val appVersionSize = parser.extract1BytesValue()
        val appVersion = parser.extractValueString(appVersionSize.toInt())

        return DeviceOperationResult.Success(
            AppAndVersion(
                appName = appName,
                appVersion = appVersion
            )
        )
    }
}
