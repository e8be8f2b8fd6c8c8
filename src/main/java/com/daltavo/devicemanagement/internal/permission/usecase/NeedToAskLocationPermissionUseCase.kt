package com.daltavo.devicemanagement.internal.permission.usecase

import com.daltavo.devicemanagement.internal.permission.service.PermissionService

/**
 * True where Bluetooth scanning needs the location permission (Android 11 and older).
 */
class NeedToAskLocationPermissionUseCase(private val permissionService: PermissionService) {
    operator fun invoke(): Boolean = permissionService.needPermission()
}
