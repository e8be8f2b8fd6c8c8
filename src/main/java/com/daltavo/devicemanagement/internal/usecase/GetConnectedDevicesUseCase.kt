/*
 * Lists the connected devices from the session repository's state.
 */
package com.daltavo.devicemanagement.internal.usecase

import com.daltavo.devicemanagement.api.connection.ConnectedDevice
import com.daltavo.devicemanagement.api.connection.toConnectedDevice
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository

/**
 * Takes a snapshot of the state flow's current value. The list is empty when there are no
 * sessions, and it does not update later.
 */
internal class GetConnectedDevicesUseCase(
    private val sessionRepository: DeviceSessionRepository,
) {
    /**
     * The devices with an open session now.
     */
    operator fun invoke(): List<ConnectedDevice> =
        sessionRepository.sessionsStateFlow.value.map { it.connectedDevice.toConnectedDevice() }
}
