/*
 * Reports whether the Bluetooth transport supports BLE and asks the transport again on each call.
 */
package com.daltavo.devicemanagement.internal.usecase.bluetoooth

import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport

internal class IsBluetoothBleSupportedUseCase(
    private val bluetoothTransport: BluetoothTransport,
) {
    operator fun invoke(): Boolean =
        bluetoothTransport.isBleSupported()
}
