package com.daltavo.devicemanagement.api.deviceaction

import com.daltavo.devicemanagement.api.devicesession.DeviceSession
import kotlinx.coroutines.flow.Flow

/**
 * A multi-step job on a device that yields [R], reporting its progress as it goes.
 */
interface DeviceAction<R> {
    fun launch(deviceSession: DeviceSession): Flow<DeviceActionResult<R>>

    fun cancel()
}
