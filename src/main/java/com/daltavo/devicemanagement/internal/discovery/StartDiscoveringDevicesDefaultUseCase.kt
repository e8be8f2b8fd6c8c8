/*
 * Runs a time-limited device discovery that combines Bluetooth state, Bluetooth scan results and
 * USB scan results into one stream of DiscoveryResult values. invoke stops any running discovery
 * and then combines the three flows. Each combined emission goes first through
 * handleBluetoothState and then through handleDiscoveryResults. These emit failures or merged
 * device lists to the outer collector and cancel the child jobs of the passed context to end the
 * scan. On timeout the catch stops discovery and emits Ended.
 */
package com.daltavo.devicemanagement.internal.discovery

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice
import com.daltavo.devicemanagement.api.discovery.DiscoveryResult
import com.daltavo.devicemanagement.internal.transport.Transport
import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport
import com.daltavo.devicemanagement.internal.transport.ble.model.BluetoothError
import com.daltavo.devicemanagement.internal.transport.ble.model.BluetoothState
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout

/**
 * Default implementation of [StartDiscoveringDevicesUseCase], scanning over bluetooth and usb.
 */
@Suppress("ReturnCount", "LONG_PARAMETER_LIST")
internal class StartDiscoveringDevicesDefaultUseCase(
    private val bluetoothTransport: BluetoothTransport,
    private val usbTransport: Transport,
    private val scanTimeout: Duration,
    private val loggerService: LoggerService,
    private val stopDiscoveringDevices: StopDiscoveringDevicesUseCase,
) : StartDiscoveringDevicesUseCase {

    /**
     * The flow is cold, so nothing scans until it is collected, and every collection starts a new
     * scan bounded by scanTimeout.
     */
    override fun invoke(): Flow<DiscoveryResult> = flow {
        withTimeout(scanTimeout) {
            // Stops any earlier discovery before new scans start.
            stopDiscoveringDevices()
            loggerService.info(TAG, "Discovering started")
            // combine calls the lambda only after all three flows have emitted once, then again
            // whenever any one emits, using the latest values of the others.
            combine(
                bluetoothTransport.bluetoothStateFlow,
                scanAndMapBluetoothDevice(),
                scanAndMapUsbDevice(),
            ) { bluetoothState, bluetoothResult, usbResult ->
                handleBluetoothState(coroutineContext, this@flow, bluetoothState)
                // Runs even if handleBluetoothState just cancelled, so one combined value can emit
                // a failure and then a device list.
                handleDiscoveryResults(coroutineContext, this@flow, bluetoothResult, usbResult)
            }.collect()
        }
    }
        .catch { exception ->
            stopDiscoveringDevices()
            // Any other exception is absorbed here: discovery is stopped and nothing is emitted.
            if (exception is TimeoutCancellationException) {
                loggerService.info(TAG, "Discovering timeout")
                emit(DiscoveryResult.Ended)
            }
        }

    private suspend fun handleBluetoothState(
        context: CoroutineContext,
        collector: FlowCollector<DiscoveryResult>,
        state: BluetoothState,
    ) {
        loggerService.info(TAG, "handle BluetoothState : $state")
        // Only Disabled and Error emit a failure and cancel; other states let scanning go on.
        when (state) {
            is BluetoothState.Disabled -> {
                collector.emit(DiscoveryResult.Failure.BluetoothDisabled)
                context.cancelChildren()
            }
            is BluetoothState.Error -> {
                when (state.error) {
                    BluetoothError.BLE_NOT_SUPPORTED -> {
                        collector.emit(DiscoveryResult.Failure.BluetoothBleNotSupported)
                    }
                    BluetoothError.PERMISSION_NOT_GRANTED -> {
                        collector.emit(DiscoveryResult.Failure.BluetoothPermissionNotGranted)
                    }
                    else -> {
                        // Errors other than the two handled above become Unknown carrying the
                        // error's message.
                        collector.emit(DiscoveryResult.Failure.Unknown(state.error.message))
                    }
                }
                context.cancelChildren()
            }
            else -> {
                // no op
            }
        }
    }

    private suspend fun handleDiscoveryResults(
        context: CoroutineContext,
        collector: FlowCollector<DiscoveryResult>,
        bluetoothResult: DiscoveryResult,
        usbResult: DiscoveryResult,
    ) {
        // A fresh list per call makes each emission a full snapshot of the latest results from
        // both transports rather than a running total.
        val mergedDevices = arrayListOf<DiscoveryDevice>()
        loggerService.info(TAG, "handle bluetooth result : $bluetoothResult")
        if (bluetoothResult is DiscoveryResult.DevicesDiscovered) {
            mergedDevices.addAll(bluetoothResult.devices)
            loggerService.info(TAG, "handle usb result : $usbResult")
            if (usbResult is DiscoveryResult.DevicesDiscovered) {
                mergedDevices.addAll(usbResult.devices)
                collector.emit(
                    DiscoveryResult.DevicesDiscovered(
                        mergedDevices.distinctBy {
                            // With Bluetooth [A,B] and USB [B,C] by uid, this emits [A,B,C];
                            // distinctBy keeps the first match, so a shared uid keeps the
                            // Bluetooth entry.
                            it.uid
                        },
                    ),
                )
            } else {
                // A USB result that is not a device list is passed on as is and ends the scan.
                collector.emit(usbResult)
                context.cancelChildren()
            }
        } else if (bluetoothResult == DiscoveryResult.Ended) {
            // Ended from Bluetooth stops the scan without emitting anything.
            context.cancelChildren()
        } else {
            // Any other Bluetooth result is forwarded unchanged and ends the scan.
            collector.emit(bluetoothResult)
            context.cancelChildren()
        }
    }

    /**
     * Wraps each batch from startScan as DevicesDiscovered.
     */
    private fun scanAndMapBluetoothDevice(): Flow<DiscoveryResult> = bluetoothTransport
        .startScan()
        .map { result ->
            DiscoveryResult.DevicesDiscovered(result)
        }

    private fun scanAndMapUsbDevice(): Flow<DiscoveryResult> = usbTransport
        .startScan()
        .map { result ->
            DiscoveryResult.DevicesDiscovered(result)
        }

    private companion object {
        const val TAG = "StartDiscoveringDevicesDefaultUseCase"
    }
}
