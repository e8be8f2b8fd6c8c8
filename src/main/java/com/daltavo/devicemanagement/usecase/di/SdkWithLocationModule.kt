/*
 * Gathers the location-aware use case, permission, location service and location controller
 * modules into one module, so that loading it registers all four sets of definitions together.
 */
package com.daltavo.devicemanagement.usecase.di

import com.daltavo.devicemanagement.location.di.locationControllerModule
import com.daltavo.devicemanagement.location.di.locationServiceModule
import com.daltavo.devicemanagement.permission.usecase.permissionWithLocationUseCaseModule
import org.koin.dsl.module

/**
 * Koin provider entrypoint for the SDK with location services types.
 */
val androidSdkWithLocationModule = module {
    includes(
        sdkUseCaseWithLocationModule,
        permissionWithLocationUseCaseModule,
        locationServiceModule,
        locationControllerModule,
    )
}
