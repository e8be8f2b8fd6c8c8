/*
 * Refreshes device information whenever a RefreshSessionNeeded event arrives. Each event launches
 * a coroutine that fetches the OS version only if the connected device state lacks one, and then
 * fetches the app and version. The event collection and every refresh coroutine run in the session
 * scope.
 */
package com.daltavo.devicemanagement.internal.devicesession

import com.daltavo.devicemanagement.api.command.getappandversion.GetAppAndVersionCommand
import com.daltavo.devicemanagement.api.command.getosversion.GetOsVersionCommand
import com.daltavo.devicemanagement.internal.devicesession.event.DeviceSessionEvent
import com.daltavo.devicemanagement.internal.devicesession.event.SessionEventDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class DeviceSessionRefresherHandler(
    private val deviceSession: DefaultDeviceSession,
    private val deviceStateHandler: DeviceSessionStateHandler,
    private val sessionScope: CoroutineScope,
    sessionEventDispatcher: SessionEventDispatcher,
) {
    init {
        val sessionEventsFlow = sessionEventDispatcher.sessionEventsFlow
        // Other event types are dropped, and collection starts as soon as the handler is
        // constructed.
        sessionEventsFlow
            .filterIsInstance<DeviceSessionEvent.RefreshSessionNeeded>()
            .onEach {
                handleDeviceSessionEvent()
            }
            .launchIn(sessionScope)
    }

    private fun handleDeviceSessionEvent() {
        // Launching a new coroutine keeps collection from waiting on command execution, so close
        // events can each start their own refresh.
        sessionScope.launch {
            // The current state is read once per refresh, and the OS version command is skipped
            // when the value is already known.
            if (deviceStateHandler.connectedDeviceInformationFlow.value.osVersion == null) {
                deviceSession.execute(GetOsVersionCommand())
            }
            deviceSession.execute(GetAppAndVersionCommand())
        }
    }
}
