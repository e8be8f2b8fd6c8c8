package com.daltavo.devicemanagement.internal.transport

import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice
import com.daltavo.devicemanagement.internal.connection.InternalConnectionResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * The USB side of discovery and connection: the SDK has no USB transport, so it finds no device and
 * connects none, and devices are reached over Bluetooth alone.
 */
internal class UnavailableUsbTransport : Transport {
    // One empty list, so that discovery, which waits for every transport, goes on.
    override fun startScan(): Flow<List<DiscoveryDevice>> = flowOf(emptyList())

    override fun stopScan() = Unit

    override suspend fun connect(discoveryDevice: DiscoveryDevice): InternalConnectionResult =
        InternalConnectionResult.ConnectionError(InternalConnectionResult.Failure.DeviceNotFound)

    override suspend fun disconnect(deviceId: String) = Unit
}
