/*
 * Provides the event dispatcher, the device session repository and the APDU error handler. The
 * repository is always first built as a DefaultDeviceSessionRepository on the given coroutine
 * dispatcher. With enableFake true, that repository is wrapped in a FakeDeviceSessionRepository
 * instead of being returned bare.
 */
package com.daltavo.devicemanagement.internal.di

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.devicemanagement.internal.apdu.service.ApduGlobalErrorHandler
import com.daltavo.devicemanagement.internal.devicesession.DefaultDeviceSessionRepository
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository
import com.daltavo.devicemanagement.internal.devicesession.FakeDeviceSessionRepository
import com.daltavo.devicemanagement.internal.event.SdkEventDispatcher
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Providers of the SDK's shared parts; org.koin.ksp.generated wires them.
 */
class SdkCoreModule {
    fun provideEventDispatcher(): SdkEventDispatcher = SdkEventDispatcher()

    fun provideDeviceSessionRepository(
        loggerService: LoggerService,
        enableFake: Boolean,
        coroutineDispatcher: CoroutineDispatcher,
    ): DeviceSessionRepository {
        val repository = DefaultDeviceSessionRepository(coroutineDispatcher, loggerService)
        // With enableFake false the caller gets the default repository itself. With true it gets
        // only the wrapper, which holds the default one.
        return if (enableFake) FakeDeviceSessionRepository(repository) else repository
    }

    fun provideApduGlobalErrorHandler(loggerService: LoggerService): ApduGlobalErrorHandler =
        ApduGlobalErrorHandler(loggerService)
}
