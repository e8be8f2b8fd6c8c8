/*
 * Builds each SDK use case from the transports, session repository, logger and timeouts that the
 * generated Koin wiring resolves and passes in. The providers keep no state, and each call
 * constructs a new object. Every use case that works on a connected device receives a
 * DeviceSessionRepository. Among those, only connect and disconnect also receive the transports.
 * StopDiscoveringDevicesUseCase is provided here and is also taken as a parameter by the
 * start-discovery and connect providers.
 */
package com.daltavo.devicemanagement.internal.di

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.devicemanagement.internal.apdu.service.ApduGlobalErrorHandler
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository
import com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesDefaultUseCase
import com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase
import com.daltavo.devicemanagement.internal.transport.Transport
import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport
import com.daltavo.devicemanagement.internal.usecase.DisconnectFromDeviceUseCase
import com.daltavo.devicemanagement.internal.usecase.ExecuteCommandUseCase
import com.daltavo.devicemanagement.internal.usecase.ExecuteDeviceActionUseCase
import com.daltavo.devicemanagement.internal.usecase.GetConnectedDevicesUseCase
import com.daltavo.devicemanagement.internal.usecase.ObserveConnectedDevicesUseCase
import com.daltavo.devicemanagement.internal.usecase.ObserveDefaultDeviceConnectivityUseCase
import com.daltavo.devicemanagement.internal.usecase.ObserveDeviceStateUseCase
import com.daltavo.devicemanagement.internal.usecase.SendApduUseCase
import com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceDefaultUseCase
import kotlin.time.Duration

/**
 * Providers of the SDK's use cases; org.koin.ksp.generated wires them.
 */
class SdkUseCaseModule {
    /**
     * The constructor takes scanTimeout before loggerService and stopDiscoveringDevices last, an
     * order that differs from this method's parameter list.
     */
    internal fun provideStartDiscoveringDevicesDefaultUseCase(
        bluetoothTransport: BluetoothTransport,
        usbTransport: Transport,
        stopDiscoveringDevices: StopDiscoveringDevicesUseCase,
        loggerService: LoggerService,
        scanTimeout: Duration,
    ) = StartDiscoveringDevicesDefaultUseCase(bluetoothTransport, usbTransport, scanTimeout, loggerService, stopDiscoveringDevices)

    /**
     * This provider is public, unlike its neighbours. The instance it builds is also a parameter
     * of the start-discovery and connect providers, which hand it to their use cases.
     */
    fun provideStopDiscoveringDevicesUseCase(
        bluetoothTransport: BluetoothTransport,
        usbTransport: Transport,
        loggerService: LoggerService,
    ) = StopDiscoveringDevicesUseCase(bluetoothTransport, usbTransport, loggerService)

    /**
     * The generated wiring passes no error handler, so the use case gets its own.
     */
    internal fun provideConnectToDeviceDefaultUseCase(
        bluetoothTransport: BluetoothTransport,
        usbTransport: Transport,
        deviceSessionRepository: DeviceSessionRepository,
        loggerService: LoggerService,
        connectionTimeout: Duration,
        stopDiscoveringDevices: StopDiscoveringDevicesUseCase,
    ) = ConnectToDeviceDefaultUseCase(
        bluetoothTransport, usbTransport, deviceSessionRepository, ApduGlobalErrorHandler(loggerService),
        loggerService, connectionTimeout, stopDiscoveringDevices,
    )

    /**
     * Needs only the repository, since the connected list is read from its sessions state.
     */
    internal fun provideGetConnectedDevicesUseCase(deviceSessionRepository: DeviceSessionRepository) =
        GetConnectedDevicesUseCase(deviceSessionRepository)

    /**
     * Gets both transports because the use case picks one by the session's connectivity before it
     * releases the session.
     */
    internal fun provideDisconnectFromDeviceUseCase(
        bluetoothTransport: BluetoothTransport,
        usbTransport: Transport,
        deviceSessionRepository: DeviceSessionRepository,
    ) = DisconnectFromDeviceUseCase(bluetoothTransport, usbTransport, deviceSessionRepository)

    internal fun provideExecuteDeviceActionUseCase(deviceSessionRepository: DeviceSessionRepository) =
        ExecuteDeviceActionUseCase(deviceSessionRepository)

    /**
     * Only the Bluetooth transport is passed; the USB transport plays no part in this use case.
     */
    internal fun provideObserveConnectivityUseCase(bluetoothTransport: BluetoothTransport) =
        ObserveDefaultDeviceConnectivityUseCase(bluetoothTransport)

    internal fun provideSendApduUseCase(deviceSessionRepository: DeviceSessionRepository) =
        SendApduUseCase(deviceSessionRepository)

    /**
     * Apart from connect, this is the only repository-based use case here that also receives the
     * logger.
     */
    internal fun provideObserveConnectedDevices(sessionRepository: DeviceSessionRepository, loggerService: LoggerService) =
        ObserveConnectedDevicesUseCase(sessionRepository, loggerService)

    internal fun provideObserveDeviceState(deviceSessionRepository: DeviceSessionRepository) =
        ObserveDeviceStateUseCase(deviceSessionRepository)

    /**
     * Like the send and observe providers, this needs only the repository to find the device's
     * session.
     */
    internal fun provideExecuteCommandUseCase(deviceSessionRepository: DeviceSessionRepository) =
        ExecuteCommandUseCase(deviceSessionRepository)
}
