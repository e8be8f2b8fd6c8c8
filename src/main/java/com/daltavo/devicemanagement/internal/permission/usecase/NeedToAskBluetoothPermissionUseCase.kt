package com.daltavo.devicemanagement.internal.permission.usecase

import com.daltavo.devicemanagement.internal.permission.service.PermissionService

/**
 * True where Bluetooth needs the runtime scan and connect permissions (Android 12 and newer).
 */
class NeedToAskBluetoothPermissionUseCase(private val permissionService: PermissionService) {
    operator fun invoke(): Boolean = permissionService.needPermission()
}
