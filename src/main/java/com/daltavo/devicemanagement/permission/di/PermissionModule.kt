/*
 * Koin wiring that includes the permission service bindings, then supplies a new
 * location-permission use case per request, built on the service registered under the location
 * qualifier.
 */
package com.daltavo.devicemanagement.permission.di

import com.daltavo.devicemanagement.internal.permission.service.PermissionService
import com.daltavo.devicemanagement.internal.permission.usecase.NeedToAskLocationPermissionUseCase
import org.koin.core.qualifier.named
import org.koin.dsl.module

val permissionModule = module {

    includes(permissionServiceModule)

    factory {
        NeedToAskLocationPermissionUseCase(
            permissionService = get<PermissionService>(named(LOCATION_PERMISSION_SERVICE_QUALIFIER))
        )
    }
}
