/*
 * Registers three permission use cases in a Koin module so callers can resolve them by concrete or
 * interface type. One PermissionUseCaseModule instance supplies every provider. Each use case is
 * built anew on each request, and its dependency is looked up from Koin at that moment.
 */
package org.koin.ksp.generated

import com.daltavo.devicemanagement.internal.permission.di.PermissionUseCaseModule
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

fun getCom_ledger_devicemanagement_internal_permission_di_PermissionUseCaseModule(): Module = module {
	// Created once each time the module is built, and shared by all three factory lambdas below.
	val permissionUseCaseModule = PermissionUseCaseModule()
	// A factory gives every injection a fresh instance, and binds lets the same definition also
	// answer requests for the GetPermissionsStateUseCase interface.
	factory<com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateDefaultUseCase> { permissionUseCaseModule.provideGetPermissionStateUseCase(get()) }.binds(arrayOf(com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateDefaultUseCase::class, com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateUseCase::class, com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateDefaultUseCase::class))
	factory<com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedDefaultUseCase> { permissionUseCaseModule.provideIsAllPermissionsGrantedUseCase(get()) }.binds(arrayOf(com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedUseCase::class, com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedDefaultUseCase::class, com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedDefaultUseCase::class))
	factory<com.daltavo.devicemanagement.internal.permission.usecase.NeedToAskBluetoothPermissionUseCase> { permissionUseCaseModule.provideNeedToAskBluetoothPermissions(get()) }.bind(com.daltavo.devicemanagement.internal.permission.usecase.NeedToAskBluetoothPermissionUseCase::class)
}
/**
 * Calls the builder on every read, so each access returns a new Module. The receiver instance
 * itself is not used.
 */
val PermissionUseCaseModule.module: Module
	get() = getCom_ledger_devicemanagement_internal_permission_di_PermissionUseCaseModule()
