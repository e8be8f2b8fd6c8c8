/*
 * Reads whether Bluetooth is enabled from the Bluetooth transport on each call and wraps that flag
 * in a ConnectivityState.BluetoothState.
 */
package com.daltavo.devicemanagement.internal.usecase.bluetoooth

import com.daltavo.devicemanagement.api.connectivity.ConnectivityState
import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport

internal class GetBluetoothStateUseCase(
    private val bluetoothTransport: BluetoothTransport,
) {
    operator fun invoke(): ConnectivityState.BluetoothState =
        ConnectivityState.BluetoothState(bluetoothTransport.isBluetoothEnabled())
}
