/*
 * Answers with the BluetoothTransport's permission check alone, queried afresh on each call with
 * nothing cached here.
 */
package com.daltavo.devicemanagement.internal.permission.usecase

import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport

/**
 * True when the Bluetooth permissions are granted.
 */
class IsAllPermissionsGrantedDefaultUseCase(
    private val bluetoothTransport: BluetoothTransport,
) : IsAllPermissionsGrantedUseCase {
    override fun invoke(): Boolean = bluetoothTransport.isPermissionGranted()
}
