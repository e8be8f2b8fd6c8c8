/*
 * Koin module that provides a single BluetoothTransport. It builds either the fake or the Android
 * implementation, chosen by the ENABLE_FAKE boolean flag.
 */
package com.daltavo.devicemanagement.transport.ble.di

import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport
import com.daltavo.devicemanagement.transport.ble.AndroidBluetoothTransport
import com.daltavo.devicemanagement.transport.ble.FakeBluetoothTransport

import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

val bluetoothTransportModule = module {
    single<BluetoothTransport>() {
        // The flag is read only once, when the singleton is first created. Changing it afterwards
        // does not swap the transport.
        val enableFakeTransport = get<Boolean>(qualifier = named("ENABLE_FAKE"))
        if (enableFakeTransport) {
            FakeBluetoothTransport(
                dispatcher = get(qualifier = named("DISPATCHERS_DEFAULT")),
            )
        } else {
            // Both branches take the same DISPATCHERS_DEFAULT coroutine dispatcher, but only this
            // one also needs the context, event dispatcher and logger.
            AndroidBluetoothTransport(
                context = get(),
                eventDispatcher = get(),
                loggerService = get(),
                coroutineDispatcher = get(qualifier = named("DISPATCHERS_DEFAULT")),
            )
        }
    } binds arrayOf(BluetoothTransport::class)
}
