/*
 * Contract for one device's session: a stream of its state, a manual refresh, and three ways to
 * exchange with the device. These go from a raw APDU payload, to a typed command, to a multi-step
 * action reported as a flow.
 */
package com.daltavo.devicemanagement.api.devicesession

import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.ApduPayload
import com.daltavo.devicemanagement.api.command.Command
import com.daltavo.devicemanagement.api.device.ConnectedDeviceInformation
import com.daltavo.devicemanagement.api.deviceaction.DeviceAction
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionResult
import kotlinx.coroutines.flow.Flow

/**
 * The open link to one connected device; its exchanges run one at a time.
 */
interface DeviceSession {
    fun observeDeviceSessionState(): Flow<ConnectedDeviceInformation>

    suspend fun refreshSession()

    suspend fun sendApdu(apduPayload: ApduPayload): DeviceOperationResult<ByteArray>

    /**
     * The out T lets a Command of any subtype of T be passed.
     */
    suspend fun <T> execute(command: Command<out T>): DeviceOperationResult<out T>

    fun <T> execute(deviceAction: DeviceAction<T>): Flow<DeviceActionResult<T>>
}
