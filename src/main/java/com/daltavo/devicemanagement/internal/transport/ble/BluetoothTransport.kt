/*
 * Adds adapter state and checks to Transport; the permission use cases call isPermissionGranted on
 * it.
 */
package com.daltavo.devicemanagement.internal.transport.ble

import com.daltavo.devicemanagement.internal.transport.Transport
import com.daltavo.devicemanagement.internal.transport.ble.model.BluetoothState
import kotlinx.coroutines.flow.Flow

/**
 * The Bluetooth LE transport, with the adapter's state.
 */
interface BluetoothTransport : Transport {
    val bluetoothStateFlow: Flow<BluetoothState>

    fun isBluetoothEnabled(): Boolean

    fun isBleSupported(): Boolean

    /**
     * Read by both permission use cases on each of their calls.
     */
    fun isPermissionGranted(): Boolean
}
