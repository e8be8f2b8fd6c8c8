/*
 * Supplies the list of SdkControllers that the kit starts during its init, right after the
 * Bluetooth and location controllers. The list holds one controller, a
 * DeviceSessionReleaserController built from the event dispatcher, the session repository and the
 * logger.
 */
package com.daltavo.devicemanagement.internal.di

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.devicemanagement.internal.controller.DeviceSessionReleaserController
import com.daltavo.devicemanagement.internal.controller.SdkController
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository
import com.daltavo.devicemanagement.internal.event.SdkEventDispatcher

/**
 * Provider of the controllers that the SDK's start runs (SDK_CORE_CONTROLLER).
 */
class SdkControllerModule {
    fun provideControllers(
        eventDispatcher: SdkEventDispatcher,
        deviceSessionRepository: DeviceSessionRepository,
        loggerService: LoggerService,
    ): List<SdkController> = listOf(
        DeviceSessionReleaserController(eventDispatcher, deviceSessionRepository, loggerService),
    )
}
