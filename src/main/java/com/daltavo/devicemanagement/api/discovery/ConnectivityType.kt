package com.daltavo.devicemanagement.api.discovery

/**
 * How a device is reached.
 */
sealed class ConnectivityType {
    data class Bluetooth(val rssi: Int) : ConnectivityType()

    data object Usb : ConnectivityType()
}
