/*
 * Declares the contract for device sessions keyed by device uid: look one up, create one from a
 * connected device and error handler, observe all live sessions, and release one.
 */
package com.daltavo.devicemanagement.internal.devicesession

import com.daltavo.devicemanagement.internal.apdu.service.ApduGlobalErrorHandler
import com.daltavo.devicemanagement.internal.connection.InternalConnectedDevice
import kotlinx.coroutines.flow.StateFlow

interface DeviceSessionRepository {
    fun getSession(deviceUid: String): DefaultDeviceSession?

    fun createSession(
        connectedDevice: InternalConnectedDevice,
        apduGlobalErrorHandler: ApduGlobalErrorHandler,
    ): DefaultDeviceSession

    val sessionsStateFlow: StateFlow<List<DefaultDeviceSession>>

    fun releaseSession(deviceUid: String)
}
