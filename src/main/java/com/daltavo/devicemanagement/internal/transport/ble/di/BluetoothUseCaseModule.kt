/*
 * Builds the two Bluetooth use cases from the one BluetoothTransport the generated wiring passes
 * in. Each call constructs a new instance, and neither provider keeps state.
 */
package com.daltavo.devicemanagement.internal.transport.ble.di

import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport
import com.daltavo.devicemanagement.internal.usecase.bluetoooth.GetBluetoothStateUseCase
import com.daltavo.devicemanagement.internal.usecase.bluetoooth.IsBluetoothBleSupportedUseCase

/**
 * Providers of the Bluetooth use cases; org.koin.ksp.generated wires them.
 */
class BluetoothUseCaseModule {
    internal fun provideIsBluetoothBleSupportedUseCase(bluetoothTransport: BluetoothTransport) =
        IsBluetoothBleSupportedUseCase(bluetoothTransport)

    /**
     * Same transport as above, here used for the adapter's state.
     */
    internal fun provideGetBluetoothStateUseCase(bluetoothTransport: BluetoothTransport) =
        GetBluetoothStateUseCase(bluetoothTransport)
}
