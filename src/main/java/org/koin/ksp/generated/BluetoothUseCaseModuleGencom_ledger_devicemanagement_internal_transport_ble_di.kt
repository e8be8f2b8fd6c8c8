/*
 * Registers two Koin factories that get Bluetooth use cases from one shared BluetoothUseCaseModule
 * instance. When each one is requested, its single provider argument is resolved from the
 * container.
 */
package org.koin.ksp.generated

import com.daltavo.devicemanagement.internal.transport.ble.di.BluetoothUseCaseModule
import com.daltavo.devicemanagement.internal.usecase.bluetoooth.GetBluetoothStateUseCase
import com.daltavo.devicemanagement.internal.usecase.bluetoooth.IsBluetoothBleSupportedUseCase
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

public val com_daltavo_devicemanagement_internal_transport_ble_di_BluetoothUseCaseModule: Module
    get() = module {
        // Each read of the property builds a new Module and a new provider instance, and that
        // module's factories share that instance.
        val moduleInstance = BluetoothUseCaseModule()
        factory { _ -> moduleInstance.provideIsBluetoothBleSupportedUseCase(get()) } bind(IsBluetoothBleSupportedUseCase::class)

        factory { _ -> moduleInstance.provideGetBluetoothStateUseCase(get()) } bind(GetBluetoothStateUseCase::class)
    }

public val BluetoothUseCaseModule.module: Module
    get() = com_daltavo_devicemanagement_internal_transport_ble_di_BluetoothUseCaseModule
