/*
 * Connects a discovered device through the Bluetooth or USB transport, which is chosen by its
 * connectivity type, all within a configured timeout. Device discovery is stopped first. On
 * success a device session is opened with the shared APDU error handler, and the internal result
 * is then mapped to the public ConnectionResult. On timeout or cancellation the device's uid is
 * disconnected on the same transport; a timeout becomes a ConnectionTimeout failure, while any
 * other cancellation is rethrown. The mapping extensions convert each internal result and failure
 * case onto its public counterpart.
 */
package com.daltavo.devicemanagement.internal.usecase.connection

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.api.connection.ConnectionResult
import com.daltavo.devicemanagement.api.connection.toConnectedDevice
import com.daltavo.devicemanagement.api.discovery.ConnectivityType
import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice
import com.daltavo.devicemanagement.internal.apdu.service.ApduGlobalErrorHandler
import com.daltavo.devicemanagement.internal.connection.InternalConnectionResult
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository
import com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase
import com.daltavo.devicemanagement.internal.transport.Transport
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class ConnectToDeviceDefaultUseCase(
    private val bluetoothTransport: Transport,
    private val usbTransport: Transport,
    private val deviceSessionRepository: DeviceSessionRepository,
    private val apduGlobalErrorHandler: ApduGlobalErrorHandler,
    private val loggerService: LoggerService,
    private val connectionTimeout: Duration,
    private val stopDiscoveringDevices: StopDiscoveringDevicesUseCase,
) : ConnectToDeviceUseCase {
    /**
     * A timeout from withTimeout arrives as a CancellationException, so the catch below turns it
     * into a ConnectionTimeout result instead of letting it propagate. A cancelled caller gets its
     * cancellation back, after the same disconnect.
     */
    override suspend fun invoke(device: DiscoveryDevice): ConnectionResult =
        coroutineScope {
            try {
                // A single timeout covers stopping discovery, connecting and creating the session,
                // so an expiry during createSession still reaches the disconnect in the catch.
                withTimeout(connectionTimeout) {
                    stopDiscoveringDevices()
                    // Every connectivity type other than Bluetooth is routed to the USB transport.
                    val internalResult = if (device.connectivityType is ConnectivityType.Bluetooth) {
                        bluetoothTransport
                    } else {
                        usbTransport
                    }.connect(device)
                    // Open a session for the connected device
                    if (internalResult is InternalConnectionResult.Connected) {
                        // A session is created only for Connected results; a ConnectionError skips
                        // this step and comes back as Disconnected.
                        deviceSessionRepository.createSession(
                            connectedDevice = internalResult.device,
                            apduGlobalErrorHandler = apduGlobalErrorHandler,
                        )
                    }

                    // The mapped value is what withTimeout returns, so a successful connect never
                    // enters the catch.
                    internalResult.toConnectionResult()
                }
            } catch (e: CancellationException) {
                loggerService.info(TAG, "Connecting timeout: ${e.message}")
                // When the caller has cancelled, any further suspension would throw at once;
                // NonCancellable lets the disconnect still run to completion.
                withContext(NonCancellable) {
                    // This uses the same transport choice as the connect, so the disconnect
                    // reaches the transport where the attempt was made.
                    if (device.connectivityType is ConnectivityType.Bluetooth) {
                        bluetoothTransport
                    } else {
                        usbTransport
                    }.disconnect(device.uid)
                }
                // Only a TimeoutCancellationException is turned into a result. Any other
                // cancellation is rethrown so that it keeps propagating to the caller.
                if (e !is TimeoutCancellationException) throw e
                ConnectionResult.Disconnected(
                    reason = ConnectionResult.Failure.ConnectionTimeout,
                )
            }
        }
}

/**
 * The when has no else branch, so it must cover every InternalConnectionResult subtype; a new
 * subtype fails compilation here until it is mapped.
 */
internal fun InternalConnectionResult.toConnectionResult(): ConnectionResult =
    when (this) {
        is InternalConnectionResult.Connected -> {
            ConnectionResult.Connected(
                connectedDevice = this.device.toConnectedDevice(),
            )
        }

        is InternalConnectionResult.ConnectionError -> {
            ConnectionResult.Disconnected(
                reason = this.error.toDomain(),
            )
        }
    }

/**
 * Each internal failure maps to the public failure of the same name, and Unknown carries its msg
 * across; this when also must stay exhaustive.
 */
private fun InternalConnectionResult.Failure.toDomain(): ConnectionResult.Failure =
    when (this) {
        InternalConnectionResult.Failure.BleNotSupported -> {
            ConnectionResult.Failure.BleNotSupported
        }

        InternalConnectionResult.Failure.ConnectionTimeout -> {
            ConnectionResult.Failure.ConnectionTimeout
        }

        InternalConnectionResult.Failure.DeviceConnectivityBluetoothDisabled -> {
            ConnectionResult.Failure.DeviceConnectivityBluetoothDisabled
        }

        InternalConnectionResult.Failure.DeviceConnectivityLocationDisabled -> {
            ConnectionResult.Failure.DeviceConnectivityLocationDisabled
        }

        InternalConnectionResult.Failure.DeviceNotFound -> {
            ConnectionResult.Failure.DeviceNotFound
        }

        InternalConnectionResult.Failure.InitializingFailed -> {
            ConnectionResult.Failure.InitializingFailed
        }

        InternalConnectionResult.Failure.InternalState -> {
            ConnectionResult.Failure.InternalState
        }

        InternalConnectionResult.Failure.NoDeviceAddress -> {
            ConnectionResult.Failure.NoDeviceAddress
        }

        InternalConnectionResult.Failure.PairingFailed -> {
            ConnectionResult.Failure.PairingFailed
        }

        InternalConnectionResult.Failure.PermissionNotGranted -> {
            ConnectionResult.Failure.PermissionNotGranted
        }

        InternalConnectionResult.Failure.ServiceNotFound -> {
            ConnectionResult.Failure.ServiceNotFound
        }

        is InternalConnectionResult.Failure.Unknown -> {
            ConnectionResult.Failure.Unknown(
                msg = this.msg,
            )
        }
    }

/**
 * This is the tag for the timeout log line in the catch block.
 */
private const val TAG = "ConnectToDeviceDefaultUseCase"
