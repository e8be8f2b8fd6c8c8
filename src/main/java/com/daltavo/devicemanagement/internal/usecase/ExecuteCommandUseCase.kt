/*
 * Runs a Command on one device's session and returns its typed result.
 */
package com.daltavo.devicemanagement.internal.usecase

import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.command.Command
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository

internal class ExecuteCommandUseCase(
    private val sessionRepository: DeviceSessionRepository,
) {
    /**
     * When no session exists for deviceUid, this answers Failure(DeviceNotFound) at once without
     * reaching any device.
     */
    suspend operator fun <T> invoke(deviceUid: String, command: Command<T>): DeviceOperationResult<out T> =
        sessionRepository.getSession(deviceUid)?.execute(command)
            ?: DeviceOperationResult.Failure(DeviceOperationFailureReason.DeviceNotFound)
}
