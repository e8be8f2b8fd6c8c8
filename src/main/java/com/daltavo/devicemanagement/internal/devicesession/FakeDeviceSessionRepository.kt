/*
 * Wraps another session repository and forwards each of its four members to it unchanged, so
 * lookups, creation, release and the sessions flow all behave as the wrapped repository's do.
 */
package com.daltavo.devicemanagement.internal.devicesession

import com.daltavo.devicemanagement.internal.apdu.service.ApduGlobalErrorHandler
import com.daltavo.devicemanagement.internal.connection.InternalConnectedDevice
import kotlinx.coroutines.flow.StateFlow

class FakeDeviceSessionRepository(
    private val delegate: DeviceSessionRepository,
) : DeviceSessionRepository {
    override fun getSession(deviceUid: String): DefaultDeviceSession? = delegate.getSession(deviceUid)

    override fun createSession(connectedDevice: InternalConnectedDevice, apduGlobalErrorHandler: ApduGlobalErrorHandler): DefaultDeviceSession {
        return delegate.createSession(connectedDevice, apduGlobalErrorHandler)
    }

    /**
     * The getter reads the delegate's flow on every access instead of storing its own copy.
     */
    override val sessionsStateFlow: StateFlow<List<DefaultDeviceSession>>
        get() = delegate.sessionsStateFlow

    override fun releaseSession(deviceUid: String) = delegate.releaseSession(deviceUid)
}
