/*
 * Contract for a stream of connectivity states, optionally preceded by the current state.
 */
package com.daltavo.devicemanagement.internal.usecase

import com.daltavo.devicemanagement.api.connectivity.ConnectivityState
import kotlinx.coroutines.flow.Flow

interface ObserveDeviceConnectivityUseCase {
    operator fun invoke(needCurrentStates: Boolean): Flow<ConnectivityState>
}
