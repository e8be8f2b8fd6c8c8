/*
 * Contract for reading and saving connected devices locally; a save reports either success or an
 * Error through Either.
 */
package com.daltavo.devicemanagement.internal.datasource

import com.daltavo.devicemanagement.api.connection.ConnectedDevice
import com.daltavo.devicemanagement.internal.utils.Either

interface LocalConnectedDeviceDataSource {
    suspend fun getConnectedDevices(): List<ConnectedDevice>
    suspend fun saveConnectedDevice(connectedDevice: ConnectedDevice): Either<Unit, Error>
}
