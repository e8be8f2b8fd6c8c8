/*
 * Five failure reasons for a Bluetooth LE link, each carrying a fixed message string set by its
 * constant.
 */
package com.daltavo.devicemanagement.internal.transport.ble.model

/**
 * Why a Bluetooth LE link failed or ended.
 */
enum class BleError(val message: String) {
    CONNECTION_TIMEOUT("The device did not get ready in time"),
    CONNECTION_LOST("The device is disconnected"),
    SERVICE_NOT_FOUND("The device has no APDU service"),
    PAIRING_FAILED("Pairing with the device failed"),
    INITIALIZING_FAILED("The device's service could not be set up"),
}
