package com.daltavo.devicemanagement.discovery

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.api.discovery.DiscoveryResult
import com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesDefaultUseCase
import com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesUseCase
import com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase
import com.daltavo.devicemanagement.location.model.LocationState
import com.daltavo.devicemanagement.location.service.LocationService
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * Use case for starting device discovery with location services on the device.
 *
 * This use case handles scenarios that require location services to be enabled on a device.
 *
 * @property locationService The service used for observing
 * the device's location state.
 * @property startDiscoveringDevicesDefault Provides discovery capabilities for general-purpose discovery.
 * @property stopDiscoveringDevices Provides functionality to stop ongoing discovery processes.
 * @property loggerService The service used to log info messages and exceptions
 * that occur during discovery.
 */
internal class StartDiscoveringDevicesWithLocationUseCase(
    private val locationService: LocationService,
    private val startDiscoveringDevicesDefault: StartDiscoveringDevicesDefaultUseCase,
    private val stopDiscoveringDevices: StopDiscoveringDevicesUseCase,
    private val loggerService: LoggerService
) : StartDiscoveringDevicesUseCase {

    override fun invoke(): Flow<DiscoveryResult> = flow {
        // Both sources run concurrently, and results are forwarded in arrival order.
        merge(
            observeLocationState(),
            startDiscoveringDevicesDefault.invoke()
        )
            .onEach { discoveryResult ->
                if (discoveryResult is DiscoveryResult.Failure.LocationDisabled) {
                    emit(discoveryResult)
                    // Emitting first lets the failure reach the collector, and cancelling children
                    // then stops the coroutines collecting the merged location and discovery
                    // flows.
                    coroutineContext.cancelChildren()
                } else emit(discoveryResult)
            }
            .collect()
    }.catch { e ->
        loggerService.info(
            tag = "StartDiscoveringDevicesWithLocationUseCase",
            message = "Exception during discovering : $e"
        )
        // Exceptions from upstream are logged and discovery is stopped, and the flow then
        // completes without rethrowing or emitting anything more.
        stopDiscoveringDevices()
    }

    private fun observeLocationState(): Flow<DiscoveryResult> = locationService.locationStateFlow
        .map { locationState ->
            when (locationState) {
                LocationState.Disabled -> DiscoveryResult.Failure.LocationDisabled
                // An enabled location maps to an empty device list, so collectors can see empty
                // results mixed in with real discoveries.
                LocationState.Enabled -> DiscoveryResult.DevicesDiscovered(emptyList())
            }
        }
}
