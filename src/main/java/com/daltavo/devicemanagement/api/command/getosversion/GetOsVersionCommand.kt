/*
 * Reads the device's operating system details with a fixed request and decodes them into an
 * OsVersion, or into an InternalError failure for the two rejected reply shapes. The reply is
 * consumed strictly in sequence: a four-byte target id, then the length-prefixed secure element
 * version, flags, microcontroller version and bootloader version. After those come optional
 * hardware and language pack fields. Whether they are present depends on the connected device
 * model and, for language packs, on the secure element version parsed just before.
 */
package com.daltavo.devicemanagement.api.command.getosversion

import com.ditchoom.buffer.ByteOrder
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.ApduParser
import com.daltavo.devicemanagement.api.apdu.ApduPayload
import com.daltavo.devicemanagement.api.apdu.apdu
import com.daltavo.devicemanagement.api.apdu.uniqueApduPayload
import com.daltavo.devicemanagement.api.command.Command
import com.daltavo.devicemanagement.api.connection.ConnectedDevice
import com.daltavo.devicemanagement.api.device.LedgerDevice
import com.daltavo.devicemanagement.api.utils.toHexadecimalString
import com.daltavo.devicemanagement.api.utils.toInt
import com.daltavo.devicemanagement.api.utils.toUInt

/**
 * Matched against the whole reply as rendered by toHexadecimalString, not against a prefix or
 * suffix of it.
 */
private const val SW_INTERNAL_ERROR_CRC = "5223"

/**
 * Gets the Operating System version of device.
 */
class GetOsVersionCommand : Command<OsVersion> {
    override fun checkPreconditions(): DeviceOperationResult.Failure? = null

    override val apduPayload: ApduPayload =
        apdu {
            setClassInstruction(0xE0.toByte())
            setInstructionMethod(0x01.toByte())
            setParameter1(0x00.toByte())
            setParameter2(0x00.toByte())
        }.uniqueApduPayload()

    override fun parseResponse(
        connectedDevice: ConnectedDevice,
        response: ByteArray
    ): DeviceOperationResult<OsVersion> {
        return if (response.size == 2 || response.toHexadecimalString() == SW_INTERNAL_ERROR_CRC) {
            // A 2-byte response or the internal error code means no OS version could be read.
            DeviceOperationResult.Failure(GetOsVersionCommandFailureReason.InternalError)
        } else {
            val parser = ApduParser(response)
            // Read as four bytes in big-endian order, so the bytes 33 00 00 04 become 0x33000004u.
            val targetId = parser.extract4BytesValue().toUInt(ByteOrder.BIG_ENDIAN)
            // From here on, every field is a one-byte length followed by that many bytes. Each
            // read therefore relies on the previous one having consumed exactly its own bytes.
            val seVersionLength = parser.extract1BytesValue().toInt()
            val seVersion = parser.extractValueString(valueLength = seVersionLength)
            // Flags are read and ignored
            val flagsLength = parser.extract1BytesValue().toInt()
            parser.extractBytesValue(flagsLength)
            val mcuVersionLength = parser.extract1BytesValue().toInt()
            val mcuVersion = parser.extractValueString(valueLength = mcuVersionLength)
            val mcuBootLoaderVersionLength = parser.extract1BytesValue().toInt()
            val mcuBootLoaderVersion = parser.extractValueString(valueLength = mcuBootLoaderVersionLength)
            // Only a NanoX reply is read for a hardware field. Its bytes go through the toInt
            // utility and are stored as decimal text, so a value of 1 becomes "1". For every other
            // model no bytes are read and the value is null.
            val hardwareVersion = if (connectedDevice.ledgerDevice == LedgerDevice.NanoX) {
                val length = parser.extract1BytesValue().toInt()
                parser.extractBytesValue(length).toInt().toString()
            } else {
                null
            }
            // This must come after seVersion is parsed and after the NanoX hardware field, because
            // it reads the next bytes of the reply.
            val languagePackId = if (connectedDevice.ledgerDevice.isLanguageIdSupported(seVersion)) {
                val length = parser.extract1BytesValue().toInt()
                parser.extractBytesValue(length).toInt()
            } else {
                null
            }

            DeviceOperationResult.Success(
                OsVersion(
                    targetId = targetId,
                    secureElementVersion = seVersion,
                    microcontrollerSephVersion = mcuVersion,
                    microcontrollerBootloaderVersion = mcuBootLoaderVersion,
                    hardwareVersion = hardwareVersion,
                    languagePackId = languagePackId
                )
            )
        }
    }

    /**
     * Versions are compared as plain strings, character by character. For NanoX, "2.1.0" and
     * "2.2.0" qualify while "2.0.9" does not. NanoS never reads the field, while Stax, Flex and
     * NanoGen5 always do.
     */
    private fun LedgerDevice.isLanguageIdSupported(seVersion: String) = when (this) {
        LedgerDevice.NanoS -> false
        LedgerDevice.NanoX -> seVersion >= "2.1.0"
        LedgerDevice.NanoSPlus -> seVersion >= "1.1.0"
        LedgerDevice.Stax -> true
        LedgerDevice.Flex -> true
        LedgerDevice.NanoGen5 -> true
    }
}
