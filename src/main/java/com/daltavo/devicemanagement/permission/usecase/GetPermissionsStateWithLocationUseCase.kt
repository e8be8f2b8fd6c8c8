/*
 * Builds the permission state list by taking the default states and appending one location entry
 * derived from LocationService.
 */
package com.daltavo.devicemanagement.permission.usecase

import com.daltavo.devicemanagement.api.permission.PermissionState
import com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateDefaultUseCase
import com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateUseCase
import com.daltavo.devicemanagement.location.service.LocationService

class GetPermissionsStateWithLocationUseCase(
    private val getPermissionsStateDefault: GetPermissionsStateDefaultUseCase,
    private val locationService: LocationService,
): GetPermissionsStateUseCase {
    override fun invoke(): List<PermissionState> {
        return buildList {
            addAll(getPermissionsStateDefault.invoke())
            // The location entry always comes last, so the list has one more element than the
            // defaults; nothing checks whether the defaults already hold a location state.
            add(
                if(locationService.isPermissionGranted())
                    PermissionState.LOCATION_GRANTED
                else
                    PermissionState.LOCATION_DENIED
            )
        }
    }
}
