/*
 * Registers the local connected-device data source with Koin as a factory, so every lookup calls
 * the provider again and receives whatever instance it returns.
 */
package org.koin.ksp.generated

import com.daltavo.devicemanagement.internal.datasource.DatasourceModule
import com.daltavo.devicemanagement.internal.datasource.LocalConnectedDeviceDataSource
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module

public val com_daltavo_devicemanagement_internal_datasource_DatasourceModule: Module
    get() = module {
        val moduleInstance = DatasourceModule()
        // The provider takes no arguments, so this entry resolves nothing else from the container.
        factory { _ -> moduleInstance.provideLocalConnectedDeviceDataSource() } binds (arrayOf(
            LocalConnectedDeviceDataSource::class,
            LocalConnectedDeviceDataSource::class))
    }

public val DatasourceModule.module: Module
    get() = com_daltavo_devicemanagement_internal_datasource_DatasourceModule
