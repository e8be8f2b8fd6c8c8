/*
 * Broadcasts session events to every current collector through a shared flow without replay or
 * extra buffer.
 */
package com.daltavo.devicemanagement.internal.devicesession.event

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class SessionEventDispatcher {
    /**
     * With no subscribers, an emitted event is dropped.
     */
    private val _sessionEventsFlow = MutableSharedFlow<DeviceSessionEvent>()

    val sessionEventsFlow: Flow<DeviceSessionEvent> = _sessionEventsFlow

    /**
     * Suspends until every active subscriber has taken the event.
     */
    suspend fun dispatchEvent(event: DeviceSessionEvent) {
        _sessionEventsFlow.emit(event)
    }
}
