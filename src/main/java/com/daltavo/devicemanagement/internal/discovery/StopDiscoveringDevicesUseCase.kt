/*
 * Ends discovery on both transports. It keeps no state, so repeated calls simply repeat both
 * stops.
 */
package com.daltavo.devicemanagement.internal.discovery

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.internal.transport.Transport
import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport

private const val TAG = "StopDiscoveringDevicesUseCase"

/**
 * Stops the scans of both transports.
 */
class StopDiscoveringDevicesUseCase(
    private val bluetoothTransport: BluetoothTransport,
    private val usbTransport: Transport,
    private val loggerService: LoggerService,
) {
    operator fun invoke() {
        // Logged first, so it appears even if a stop throws; a Bluetooth throw skips the USB stop.
        loggerService.info(TAG, "Discovering stopped")
        bluetoothTransport.stopScan()
        usbTransport.stopScan()
    }
}
