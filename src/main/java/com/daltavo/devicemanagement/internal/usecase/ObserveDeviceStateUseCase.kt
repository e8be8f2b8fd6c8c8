/*
 * Gives the session state stream for one device, debounced so that a value is passed on only after
 * debounceValue milliseconds (500 by default) pass with no newer one.
 */
package com.daltavo.devicemanagement.internal.usecase

import com.daltavo.devicemanagement.api.device.ConnectedDeviceInformation
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emptyFlow

internal class ObserveDeviceStateUseCase(
    private val sessionRepository: DeviceSessionRepository,
    private val debounceValue: Long = 500L
) {
    operator fun invoke(deviceUid: String): Flow<ConnectedDeviceInformation> {
        // An unknown deviceUid or a null state stream gives an empty flow that completes at once.
        return sessionRepository.getSession(deviceUid)?.observeDeviceSessionState()?.debounce(debounceValue)
            ?: emptyFlow()
    }
}
