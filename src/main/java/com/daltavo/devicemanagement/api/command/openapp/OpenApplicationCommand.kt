/*
 * Builds the single APDU that asks the device to open a named application, and turns the device's
 * answer into a result. The name's UTF-8 bytes become the APDU data. The whole answer is compared,
 * as lowercase hex, against the status words below.
 */
package com.daltavo.devicemanagement.api.command.openapp

import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.ApduPayload
import com.daltavo.devicemanagement.api.apdu.apdu
import com.daltavo.devicemanagement.api.apdu.uniqueApduPayload
import com.daltavo.devicemanagement.api.command.Command
import com.daltavo.devicemanagement.api.connection.ConnectedDevice
import com.daltavo.devicemanagement.api.utils.toHexadecimalString

/**
 * Asks the dashboard to open the application [appName]; the user confirms it on the device.
 */
class OpenApplicationCommand(private val appName: String) : Command<Unit> {
    /**
     * Built once, when the command is constructed; for appName "Bitcoin" the data is 7 bytes.
     */
    override val apduPayload: ApduPayload =
        apdu {
            classInstruction = 0xE0.toByte()
            instructionMethod = 0xD8.toByte()
            parameter1 = 0x00
            parameter2 = 0x00
            data = appName.encodeToByteArray()
        }.uniqueApduPayload()

    override fun checkPreconditions(): DeviceOperationResult.Failure? = null

    /**
     * Matches the whole answer, not just its last two bytes. The bytes 0x90 0x00 give "9000" and
     * Success, while any other answer, longer ones included, falls to Unknown carrying its hex.
     */
    override fun parseResponse(connectedDevice: ConnectedDevice, response: ByteArray): DeviceOperationResult<Unit> =
        when (val status = response.toHexadecimalString()) {
            SW_OK -> DeviceOperationResult.Success(Unit)
            SW_REFUSED, SW_DENIED -> DeviceOperationResult.Failure(OpenApplicationCommandFailureReason.RefusedByUser)
            SW_NOT_INSTALLED -> DeviceOperationResult.Failure(OpenApplicationCommandFailureReason.AppNotInstalled)
            else -> DeviceOperationResult.Failure(DeviceOperationFailureReason.Unknown(status))
        }
}

private const val SW_OK = "9000"

/**
 * The user declined to open the application.
 */
private const val SW_REFUSED = "5501"

private const val SW_DENIED = "6985"

private const val SW_NOT_INSTALLED = "6807"
