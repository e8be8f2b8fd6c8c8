/*
 * Exposes the SDK controller list as a single eagerly created Koin singleton built from three
 * dependencies resolved by type.
 */
package org.koin.ksp.generated

import com.daltavo.devicemanagement.internal.di.SdkControllerModule
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

fun getCom_ledger_devicemanagement_internal_di_SdkControllerModule(): Module = module {
	val sdkControllerModule = SdkControllerModule()
	// With createdAtStart the list is built when Koin starts rather than on first lookup, so a
	// failing get() shows up at startup.
	single<kotlin.collections.List<*>>(named("SDK_CORE_CONTROLLER"), createdAtStart = true) { sdkControllerModule.provideControllers(get(), get(), get()) }.bind(kotlin.collections.List::class)
}
val SdkControllerModule.module: Module
	get() = getCom_ledger_devicemanagement_internal_di_SdkControllerModule()
