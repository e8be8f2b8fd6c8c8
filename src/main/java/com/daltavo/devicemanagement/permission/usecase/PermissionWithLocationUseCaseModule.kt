/*
 * Binds the location-aware use cases to their general interfaces as factories, so each injection
 * gets a new instance.
 */
package com.daltavo.devicemanagement.permission.usecase

import com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateUseCase
import com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedUseCase
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

val permissionWithLocationUseCaseModule = module {

    // Constructor arguments resolve by type from Koin, so the default use case and LocationService
    // must be registered.
    factoryOf(::GetPermissionsStateWithLocationUseCase) {
        bind<GetPermissionsStateUseCase>()
    }

    factoryOf(::IsAllPermissionsGrantedWithLocationUseCase) {
        bind<IsAllPermissionsGrantedUseCase>()
    }
}
