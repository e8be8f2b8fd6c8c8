package com.daltavo.devicemanagement.location.model

/**
 * Whether the device's location service is on.
 */
sealed class LocationState {
    data object Enabled : LocationState()

    data object Disabled : LocationState()
}
