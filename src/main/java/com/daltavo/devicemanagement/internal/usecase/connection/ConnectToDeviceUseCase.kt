/*
 * Contract for connecting to a discovered device, which suspends until a ConnectionResult is
 * available.
 */
package com.daltavo.devicemanagement.internal.usecase.connection

import com.daltavo.devicemanagement.api.connection.ConnectionResult
import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice

internal interface ConnectToDeviceUseCase {
    suspend operator fun invoke(device: DiscoveryDevice): ConnectionResult
}
