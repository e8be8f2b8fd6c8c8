/*
 * Two reasons, each with a fixed message; BluetoothState.Error carries one of them.
 */
package com.daltavo.devicemanagement.internal.transport.ble.model

/**
 * Why Bluetooth cannot be used.
 */
enum class BluetoothError(val message: String) {
    BLE_NOT_SUPPORTED("Bluetooth LE is not supported"),
    PERMISSION_NOT_GRANTED("Bluetooth permission not granted"),
}
