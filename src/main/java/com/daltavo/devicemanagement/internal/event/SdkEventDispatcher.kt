package com.daltavo.devicemanagement.internal.event

import com.daltavo.devicemanagement.internal.transport.TransportEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Carries transport events to the SDK's listeners. dispatch is called from Android callbacks, so
 * it never suspends: events wait in a buffer instead.
 */
class SdkEventDispatcher {
    private val events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 64)

    fun listen(): Flow<TransportEvent> = events

    fun dispatch(event: TransportEvent) {
        events.tryEmit(event)
    }
}
