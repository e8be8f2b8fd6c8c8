package com.daltavo.devicemanagement.api.command.certificate

import com.daltavo.devicemanagement.api.DeviceOperationFailureReason

/**
 * EmptyPayload comes from checkPreconditions, before any APDU is sent. Reasons tied to a device
 * status are mapped in LoadCertificateCommand.parseResponse.
 */
sealed class LoadCertificateCommandFailureReason : DeviceOperationFailureReason() {

    /**
     * the device is already personalized
     */
    data object DeviceAlreadyPersonalized : LoadCertificateCommandFailureReason()

    /**
     * Returned for status 5205.
     */
    data object InternalErrorCrcNotValid : LoadCertificateCommandFailureReason()

    /**
     * Returned for status 5223.
     */
    data object InternalErrorCrcTypeNotCorrect : LoadCertificateCommandFailureReason()

    /**
     * writing to FactoryZone1 is refused before FactoryZone2 is written
     */
    data object CannotWriteInFactoryZone1BeforeFactoryZone2 : LoadCertificateCommandFailureReason()

    /**
     * writing in FactoryZone2 is refused after FactoryZone1 has already been written
     */
    data object CannotWriteInFactoryZone2FactoryZone1AlreadyWritten : LoadCertificateCommandFailureReason()

    /**
     * The signature is invalid
     */
    data object InvalidSignature : LoadCertificateCommandFailureReason()

    /**
     * Returned for status 6501.
     */
    data object InvalidFactorySettingZone : LoadCertificateCommandFailureReason()

    /**
     * Returned for status 6701.
     */
    data object IncorrectPayloadLength : LoadCertificateCommandFailureReason()

    /**
     * Returned for status 6801.
     */
    data object InvalidDevCertHeadLength : LoadCertificateCommandFailureReason()

    /**
     * Returned for status 6802.
     */
    data object InvalidDevCertSignLength : LoadCertificateCommandFailureReason()

    data object EmptyPayload : LoadCertificateCommandFailureReason()

    data object DeviceInvalidState : LoadCertificateCommandFailureReason()
}
