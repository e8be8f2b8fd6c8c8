package com.daltavo.devicemanagement.internal.transport

/**
 * Something a transport or the system reports.
 */
interface TransportEvent {
    /**
     * The link to device [id] is gone.
     */
    data class DeviceConnectionLost(val id: String) : TransportEvent
}

sealed class BluetoothTransportEvent : TransportEvent {
    data object BluetoothEnabled : BluetoothTransportEvent()

    data object BluetoothDisabled : BluetoothTransportEvent()
}
