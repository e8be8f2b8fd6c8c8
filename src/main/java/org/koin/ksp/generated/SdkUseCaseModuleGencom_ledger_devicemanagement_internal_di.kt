/*
 * Builds the Koin module that supplies the device-management use cases. Each definition calls a
 * provider method on one shared SdkUseCaseModule instance and passes it arguments resolved from
 * the container: transports, the session repository, the logger and Duration values tagged with
 * string qualifiers. None of those dependencies is declared here, so resolving a use case fails
 * unless modules loaded alongside this one supply them. All use cases are factories, so every
 * request builds a new object, except ObserveConnectedDevicesUseCase, which is created once and
 * then shared.
 */
package org.koin.ksp.generated

import org.koin.core.qualifier.StringQualifier
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The getter runs on every read, so each access builds a new Module and a new SdkUseCaseModule
 * instance; code that loads it twice gets two separate sets of definitions.
 */
public val com_daltavo_devicemanagement_internal_di_SdkUseCaseModule: org.koin.core.module.Module
    get() = module {
    		// Every definition lambda below captures this instance, so all provider calls for one
    		// Module object go through the same SdkUseCaseModule.
    		val module = com.daltavo.devicemanagement.internal.di.SdkUseCaseModule()
    // The timeout is looked up by the string qualifier "DISCOVERY_TIMEOUT", so a Duration must be
    // registered under exactly that name. If it isn't, the failure surfaces only when this factory
    // is first resolved, not when the module loads.
    // The binding lets callers resolve by the StartDiscoveringDevicesUseCase interface and receive
    // the default implementation.
    factory<com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesDefaultUseCase> {  module.provideStartDiscoveringDevicesDefaultUseCase(get<com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport>(), get<com.daltavo.devicemanagement.internal.transport.Transport>(), get<com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase>(), get<com.daltavo.corekmputils.logger.LoggerService>(), get<kotlin.time.Duration>(qualifier = StringQualifier("DISCOVERY_TIMEOUT"))) } binds arrayOf(com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesUseCase::class, com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesDefaultUseCase::class, com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesDefaultUseCase::class)
    // This stop use case is also injected into the start-discovery and connect factories, and each
    // of them receives its own new instance because it is declared with factory.
    factory<com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase> {  module.provideStopDiscoveringDevicesUseCase(get<com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport>(), get<com.daltavo.devicemanagement.internal.transport.Transport>(), get<com.daltavo.corekmputils.logger.LoggerService>()) } bind com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase::class
    // This factory needs a Duration registered under "CONNECTION_TIMEOUT", which is a separate
    // binding from the discovery timeout. If that binding is missing, resolution fails on first
    // use, not when the module loads.
    factory<com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceDefaultUseCase> {  module.provideConnectToDeviceDefaultUseCase(get<com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport>(), get<com.daltavo.devicemanagement.internal.transport.Transport>(), get<com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository>(), get<com.daltavo.corekmputils.logger.LoggerService>(), get<kotlin.time.Duration>(qualifier = StringQualifier("CONNECTION_TIMEOUT")), get<com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase>()) } binds arrayOf(com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceUseCase::class, com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceDefaultUseCase::class, com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceDefaultUseCase::class)
    // This use case and the execute-action, send-APDU, device-state and command use cases below
    // depend only on DeviceSessionRepository, so they all read session state from whichever
    // repository the container provides.
    factory<com.daltavo.devicemanagement.internal.usecase.GetConnectedDevicesUseCase> {  module.provideGetConnectedDevicesUseCase(get<com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository>()) } bind com.daltavo.devicemanagement.internal.usecase.GetConnectedDevicesUseCase::class
    // Disconnecting needs both transports as well as the repository, matching the transports that
    // connect and discovery receive.
    factory<com.daltavo.devicemanagement.internal.usecase.DisconnectFromDeviceUseCase> {  module.provideDisconnectFromDeviceUseCase(get<com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport>(), get<com.daltavo.devicemanagement.internal.transport.Transport>(), get<com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository>()) } bind com.daltavo.devicemanagement.internal.usecase.DisconnectFromDeviceUseCase::class
    factory<com.daltavo.devicemanagement.internal.usecase.ExecuteDeviceActionUseCase> {  module.provideExecuteDeviceActionUseCase(get<com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository>()) } bind com.daltavo.devicemanagement.internal.usecase.ExecuteDeviceActionUseCase::class
    // The provider method has a different name from the registered type. Binding the
    // ObserveDeviceConnectivityUseCase interface lets callers resolve by that interface and
    // receive the default implementation.
    factory<com.daltavo.devicemanagement.internal.usecase.ObserveDefaultDeviceConnectivityUseCase> {  module.provideObserveConnectivityUseCase(get<com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport>()) } binds arrayOf(com.daltavo.devicemanagement.internal.usecase.ObserveDeviceConnectivityUseCase::class, com.daltavo.devicemanagement.internal.usecase.ObserveDefaultDeviceConnectivityUseCase::class, com.daltavo.devicemanagement.internal.usecase.ObserveDefaultDeviceConnectivityUseCase::class)
    factory<com.daltavo.devicemanagement.internal.usecase.SendApduUseCase> {  module.provideSendApduUseCase(get<com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository>()) } bind com.daltavo.devicemanagement.internal.usecase.SendApduUseCase::class
    // Declared with single, so Koin builds this object on the first request and returns that same
    // object afterwards. The repository and logger it captures are the ones resolved at that first
    // request.
    single<com.daltavo.devicemanagement.internal.usecase.ObserveConnectedDevicesUseCase> {  module.provideObserveConnectedDevices(get<com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository>(), get<com.daltavo.corekmputils.logger.LoggerService>()) } bind com.daltavo.devicemanagement.internal.usecase.ObserveConnectedDevicesUseCase::class
    factory<com.daltavo.devicemanagement.internal.usecase.ObserveDeviceStateUseCase> {  module.provideObserveDeviceState(get<com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository>()) } bind com.daltavo.devicemanagement.internal.usecase.ObserveDeviceStateUseCase::class
    factory<com.daltavo.devicemanagement.internal.usecase.ExecuteCommandUseCase> {  module.provideExecuteCommandUseCase(get<com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository>()) } bind com.daltavo.devicemanagement.internal.usecase.ExecuteCommandUseCase::class
}
/**
 * This gives callers holding an SdkUseCaseModule the same Module, built fresh on every read like
 * the top-level property.
 */
public val com.daltavo.devicemanagement.internal.di.SdkUseCaseModule.module: org.koin.core.module.Module
    get() = com_daltavo_devicemanagement_internal_di_SdkUseCaseModule
