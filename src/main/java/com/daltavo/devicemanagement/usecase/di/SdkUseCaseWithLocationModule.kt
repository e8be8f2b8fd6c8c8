/*
 * Registers three location-aware use cases in Koin, each pairing LocationService with a default
 * implementation, and binds each one to its generic interface so that code asking for the
 * interface gets the location-aware version. Every definition is a factory, so each injection
 * builds a new wrapper. The wrapped defaults are fetched by their concrete types, so resolving an
 * interface does not lead back to the wrapper registered for it.
 */
package com.daltavo.devicemanagement.usecase.di

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.devicemanagement.discovery.StartDiscoveringDevicesWithLocationUseCase
import com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesDefaultUseCase
import com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesUseCase
import com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase
import com.daltavo.devicemanagement.internal.usecase.ObserveDefaultDeviceConnectivityUseCase
import com.daltavo.devicemanagement.internal.usecase.ObserveDeviceConnectivityUseCase
import com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceDefaultUseCase
import com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceUseCase
import com.daltavo.devicemanagement.location.service.LocationService
import com.daltavo.devicemanagement.usecase.ObserveAndroidDeviceConnectivityUseCase
import com.daltavo.devicemanagement.usecase.connection.ConnectToDeviceWithLocationUseCase
import org.koin.dsl.bind
import org.koin.dsl.module

val sdkUseCaseWithLocationModule = module {
    // Resolving StartDiscoveringDevicesUseCase returns this wrapper. It receives the default start
    // use case and the stop use case, plus location and logging.
    factory {
        StartDiscoveringDevicesWithLocationUseCase(
            get<LocationService>(),
            get<StartDiscoveringDevicesDefaultUseCase>(),
            get<StopDiscoveringDevicesUseCase>(),
            get<LoggerService>()
        )
    }.bind<StartDiscoveringDevicesUseCase>()

    // The bind makes this Android variant the answer for any ObserveDeviceConnectivityUseCase
    // request. It wraps the default observer.
    factory {
        ObserveAndroidDeviceConnectivityUseCase(
            get<ObserveDefaultDeviceConnectivityUseCase>(),
            get<LocationService>()
        )
    }.bind<ObserveDeviceConnectivityUseCase>()

    // Connecting through ConnectToDeviceUseCase goes through this wrapper, which gets the default
    // connector as its inner step.
    factory {
        ConnectToDeviceWithLocationUseCase(
            get<LocationService>(),
            get<ConnectToDeviceDefaultUseCase>()
        )
    }.bind<ConnectToDeviceUseCase>()
}
