package com.daltavo.devicemanagement.api.command.certificate

import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.ApduPayload
import com.daltavo.devicemanagement.api.apdu.apdu
import com.daltavo.devicemanagement.api.apdu.chunkApduPayload
import com.daltavo.devicemanagement.api.command.Command
import com.daltavo.devicemanagement.api.connection.ConnectedDevice

/**
 * Store a certificate.
 *
 * @param keyUsage the key usage of the certificate.
 * @param payload hex encoded payload.
 */
@OptIn(ExperimentalStdlibApi::class)
class LoadCertificateCommand(private val keyUsage: Int, private val payload: String) :
    Command<Unit> {

    /**
     * Both chunk flags are ignored, so every chunk carries the same header.
     */
    override val apduPayload: ApduPayload =
        chunkApduPayload { _, _ ->
            apdu {
                classInstruction = 0xB0.toByte()
                instructionMethod = 0x06.toByte()
                // toByte keeps only the low 8 bits, so keyUsage 0x101 is sent as 0x01.
                parameter1 = keyUsage.toByte()
                parameter2 = 0x00.toByte()
                // Decoded again on every build, which is each chunk and twice for the last one.
                // Text that is not valid hex throws IllegalArgumentException here.
                data = payload.hexToByteArray()
            }
        }

    override fun parseResponse(connectedDevice: ConnectedDevice, response: ByteArray): DeviceOperationResult<Unit> {
        // The whole response is compared, so only an exact two-byte status matches. Only 9000 is
        // success; a response with extra bytes or an unlisted status is an unknown failure.
        // toHexString gives lowercase, which does not matter here because the codes are all digits.
        return when (val status = response.toHexString()) {
            SW_OK -> DeviceOperationResult.Success(Unit)
            // Both statuses map to the same reason.
            DEVICE_ALREADY_PERSONALIZED_1, DEVICE_ALREADY_PERSONALIZED_2 ->
                DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.DeviceAlreadyPersonalized)
            INTERNAL_ERROR_CRC_NOT_VALID ->
                DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.InternalErrorCrcNotValid)
            INTERNAL_ERROR_CRC_TYPE_NOT_CORRECT ->
                DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.InternalErrorCrcTypeNotCorrect)
            CANNOT_WRITE_IN_FACTORY_ZONE_1_BEFORE_FACTORY_ZONE_2 ->
                DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.CannotWriteInFactoryZone1BeforeFactoryZone2)
            CANNOT_WRITE_IN_FACTORY_ZONE_2_FACTORY_ZONE_1_ALREADY_WRITTEN ->
                DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.CannotWriteInFactoryZone2FactoryZone1AlreadyWritten)
            INVALID_SIGNATURE ->
                DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.InvalidSignature)
            INVALID_FACTORY_SETTING_ZONE ->
                DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.InvalidFactorySettingZone)
            INCORRECT_PAYLOAD_LENGTH ->
                DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.IncorrectPayloadLength)
            INVALID_DEV_CERT_HEAD_LENGTH ->
                DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.InvalidDevCertHeadLength)
            INVALID_DEV_CERT_SIGN_LENGTH ->
                DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.InvalidDevCertSignLength)

            else -> DeviceOperationResult.Failure(DeviceOperationFailureReason.Unknown(status))
        }
    }


    /**
     * Only emptiness is checked here. Malformed hex still passes this check and fails later, when
     * the APDU is built.
     */
    override fun checkPreconditions(): DeviceOperationResult.Failure? =
        if (payload.isEmpty()) DeviceOperationResult.Failure(
            LoadCertificateCommandFailureReason.EmptyPayload) else null
}

private const val SW_OK = "9000"

/**
 * The device is already personalized.
 */
private const val DEVICE_ALREADY_PERSONALIZED_1 = "5203"

/**
 * The device is already personalized.
 */
private const val DEVICE_ALREADY_PERSONALIZED_2 = "5206"

/**
 * Internal error: CRC not valid.
 */
private const val INTERNAL_ERROR_CRC_NOT_VALID = "5205"

/**
 * Internal error: CRC type not correct.
 */
private const val INTERNAL_ERROR_CRC_TYPE_NOT_CORRECT = "5223"

/**
 * Attempt to write to FactoryZone1 before FactoryZone2 is written.
 */
private const val CANNOT_WRITE_IN_FACTORY_ZONE_1_BEFORE_FACTORY_ZONE_2 = "5207"

/**
 * Attempt to write in FactoryZone2 after FactoryZone1 has already been written.
 */
private const val CANNOT_WRITE_IN_FACTORY_ZONE_2_FACTORY_ZONE_1_ALREADY_WRITTEN = "5208"

private const val INVALID_SIGNATURE = "5702"

private const val INVALID_FACTORY_SETTING_ZONE = "6501"

private const val DEVICE_INVALID_STATE = "6501"

private const val INCORRECT_PAYLOAD_LENGTH = "6701"

/**
 * Invalid DevCert header length.
 **/
private const val INVALID_DEV_CERT_HEAD_LENGTH = "6801"

/**
 * Invalid DevCert signature length.
 */
private const val INVALID_DEV_CERT_SIGN_LENGTH = "6802"
