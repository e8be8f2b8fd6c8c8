/*
 * Defines the closed set of events a device session broadcasts: APDU send start and end, a
 * command's outcome, a refresh request and a device lock.
 */
package com.daltavo.devicemanagement.internal.devicesession.event

import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.command.Command

sealed class DeviceSessionEvent {
    data object SendApduStarted : DeviceSessionEvent()
    data object SendApduEnded : DeviceSessionEvent()

    data class CommandSucceeded<T>(
        val command: Command<T>,
        val result: DeviceOperationResult<T>,
    ) : DeviceSessionEvent()

    data object RefreshSessionNeeded : DeviceSessionEvent()

    data object DeviceLocked : DeviceSessionEvent()
}
