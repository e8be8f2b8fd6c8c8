package com.daltavo.devicemanagement.api.device

/**
 * CONNECTED before the first exchange, BUSY while an APDU runs, READY after a good answer, LOCKED
 * when the device asks for its PIN.
 */
enum class DeviceStatus {
    CONNECTED,
    BUSY,
    READY,
    LOCKED,
}
