/*
 * Bundles seven SDK Koin modules into one, so loading this module loads all of their definitions
 * together.
 */
package org.koin.ksp.generated

import com.daltavo.devicemanagement.internal.datasource.DatasourceModule
import com.daltavo.devicemanagement.internal.di.SdkControllerModule
import com.daltavo.devicemanagement.internal.di.SdkCoreModule
import com.daltavo.devicemanagement.internal.di.SdkModule
import com.daltavo.devicemanagement.internal.di.SdkUseCaseModule
import com.daltavo.devicemanagement.internal.permission.di.PermissionUseCaseModule
import com.daltavo.devicemanagement.internal.transport.ble.di.BluetoothUseCaseModule
import com.daltavo.devicemanagement.internal.utils.CoroutinesDispatchersProviderModule
import org.koin.core.module.Module
import org.koin.dsl.module

fun getCom_ledger_devicemanagement_internal_di_SdkModule(): Module = module {
	// Each entry creates a holder instance only to read its module property, which builds a fresh
	// Module. Definitions in one included module can get() types from another because lookups
	// happen at resolution time, after everything is loaded.
	includes(
		SdkCoreModule().module,
		SdkUseCaseModule().module,
		SdkControllerModule().module,
		CoroutinesDispatchersProviderModule().module,
		DatasourceModule().module,
		PermissionUseCaseModule().module,
		BluetoothUseCaseModule().module,
	)
}
val SdkModule.module: Module
	get() = getCom_ledger_devicemanagement_internal_di_SdkModule()
