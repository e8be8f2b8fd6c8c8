package com.daltavo.devicemanagement.usecase

import com.daltavo.corekmputils.coroutine.sdkScope
import com.daltavo.devicemanagement.api.connectivity.ConnectivityState
import com.daltavo.devicemanagement.internal.usecase.ObserveDefaultDeviceConnectivityUseCase
import com.daltavo.devicemanagement.internal.usecase.ObserveDeviceConnectivityUseCase
import com.daltavo.devicemanagement.location.model.LocationState
import com.daltavo.devicemanagement.location.service.LocationService
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn

/**
 * Android-specific decorator that adds location-service observation on top of the default use case.
 *
 * The [channelFlow] callback runs on the caller's coroutine context. Inner flow collection is handed off to
 * [sdkScope] and returns immediately. The outer flow is made hot via [shareIn] on [sdkScope], so multiple collectors
 * share one upstream subscription. awaitClose keeps the callback alive until the channel is closed.
 */
internal class ObserveAndroidDeviceConnectivityUseCase(
    private val observeDeviceConnectivity: ObserveDefaultDeviceConnectivityUseCase,
    private val locationService: LocationService,
) : ObserveDeviceConnectivityUseCase {
    /**
     * Each call builds its own shared flow with no replay, so a collector that joins later misses
     * values already emitted, including the initial location state. WhileSubscribed() with no
     * arguments stops the upstream as soon as the last collector leaves.
     */
    override operator fun invoke(needCurrentStates: Boolean): Flow<ConnectivityState> =
        channelFlow {
            // Device and location updates are interleaved as they arrive, with no ordering
            // guarantee between the two sources.
            val job = merge(
                observeDeviceConnectivity(needCurrentStates),
                locationService.locationStateFlow.map { locationToConnectivityState(it) },
            ).onStart {
                // Push the current location state straight to the channel before any update
                if (needCurrentStates) {
                    send(ConnectivityState.LocationState(locationService.isLocationEnabled()))
                }
            }.onEach { send(it) }
                .launchIn(sdkScope)

            // The collection in sdkScope ends with the channel.
            awaitClose { job.cancel() }
        }.shareIn(sdkScope, SharingStarted.WhileSubscribed())

    /**
     * The when is an exhaustive expression with no else, so adding a LocationState value will not
     * compile until it is mapped here.
     */
    fun locationToConnectivityState(locationState: LocationState): ConnectivityState {
        return when (locationState) {
            LocationState.Enabled -> ConnectivityState.LocationState(true)

            LocationState.Disabled -> ConnectivityState.LocationState(false)
        }
    }
}
