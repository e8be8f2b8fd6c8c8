/*
 * Releases a device's session whenever the transport reports that device's connection was lost.
 * start subscribes to the SDK event stream and keeps only DeviceConnectionLost events. For each
 * one it logs the id and then passes that id to the session repository. The collection runs in
 * sdkScope, so it keeps going after start returns.
 */
package com.daltavo.devicemanagement.internal.controller

import com.daltavo.corekmputils.coroutine.sdkScope
import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository
import com.daltavo.devicemanagement.internal.event.SdkEventDispatcher
import com.daltavo.devicemanagement.internal.transport.TransportEvent
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

private const val TAG = "DeviceSessionReleaserController"

class DeviceSessionReleaserController(
    private val eventDispatcher: SdkEventDispatcher,
    private val deviceSessionRepository: DeviceSessionRepository,
    private val loggerService: LoggerService,
) : SdkController {
    /**
     * Returns at once; no session is released for any event until this has been called.
     */
    override fun start() {
        eventDispatcher.listen()
            .filterIsInstance<TransportEvent.DeviceConnectionLost>()
            .onEach {
                loggerService.info(TAG, "Device with uuid : ${it.id} disconnected")
                deviceSessionRepository.releaseSession(it.id)
            }
            .launchIn(sdkScope)
    }
}
