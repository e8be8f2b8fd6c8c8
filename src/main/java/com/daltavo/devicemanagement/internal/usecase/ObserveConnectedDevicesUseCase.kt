/*
 * Turns each update of the session repository's state flow into a list of connected devices,
 * logging every update.
 */
package com.daltavo.devicemanagement.internal.usecase

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.api.connection.ConnectedDevice
import com.daltavo.devicemanagement.api.connection.toConnectedDevice
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private const val TAG = "ObserveConnectedDevicesUseCase"

internal class ObserveConnectedDevicesUseCase(
    private val sessionRepository: DeviceSessionRepository,
    private val loggerService: LoggerService,
) {
    /**
     * Each emitted session list is logged, then mapped one-to-one in the same order, so an empty
     * session list emits an empty list.
     */
    operator fun invoke(): Flow<List<ConnectedDevice>> =
        sessionRepository.sessionsStateFlow.map { sessions ->
            loggerService.info(TAG, "Sessions updated $sessions")
            sessions.map { it.connectedDevice.toConnectedDevice() }
        }
}
