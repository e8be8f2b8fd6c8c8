/*
 * Contract for starting discovery; invoke returns a Flow of DiscoveryResult values.
 */
package com.daltavo.devicemanagement.internal.discovery

import com.daltavo.devicemanagement.api.discovery.DiscoveryResult
import kotlinx.coroutines.flow.Flow

interface StartDiscoveringDevicesUseCase {
    operator fun invoke(): Flow<DiscoveryResult>
}
