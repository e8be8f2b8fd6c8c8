package com.daltavo.devicemanagement.internal.transport

import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice
import com.daltavo.devicemanagement.internal.connection.InternalConnectionResult
import kotlinx.coroutines.flow.Flow

/**
 * A way to find and connect devices.
 */
interface Transport {
    /**
     * The devices seen now, republished as they change.
     */
    fun startScan(): Flow<List<DiscoveryDevice>>

    fun stopScan()

    suspend fun connect(discoveryDevice: DiscoveryDevice): InternalConnectionResult

    suspend fun disconnect(deviceId: String)
}
