/*
 * Registers both permission services as Koin singletons bound to PermissionService; only the
 * location one carries a name qualifier, which lets lookups tell the two apart.
 */
package com.daltavo.devicemanagement.permission.di

import com.daltavo.devicemanagement.internal.permission.service.PermissionService
import com.daltavo.devicemanagement.permission.service.AndroidBluetoothPermissionService
import com.daltavo.devicemanagement.permission.service.LocationPermissionService
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.named
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/**
 * Must match the qualifier used at lookup, otherwise resolving the location service by name fails.
 */
const val LOCATION_PERMISSION_SERVICE_QUALIFIER = "LocationPermissionService"
val permissionServiceModule = module {
    singleOf(::AndroidBluetoothPermissionService) {
        bind<PermissionService>()
    }

    singleOf(::LocationPermissionService) {
        named(LOCATION_PERMISSION_SERVICE_QUALIFIER)
        bind<PermissionService>()
    }
}
