/*
 * Treats permissions as all granted only when the default check passes and location permission is
 * granted too.
 */
package com.daltavo.devicemanagement.permission.usecase

import com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedDefaultUseCase
import com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedUseCase
import com.daltavo.devicemanagement.location.service.LocationService

class IsAllPermissionsGrantedWithLocationUseCase(
    private val isAllPermissionsGrantedDefault: IsAllPermissionsGrantedDefaultUseCase,
    private val locationService: LocationService,
): IsAllPermissionsGrantedUseCase {
    override fun invoke(): Boolean {
        // && short-circuits, so LocationService is not queried once the default check returns
        // false.
        return isAllPermissionsGrantedDefault() && locationService.isPermissionGranted()
    }
}
