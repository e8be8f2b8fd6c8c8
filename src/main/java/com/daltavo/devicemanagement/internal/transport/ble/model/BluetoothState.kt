/*
 * Enabled and Disabled are data-free singletons; Error wraps a BluetoothError reason.
 */
package com.daltavo.devicemanagement.internal.transport.ble.model

/**
 * State of the Bluetooth adapter.
 */
sealed class BluetoothState {
    data object Enabled : BluetoothState()

    data object Disabled : BluetoothState()

    data class Error(val error: BluetoothError) : BluetoothState()
}
