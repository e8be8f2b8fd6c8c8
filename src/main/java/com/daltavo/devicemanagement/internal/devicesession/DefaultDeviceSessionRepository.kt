/*
 * Keeps one device session per device id and publishes the current sessions as a state flow.
 * createSession builds each session's parts around one coroutine scope and one event dispatcher: a
 * state handler, a refresher, an interaction queue, and a handler that links refresh and
 * end-of-session events to the new session. releaseSession closes and drops a session, then
 * republishes the list.
 */
package com.daltavo.devicemanagement.internal.devicesession

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.api.connection.toConnectedDevice
import com.daltavo.devicemanagement.api.devicesession.DeviceSessionRefresher
import com.daltavo.devicemanagement.internal.apdu.service.ApduGlobalErrorHandler
import com.daltavo.devicemanagement.internal.connection.InternalConnectedDevice
import com.daltavo.devicemanagement.internal.devicesession.event.SessionEventDispatcher
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "DefaultDeviceSessionRepository"

class DefaultDeviceSessionRepository(
    private val coroutineDispatcher: CoroutineDispatcher,
    private val loggerService: LoggerService,
) : DeviceSessionRepository {

    /**
     * Keyed by the connected device id; after every change the state flow is set to a copy of its
     * values.
     */
    private val sessions: MutableMap<String, DefaultDeviceSession> = mutableMapOf()

    private val _sessionsMutableStateFlow = MutableStateFlow<List<DefaultDeviceSession>>(emptyList())
    /**
     * Exposes a read-only view, so only this class can change the published list.
     */
    override val sessionsStateFlow: StateFlow<List<DefaultDeviceSession>>
        get() = _sessionsMutableStateFlow.asStateFlow()

    override fun getSession(deviceUid: String): DefaultDeviceSession? = sessions[deviceUid]

    override fun createSession(
        connectedDevice: InternalConnectedDevice,
        apduGlobalErrorHandler: ApduGlobalErrorHandler,
    ): DefaultDeviceSession {
        // The SupervisorJob means one failing child, such as the polling loop, does not cancel the
        // session's other coroutines.
        val sessionScope = CoroutineScope(coroutineDispatcher + SupervisorJob())
        // One dispatcher per session, shared by all its parts, so events from one session never
        // reach another.
        val sessionEventDispatcher = SessionEventDispatcher()
        val deviceSessionStateHandler = DeviceSessionStateHandler(
            connectedDevice = connectedDevice.toConnectedDevice(),
            sessionEventDispatcher = sessionEventDispatcher,
            sessionScope = sessionScope,
        )
        // Polling starts when the refresher is built, dispatching a refresh at once and then every
        // 2 seconds over USB or 5 seconds otherwise.
        val sessionRefresher = DefaultDeviceSessionRefresher(
            sessionEventDispatcher = sessionEventDispatcher,
            connectivity = connectedDevice.connectivity,
            sessionScope = sessionScope,
        )
        val deviceInteractionService = DeviceInteractionQueueService(
            sessionScope = sessionScope,
            loggerService = loggerService,
        )

        val newSession = DefaultDeviceSession(
            connectedDevice = connectedDevice,
            apduGlobalErrorHandler = apduGlobalErrorHandler,
            deviceSessionRefresher = sessionRefresher,
            deviceStateHandler = deviceSessionStateHandler,
            sessionEventDispatcher = sessionEventDispatcher,
            interactionQueueService = deviceInteractionService,
            sessionScope = sessionScope,
            loggerService = loggerService,
        )
        // This new instance will handle the End session and / or refresh polling.
        DeviceSessionRefresherHandler(
            deviceSession = newSession,
            deviceStateHandler = deviceSessionStateHandler,
            sessionScope = sessionScope,
            sessionEventDispatcher = sessionEventDispatcher,
        )

        // An id already in the map has its entry replaced.
        sessions[connectedDevice.id] = newSession

        // toList takes a snapshot, so later map changes don't alter the value already emitted.
        val currentSessions = sessions.values.toList()
        loggerService.info(TAG, "Create new session => Sessions: $currentSessions")
        _sessionsMutableStateFlow.value = currentSessions
        return newSession
    }

    override fun releaseSession(deviceUid: String) {
        loggerService.info(TAG, "Release Session for id : $deviceUid")
        // For an unknown id the safe call skips closing and remove does nothing, but the list is
        // still republished.
        sessions[deviceUid]?.closeSession()
        // Make sure to remove the session from the map
        sessions.remove(deviceUid)
        if (sessions.isEmpty()) {
            // StateFlow ignores a value equal to the current one, so subscribers see no emission
            // if the list was already empty.
            _sessionsMutableStateFlow.value = emptyList()
        } else {
            _sessionsMutableStateFlow.value = sessions.values.toList()
        }
    }
}
