package com.daltavo.devicemanagement.api.connectivity

/**
 * A change of Bluetooth or location availability.
 */
sealed class ConnectivityState {
    data class BluetoothState(val isEnabled: Boolean) : ConnectivityState()

    data class LocationState(val isEnabled: Boolean) : ConnectivityState()
}
