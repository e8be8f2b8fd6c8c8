/*
 * Sends an APDU payload to one device's session and returns that session's result, or a
 * DeviceNotFound failure when no session exists for the given deviceUid.
 */
package com.daltavo.devicemanagement.internal.usecase

import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.ApduPayload
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository

internal class SendApduUseCase(
    private val deviceSessionRepository: DeviceSessionRepository,
) {
    suspend operator fun invoke(
        deviceUid: String,
        apduPayload: ApduPayload,
    ): DeviceOperationResult<ByteArray> {
        val session = deviceSessionRepository.getSession(deviceUid)
            ?: return DeviceOperationResult.Failure(DeviceOperationFailureReason.DeviceNotFound)
        // A null result from the session is reported the same way as an unknown device, as
        // DeviceNotFound.
        return session.sendApdu(apduPayload)
            ?: DeviceOperationResult.Failure(DeviceOperationFailureReason.DeviceNotFound)
    }
}
