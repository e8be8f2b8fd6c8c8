package com.daltavo.devicemanagement.usecase.connection

import com.daltavo.devicemanagement.api.connection.ConnectionResult
import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice
import com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceDefaultUseCase
import com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceUseCase
import com.daltavo.devicemanagement.location.model.LocationState
import com.daltavo.devicemanagement.location.service.LocationService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class ConnectToDeviceWithLocationUseCase(
    private val locationService: LocationService,
    private val connectToDeviceDefault: ConnectToDeviceDefaultUseCase
) : ConnectToDeviceUseCase {

    /**
     * coroutineScope returns only after all its children end, so the location watcher and the
     * connection attempt must both finish before a result is produced.
     */
    override suspend fun invoke(device: DiscoveryDevice): ConnectionResult = coroutineScope {
        try {
            // Cancels the connection attempt as soon as location gets disabled.
            val locationListeningJob = launch {
                // Suspends until the flow emits a Disabled state and skips any other state.
                locationService.locationStateFlow.first { it is LocationState.Disabled }
                // Cancels every child of this scope, including the pending connection, so the
                // await below throws CancellationException.
                this@coroutineScope.coroutineContext.cancelChildren()
            }

            val deferred = async {
                // Without this cancel the watcher would stay suspended in first, and
                // coroutineScope would never return after the connection finishes.
                connectToDeviceDefault(device).also { locationListeningJob.cancel() }
            }

            deferred.await()
        } catch (exception: CancellationException) {
            // The kotlinx cancellation exception is an alias of this JVM class, so the watcher's
            // cancellation ends up here as a location-disabled failure.
            ConnectionResult.Disconnected(ConnectionResult.Failure.DeviceConnectivityLocationDisabled)
        }
    }
}
