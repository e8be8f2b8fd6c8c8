/*
 * Starts a DeviceAction on one device's session and hands back its stream of results.
 */
package com.daltavo.devicemanagement.internal.usecase

import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.deviceaction.DeviceAction
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionResult
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

internal class ExecuteDeviceActionUseCase(
    private val sessionRepository: DeviceSessionRepository,
) {
    /**
     * Not suspending: the session is looked up when invoke runs, not when the flow is collected. A
     * missing session yields a flow with a single Failure(DeviceNotFound).
     */
    operator fun <T> invoke(deviceUid: String, deviceAction: DeviceAction<T>): Flow<DeviceActionResult<T>> =
        sessionRepository.getSession(deviceUid)?.execute(deviceAction)
            ?: flowOf(DeviceActionResult.Failure(DeviceOperationFailureReason.DeviceNotFound))
}
