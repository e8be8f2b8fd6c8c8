/*
 * Tears down a device link: it looks up the session to pick the transport, disconnects through
 * that transport, then releases the session.
 */
package com.daltavo.devicemanagement.internal.usecase

import com.daltavo.devicemanagement.api.discovery.ConnectivityType
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository
import com.daltavo.devicemanagement.internal.transport.Transport
import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport

internal class DisconnectFromDeviceUseCase(
    private val bluetoothTransport: BluetoothTransport,
    private val usbTransport: Transport,
    private val sessionRepository: DeviceSessionRepository,
) {
    /**
     * Closes the link through the transport that opened it, then the session.
     */
    suspend operator fun invoke(deviceUid: String) {
        // With no session the connectivity is null, which is not Usb, so the Bluetooth disconnect
        // still runs and the release follows. A throwing disconnect skips the release.
        val connectivity = sessionRepository.getSession(deviceUid)?.connectedDevice?.connectivity
        (if (connectivity is ConnectivityType.Usb) usbTransport else bluetoothTransport).disconnect(deviceUid)
        sessionRepository.releaseSession(deviceUid)
    }
}
