/*
 * Builds the permission use cases from what the generated wiring resolves: the two Bluetooth ones
 * read the BluetoothTransport, and the third asks a PermissionService. Each call returns a new
 * instance, typed as its concrete Default class because the return types are inferred.
 */
package com.daltavo.devicemanagement.internal.permission.di

import com.daltavo.devicemanagement.internal.permission.service.PermissionService
import com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateDefaultUseCase
import com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedDefaultUseCase
import com.daltavo.devicemanagement.internal.permission.usecase.NeedToAskBluetoothPermissionUseCase
import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport

/**
 * Providers of the permission use cases; org.koin.ksp.generated wires them.
 */
class PermissionUseCaseModule {
    fun provideGetPermissionStateUseCase(bluetoothTransport: BluetoothTransport) =
        GetPermissionsStateDefaultUseCase(bluetoothTransport)

    fun provideIsAllPermissionsGrantedUseCase(bluetoothTransport: BluetoothTransport) =
        IsAllPermissionsGrantedDefaultUseCase(bluetoothTransport)

    /**
     * The only provider here that needs no transport.
     */
    fun provideNeedToAskBluetoothPermissions(permissionService: PermissionService) =
        NeedToAskBluetoothPermissionUseCase(permissionService)
}
