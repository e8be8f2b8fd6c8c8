/*
 * Turns the Bluetooth transport's state stream into connectivity states and, when asked, first
 * sends whether the adapter is enabled now. The collection runs in sdkScope and feeds the channel
 * until the channel closes. Each call builds its own shared flow, which runs while it has
 * subscribers and replays nothing.
 */
package com.daltavo.devicemanagement.internal.usecase

import com.daltavo.corekmputils.coroutine.sdkScope
import com.daltavo.devicemanagement.api.connectivity.ConnectivityState
import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport
import com.daltavo.devicemanagement.internal.transport.ble.model.BluetoothState
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn

internal class ObserveDefaultDeviceConnectivityUseCase(
    private val bluetoothTransport: BluetoothTransport,
) : ObserveDeviceConnectivityUseCase {
    override fun invoke(needCurrentStates: Boolean): Flow<ConnectivityState> = channelFlow {
        val job = bluetoothTransport.bluetoothStateFlow
            .map(::bluetoothToConnectivityState)
            .onStart {
                if (needCurrentStates) {
                    // This is sent into the channel before the upstream is collected, so it comes
                    // ahead of any mapped state; with a replay of 0, a subscriber that joins the
                    // shared flow later does not get it.
                    send(ConnectivityState.BluetoothState(bluetoothTransport.isBluetoothEnabled()))
                }
            }
            .onEach { connectivityState ->
                send(connectivityState)
            }
            .launchIn(sdkScope)

        // The collection in sdkScope ends with the channel.
        awaitClose { job.cancel() }
    }.shareIn(sdkScope, SharingStarted.WhileSubscribed(), 0)

    private fun bluetoothToConnectivityState(state: BluetoothState): ConnectivityState {
        // Only Disabled counts as off; any other BluetoothState reports Bluetooth as enabled.
        if (state == BluetoothState.Disabled) return ConnectivityState.BluetoothState(false)
        return ConnectivityState.BluetoothState(true)
    }
}
