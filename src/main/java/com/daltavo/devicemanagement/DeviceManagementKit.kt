package com.daltavo.devicemanagement

import android.content.Context
import com.daltavo.corekmputils.Controller
import com.daltavo.corekmputils.coreKmpModule
import com.daltavo.corekmputils.logger.info
import com.daltavo.corekmputils.resolveLoggerService
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.ApduPayload
import com.daltavo.devicemanagement.api.command.Command
import com.daltavo.devicemanagement.api.connection.ConnectedDevice
import com.daltavo.devicemanagement.api.connection.ConnectionResult
import com.daltavo.devicemanagement.api.connectivity.ConnectivityState
import com.daltavo.devicemanagement.api.device.ConnectedDeviceInformation
import com.daltavo.devicemanagement.api.deviceaction.DeviceAction
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionResult
import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice
import com.daltavo.devicemanagement.api.discovery.DiscoveryResult
import com.daltavo.devicemanagement.api.permission.PermissionState
import com.daltavo.devicemanagement.internal.controller.SdkController
import com.daltavo.devicemanagement.internal.devicesession.DeviceSessionRepository
import com.daltavo.devicemanagement.internal.di.SdkModule
import com.daltavo.devicemanagement.internal.discovery.StartDiscoveringDevicesUseCase
import com.daltavo.devicemanagement.internal.discovery.StopDiscoveringDevicesUseCase
import com.daltavo.devicemanagement.internal.permission.usecase.GetPermissionsStateUseCase
import com.daltavo.devicemanagement.internal.permission.usecase.IsAllPermissionsGrantedUseCase
import com.daltavo.devicemanagement.internal.permission.usecase.NeedToAskBluetoothPermissionUseCase
import com.daltavo.devicemanagement.internal.permission.usecase.NeedToAskLocationPermissionUseCase
import com.daltavo.devicemanagement.internal.transport.Transport
import com.daltavo.devicemanagement.internal.transport.UnavailableUsbTransport
import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport
import com.daltavo.devicemanagement.internal.usecase.DisconnectFromDeviceUseCase
import com.daltavo.devicemanagement.internal.usecase.ExecuteCommandUseCase
import com.daltavo.devicemanagement.internal.usecase.ExecuteDeviceActionUseCase
import com.daltavo.devicemanagement.internal.usecase.GetConnectedDevicesUseCase
import com.daltavo.devicemanagement.internal.usecase.ObserveConnectedDevicesUseCase
import com.daltavo.devicemanagement.internal.usecase.ObserveDeviceConnectivityUseCase
import com.daltavo.devicemanagement.internal.usecase.ObserveDeviceStateUseCase
import com.daltavo.devicemanagement.internal.usecase.SendApduUseCase
import com.daltavo.devicemanagement.internal.usecase.bluetoooth.GetBluetoothStateUseCase
import com.daltavo.devicemanagement.internal.usecase.bluetoooth.IsBluetoothBleSupportedUseCase
import com.daltavo.devicemanagement.internal.usecase.connection.ConnectToDeviceUseCase
import com.daltavo.devicemanagement.location.di.LOCATION_CONTROLLERS
import com.daltavo.devicemanagement.permission.di.permissionModule
import com.daltavo.devicemanagement.transport.ble.FakeBluetoothTransport
import com.daltavo.devicemanagement.transport.ble.FakeDevice
import com.daltavo.devicemanagement.transport.ble.di.BLUETOOTH_CONTROLLERS
import com.daltavo.devicemanagement.transport.ble.di.bluetoothModule
import com.daltavo.devicemanagement.usecase.di.androidSdkWithLocationModule
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.Flow
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.koin.ksp.generated.module

private const val TAG = "DeviceManagementKit"

/**
 * The device SDK's start and its entry points. It builds the SDK's own Koin application, apart from
 * any the app has, starts the SDK's controllers, and runs each job through its use case.
 *
 * @param enableLog sends the SDK's logs to the console.
 * @param enableFake uses [FakeBluetoothTransport], whose [FakeDevice] stands in for the radio and
 * the hardware wallet, instead of Bluetooth LE.
 */
class DeviceManagementKit(context: Context, enableLog: Boolean = false, enableFake: Boolean = false) {
    private val koinApplication = koinApplication {
        androidContext(context.applicationContext)
        modules(
            coreKmpModule(enableLog),
            module {
                single(named("ENABLE_FAKE")) { enableFake }
                single(named("DISCOVERY_TIMEOUT")) { 1.minutes }
                single(named("CONNECTION_TIMEOUT")) { 1.minutes }
                single<Transport> { UnavailableUsbTransport() }
            },
            SdkModule().module,
            bluetoothModule,
            permissionModule,
            // Last, so that its location-aware use cases replace the defaults bound to the same types.
            androidSdkWithLocationModule,
        )
    }
    internal val koin = koinApplication.koin

    private val controllers = listOf(BLUETOOTH_CONTROLLERS, LOCATION_CONTROLLERS).flatMap { koin.get<List<Controller>>(named(it)) }

    init {
        koinApplication.resolveLoggerService().info(TAG, "Starting, fake device: $enableFake")
        controllers.forEach(Controller::start)
        koin.get<List<SdkController>>(named("SDK_CORE_CONTROLLER")).forEach(SdkController::start)
    }

    /**
     * Ends the sessions, stops the controllers and drops the SDK's objects. The SDK's modules keep
     * their single instances until then, so a kit made after another one needs the first one closed.
     */
    fun close() {
        koin.get<DeviceSessionRepository>().run { sessionsStateFlow.value.forEach { releaseSession(it.connectedDevice.id) } }
        controllers.forEach(Controller::stop)
        koinApplication.close()
    }

    /**
     * The fake device when the kit runs with enableFake, else null.
     */
    val fakeDevice: FakeDevice?
        get() = (koin.get<BluetoothTransport>() as? FakeBluetoothTransport)?.device

    /**
     * Devices seen by the Bluetooth LE scan, until the timeout (Ended) or a failure such as
     * Bluetooth or location being off.
     */
    fun startDiscoveringDevices(): Flow<DiscoveryResult> = koin.get<StartDiscoveringDevicesUseCase>()()

    fun stopDiscoveringDevices() = koin.get<StopDiscoveringDevicesUseCase>()()

    /**
     * Connects and opens the device's session.
     */
    suspend fun connectToDevice(device: DiscoveryDevice): ConnectionResult = koin.get<ConnectToDeviceUseCase>()(device)

    suspend fun disconnectFromDevice(deviceUid: String) = koin.get<DisconnectFromDeviceUseCase>()(deviceUid)

    fun getConnectedDevices(): List<ConnectedDevice> = koin.get<GetConnectedDevicesUseCase>()()

    fun observeConnectedDevices(): Flow<List<ConnectedDevice>> = koin.get<ObserveConnectedDevicesUseCase>()()

    /**
     * The device's state as its session polls it; empty for a device without a session.
     */
    fun observeDeviceState(deviceUid: String): Flow<ConnectedDeviceInformation> =
        koin.get<ObserveDeviceStateUseCase>()(deviceUid)

    suspend fun sendApdu(deviceUid: String, apduPayload: ApduPayload): DeviceOperationResult<ByteArray> =
        koin.get<SendApduUseCase>()(deviceUid, apduPayload)

    suspend fun <T> executeCommand(deviceUid: String, command: Command<T>): DeviceOperationResult<out T> =
        koin.get<ExecuteCommandUseCase>()(deviceUid, command)

    fun <T> executeDeviceAction(deviceUid: String, deviceAction: DeviceAction<T>): Flow<DeviceActionResult<T>> =
        koin.get<ExecuteDeviceActionUseCase>()(deviceUid, deviceAction)

    fun observeDeviceConnectivity(needCurrentStates: Boolean): Flow<ConnectivityState> =
        koin.get<ObserveDeviceConnectivityUseCase>()(needCurrentStates)

    fun getBluetoothState(): ConnectivityState.BluetoothState = koin.get<GetBluetoothStateUseCase>()()

    fun isBluetoothBleSupported(): Boolean = koin.get<IsBluetoothBleSupportedUseCase>()()

    fun getPermissionsState(): List<PermissionState> = koin.get<GetPermissionsStateUseCase>()()

    fun isAllPermissionsGranted(): Boolean = koin.get<IsAllPermissionsGrantedUseCase>()()

    fun needToAskBluetoothPermission(): Boolean = koin.get<NeedToAskBluetoothPermissionUseCase>()()

    fun needToAskLocationPermission(): Boolean = koin.get<NeedToAskLocationPermissionUseCase>()()
}
