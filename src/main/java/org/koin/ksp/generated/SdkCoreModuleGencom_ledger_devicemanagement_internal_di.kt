/*
 * Registers the core SDK services in a Koin module. The event dispatcher and device session
 * repository are shared singletons, and the APDU error handler is a per-request factory.
 */
package org.koin.ksp.generated

import com.daltavo.devicemanagement.internal.di.SdkCoreModule
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

fun getCom_ledger_devicemanagement_internal_di_SdkCoreModule(): Module = module {
	val sdkCoreModule = SdkCoreModule()
	single<com.daltavo.devicemanagement.internal.event.SdkEventDispatcher> { sdkCoreModule.provideEventDispatcher() }.bind(com.daltavo.devicemanagement.internal.event.SdkEventDispatcher::class)
	// Definitions named ENABLE_FAKE and DISPATCHERS_DEFAULT must be registered in the loaded
	// modules, or resolving the repository fails.
	single<com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository> { sdkCoreModule.provideDeviceSessionRepository(get(), get(named("ENABLE_FAKE")), get(named("DISPATCHERS_DEFAULT"))) }.binds(arrayOf(com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository::class, com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository::class))
	// A new handler is built each time it is injected, and its one dependency is resolved by type.
	factory<com.daltavo.devicemanagement.internal.apdu.service.ApduGlobalErrorHandler> { sdkCoreModule.provideApduGlobalErrorHandler(get()) }.bind(com.daltavo.devicemanagement.internal.apdu.service.ApduGlobalErrorHandler::class)
}
val SdkCoreModule.module: Module
	get() = getCom_ledger_devicemanagement_internal_di_SdkCoreModule()
