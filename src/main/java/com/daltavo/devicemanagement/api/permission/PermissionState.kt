package com.daltavo.devicemanagement.api.permission

/**
 * Whether each permission the SDK needs is granted.
 */
enum class PermissionState {
    BLUETOOTH_GRANTED,
    BLUETOOTH_DENIED,
    LOCATION_GRANTED,
    LOCATION_DENIED,
}
