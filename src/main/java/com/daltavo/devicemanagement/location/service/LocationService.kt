package com.daltavo.devicemanagement.location.service

import com.daltavo.devicemanagement.location.model.LocationState
import kotlinx.coroutines.flow.Flow

/**
 * The device's location service, which Bluetooth scanning needs on older Android versions.
 */
interface LocationService {
    /**
     * The current state first, then each change.
     */
    val locationStateFlow: Flow<LocationState>

    fun isLocationEnabled(): Boolean

    fun isPermissionGranted(): Boolean
}
