/*
 * Exposes three coroutine dispatchers through Koin, each under its own string qualifier, so
 * callers ask for main, default or IO by name.
 */
package org.koin.ksp.generated

import com.daltavo.devicemanagement.internal.utils.CoroutinesDispatchersProviderModule
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher
import org.koin.core.module.Module
import org.koin.core.qualifier.StringQualifier
import org.koin.dsl.bind
import org.koin.dsl.module

public val com_daltavo_devicemanagement_internal_utils_CoroutinesDispatchersProviderModule: Module
    get() = module {
        val moduleInstance = CoroutinesDispatchersProviderModule()
        // The provider runs again on every lookup, and a lookup must pass this same qualifier to
        // match this entry.
        factory(qualifier = StringQualifier("DISPATCHERS_MAIN")) { _ ->
            moduleInstance.provideMainDispatcher()
        } bind(MainCoroutineDispatcher::class)

        // Default and IO both bind CoroutineDispatcher, so only their qualifiers tell the two
        // entries apart.
        factory(qualifier = StringQualifier("DISPATCHERS_DEFAULT")) { _ ->
            moduleInstance.provideDefaultDispatcher()
        } bind(CoroutineDispatcher::class)

        factory(qualifier = StringQualifier("DISPATCHERS_IO")) { _ ->
            moduleInstance.provideIODispatcher()
        } bind(CoroutineDispatcher::class)
    }

public val CoroutinesDispatchersProviderModule.module: Module
    get() = com_daltavo_devicemanagement_internal_utils_CoroutinesDispatchersProviderModule
