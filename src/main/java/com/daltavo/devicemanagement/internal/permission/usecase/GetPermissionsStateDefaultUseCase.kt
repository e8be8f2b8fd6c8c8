/*
 * Reports the Bluetooth permission as a one-element list, BLUETOOTH_GRANTED or BLUETOOTH_DENIED,
 * asking the transport again on every call.
 */
package com.daltavo.devicemanagement.internal.permission.usecase

import com.daltavo.devicemanagement.api.permission.PermissionState
import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport

/**
 * The Bluetooth permission's state.
 */
class GetPermissionsStateDefaultUseCase(
    private val bluetoothTransport: BluetoothTransport,
) : GetPermissionsStateUseCase {
    /**
     * The list never holds more than this single entry.
     */
    override fun invoke(): List<PermissionState> = listOf(
        if (bluetoothTransport.isPermissionGranted()) PermissionState.BLUETOOTH_GRANTED else PermissionState.BLUETOOTH_DENIED,
    )
}
