/*
 * Koin module whose factory builds a new LocalConnectedDeviceDataSource on each injection. That
 * object stores nothing, so reads always return an empty list and saves always succeed.
 */
package com.daltavo.devicemanagement.internal.datasource

import com.daltavo.devicemanagement.api.connection.ConnectedDevice
import com.daltavo.devicemanagement.internal.utils.Either
import org.koin.core.annotation.Factory
import org.koin.core.annotation.Module

@Module
class DatasourceModule {

    @Factory(binds = [LocalConnectedDeviceDataSource::class])
    fun provideLocalConnectedDeviceDataSource(): LocalConnectedDeviceDataSource {
        return object : LocalConnectedDeviceDataSource {
            override suspend fun getConnectedDevices(): List<ConnectedDevice> {
                // Saved devices are never kept, so this list is always empty.
                return listOf()
            }

            override suspend fun saveConnectedDevice(connectedDevice: ConnectedDevice): Either<Unit, Error> {
                return Either.Success(Unit)
            }
        }
    }
}
