package com.daltavo.devicemanagement.internal.devicesession

import com.daltavo.devicemanagement.api.devicesession.DeviceSessionRefresher
import com.daltavo.devicemanagement.api.discovery.ConnectivityType
import com.daltavo.devicemanagement.internal.devicesession.event.DeviceSessionEvent
import com.daltavo.devicemanagement.internal.devicesession.event.SessionEventDispatcher
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps asking for a session refresh by dispatching RefreshSessionNeeded every pollingDelay while
 * its job runs.
 */
class DefaultDeviceSessionRefresher(
    private val sessionEventDispatcher: SessionEventDispatcher,
    connectivity: ConnectivityType,
    private val sessionScope: CoroutineScope,
) : DeviceSessionRefresher {
    private var job: Job? = null

    /**
     * USB polls every 2 seconds, any other connectivity every 5 seconds.
     */
    private val pollingDelay = when (connectivity) {
        is ConnectivityType.Usb -> USB_POLLING
        else -> BLE_POLLING
    }

    init {
        // Polling begins on construction, so a refresh event follows right after creation.
        start()
    }

    override suspend fun refreshSession() {
        // We stop the polling, emit a refresh session event and start polling again.
        job?.cancel()
        // We must be sure polling job is cancelled otherwise, doing this could trigger more refresh than expected.
        job?.join()
        job = null
        // We don't want this send session event to be interrupt by the session refresh.
        sessionScope.launch {
            sessionEventDispatcher.dispatchEvent(DeviceSessionEvent.RefreshSessionNeeded)
        }.join()
        // Last instruction, don't start a new polling until the send session event has been dispatch.
        // Its first event waits a polling delay, as this refresh has just been asked for.
        start(pollingDelay)
    }

    override suspend fun stopPolling() {
        job?.cancel()
        // We must be sure polling job is cancelled otherwise, doing this could trigger more refresh than expected
        job?.join()
        job = null
    }

    override fun startPolling() {
        // Start the polling job if it doesn't exist or doesn't run anymore
        if (job == null || job?.isActive != true) {
            start()
        }
    }

    /**
     * Overwrites job without cancelling it; callers first clear or check the old job so only one
     * loop polls.
     */
    private fun start(firstDelay: Duration = Duration.ZERO) {
        job = sessionScope.launch {
            delay(firstDelay)
            // The event goes out before the polling delay, so every start but a refresh's triggers
            // an immediate refresh.
            while (isActive) {
                sessionEventDispatcher.dispatchEvent(DeviceSessionEvent.RefreshSessionNeeded)
                delay(pollingDelay)
            }
        }
    }

    internal companion object {
        private val BLE_POLLING = 5.seconds
        private val USB_POLLING = 2.seconds
    }
}
