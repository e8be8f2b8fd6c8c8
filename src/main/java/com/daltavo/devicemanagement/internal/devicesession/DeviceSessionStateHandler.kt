/*
 * Keeps a snapshot of one connected device's information and publishes it as a state flow, driven
 * by session events. Construction seeds the snapshot from the connected device with status
 * CONNECTED and no version data. It then starts a collector in the session scope that turns each
 * event into a new copy: APDU start gives BUSY, APDU end gives READY and a lock gives LOCKED. A
 * successful OS-version or app-and-version command stores its result and sets READY. Any other
 * event, and any failed command, leaves the snapshot unchanged, and the collector runs until the
 * session scope is cancelled.
 */
package com.daltavo.devicemanagement.internal.devicesession

import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.command.getappandversion.AppAndVersion
import com.daltavo.devicemanagement.api.command.getappandversion.GetAppAndVersionCommand
import com.daltavo.devicemanagement.api.command.getosversion.GetOsVersionCommand
import com.daltavo.devicemanagement.api.command.getosversion.OsVersion
import com.daltavo.devicemanagement.api.connection.ConnectedDevice
import com.daltavo.devicemanagement.api.device.ConnectedDeviceInformation
import com.daltavo.devicemanagement.api.device.DeviceStatus
import com.daltavo.devicemanagement.internal.devicesession.event.DeviceSessionEvent
import com.daltavo.devicemanagement.internal.devicesession.event.SessionEventDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class DeviceSessionStateHandler(
    connectedDevice: ConnectedDevice,
    sessionEventDispatcher: SessionEventDispatcher,
    sessionScope: CoroutineScope,
) {
    /**
     * Mirrors the flow's current value; every update writes both, so the next copy always starts
     * from the latest snapshot.
     */
    private var currentState: ConnectedDeviceInformation = ConnectedDeviceInformation(
        uid = connectedDevice.uid,
        name = connectedDevice.name,
        ledgerDevice = connectedDevice.ledgerDevice,
        connectivityType = connectedDevice.connectivityType,
        status = DeviceStatus.CONNECTED,
        osVersion = null,
        appAndVersion = null,
        applicationVersions = emptyList(),
    )

    private val internalDevicesStateFlow: MutableStateFlow<ConnectedDeviceInformation> =
        MutableStateFlow(currentState)

    /**
     * Read-only view of the internal flow; only the event handler below can change it.
     */
    val connectedDeviceInformationFlow: StateFlow<ConnectedDeviceInformation> =
        internalDevicesStateFlow

    /**
     * Collection starts here, so events dispatched before the collector subscribes are not applied
     * to the snapshot.
     */
    init {
        sessionEventDispatcher.sessionEventsFlow
            .onEach(::updateStateForEvent)
            .launchIn(sessionScope)
    }

    /**
     * Runs on the single collector coroutine, one event at a time, so updates never interleave.
     */
    private fun updateStateForEvent(event: DeviceSessionEvent) {
        when (event) {
            is DeviceSessionEvent.CommandSucceeded<*> -> updateStateForCommand(event)
            is DeviceSessionEvent.SendApduStarted -> currentState.copy(
                status = DeviceStatus.BUSY,
            ).let {
                internalDevicesStateFlow.value = it
                currentState = it
            }
            is DeviceSessionEvent.SendApduEnded -> currentState.copy(
                status = DeviceStatus.READY,
            ).let {
                internalDevicesStateFlow.value = it
                currentState = it
            }
            is DeviceSessionEvent.DeviceLocked -> currentState.copy(
                status = DeviceStatus.LOCKED,
            ).let {
                internalDevicesStateFlow.value = it
                currentState = it
            }

            else -> Unit
        }
    }

    /**
     * Generic over the command's result type so the result can be matched against Success<T>
     * before its value is cast.
     */
    private fun <T> updateStateForCommand(commandSucceedEvent: DeviceSessionEvent.CommandSucceeded<T>) {
        val command = commandSucceedEvent.command
        when (command) {
            is GetOsVersionCommand -> {
                // Only successful results change state; a failed OS-version request keeps the
                // previous osVersion and status.
                if (commandSucceedEvent.result is DeviceOperationResult.Success<T>) {
                    val result =
                        commandSucceedEvent.result.value as OsVersion
                    // Also forces READY; for example, a BUSY snapshot becomes READY with the new
                    // osVersion, while appAndVersion stays as it was.
                    currentState.copy(
                        status = DeviceStatus.READY,
                        osVersion = result,
                    ).let {
                        internalDevicesStateFlow.value = it
                        currentState = it
                    }
                }
            }

            is GetAppAndVersionCommand -> {
                // Same rule as above: a failed request leaves appAndVersion and status untouched.
                if (commandSucceedEvent.result is DeviceOperationResult.Success<T>) {
                    val result =
                        commandSucceedEvent.result.value as AppAndVersion
                    currentState.copy(
                        status = DeviceStatus.READY,
                        appAndVersion = result,
                    ).let {
                        internalDevicesStateFlow.value = it
                        currentState = it
                    }
                }
            }
        }
    }
}
