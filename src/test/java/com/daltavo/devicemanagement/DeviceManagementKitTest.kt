package com.daltavo.devicemanagement

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.LocationManager
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.apdu
import com.daltavo.devicemanagement.api.apdu.uniqueApduPayload
import com.daltavo.devicemanagement.api.command.certificate.LoadCertificateCommand
import com.daltavo.devicemanagement.api.command.certificate.LoadCertificateCommandFailureReason
import com.daltavo.devicemanagement.api.command.closeapp.CloseRunningApplicationCommand
import com.daltavo.devicemanagement.api.command.getappandversion.AppAndVersion
import com.daltavo.devicemanagement.api.command.getappandversion.GetAppAndVersionCommand
import com.daltavo.devicemanagement.api.command.getosversion.GetOsVersionCommand
import com.daltavo.devicemanagement.api.command.openapp.OpenApplicationCommand
import com.daltavo.devicemanagement.api.command.openapp.OpenApplicationCommandFailureReason
import com.daltavo.devicemanagement.api.connection.ConnectionResult
import com.daltavo.devicemanagement.api.connectivity.ConnectivityState
import com.daltavo.devicemanagement.api.device.DeviceStatus
import com.daltavo.devicemanagement.api.device.LedgerDevice
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionResult
import com.daltavo.devicemanagement.api.deviceaction.UserInteractionRequirement
import com.daltavo.devicemanagement.api.deviceaction.gotodashboard.GoToDashboardDeviceAction
import com.daltavo.devicemanagement.api.deviceaction.openapp.OpenApplicationDeviceAction
import com.daltavo.devicemanagement.api.deviceaction.openapp.OpenApplicationState
import com.daltavo.devicemanagement.api.deviceaction.openapp.OpenApplicationUserInteractionDeviceAction
import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice
import com.daltavo.devicemanagement.api.discovery.DiscoveryResult
import com.daltavo.devicemanagement.api.permission.PermissionState
import com.daltavo.devicemanagement.internal.event.SdkEventDispatcher
import com.daltavo.devicemanagement.internal.transport.TransportEvent
import com.daltavo.devicemanagement.transport.ble.FAKE_SOLANA_APP
import java.util.UUID
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each job of the SDK through its entry points, with the fake device unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceManagementKitTest {
    private val app = RuntimeEnvironment.getApplication()

    private val location = shadowOf(app.getSystemService(LocationManager::class.java)!!)

    private val kits = mutableListOf<DeviceManagementKit>()

    private fun kit(enableFake: Boolean = true) = DeviceManagementKit(app, enableFake = enableFake).also { kits += it }

    @After
    fun close() = kits.forEach(DeviceManagementKit::close)

    private fun run(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(20_000, block) }

    private suspend fun DeviceManagementKit.discover(): DiscoveryDevice =
        startDiscoveringDevices().first { it is DiscoveryResult.DevicesDiscovered && it.devices.isNotEmpty() }
            .let { (it as DiscoveryResult.DevicesDiscovered).devices.single() }

    private suspend fun connectedKit(): Pair<DeviceManagementKit, String> {
        location.setLocationEnabled(true)
        val kit = kit()
        val device = kit.connectToDevice(kit.discover())
        return kit to assertIs<ConnectionResult.Connected>(device).connectedDevice.uid
    }

    private suspend fun <T> Flow<DeviceActionResult<T>>.untilEnd(): List<DeviceActionResult<T>> {
        val results = mutableListOf<DeviceActionResult<T>>()
        first { results += it; it !is DeviceActionResult.IntermediateValue }
        return results
    }

    @Test
    fun discoversOverBluetoothLeAndStops() = run {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        location.setLocationEnabled(true)
        val kit = kit(enableFake = false)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val bleDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(bleDevice).setName("Nano X 4455")
        val uuid = UUID.fromString(LedgerDevice.NanoX.getBleInformations().single().serviceUuid)
        // Advertising data: the 128-bit service UUID, least significant byte first.
        val uuidBytes = java.nio.ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
        val record = ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuidBytes.reversedArray())

        // The shadow scanner reports its results when a scan starts.
        scanner.addScanResult(ScanResult(bleDevice, record, -60, 0))

        val found = kit.startDiscoveringDevices().first {
            it is DiscoveryResult.DevicesDiscovered && it.devices.isNotEmpty()
        } as DiscoveryResult.DevicesDiscovered
        assertEquals("Nano X 4455", found.devices.single().name)
        assertEquals(LedgerDevice.NanoX, found.devices.single().type)
        kit.stopDiscoveringDevices()
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun connectsDisconnectsAndReleasesTheSessionOfALostLink() = run {
        val (kit, uid) = connectedKit()
        assertEquals(listOf(uid), kit.getConnectedDevices().map { it.uid })
        kit.disconnectFromDevice(uid)
        assertTrue(kit.getConnectedDevices().isEmpty())

        kit.connectToDevice(kit.discover())
        kit.koin.get<SdkEventDispatcher>().dispatch(TransportEvent.DeviceConnectionLost(uid))
        kit.observeConnectedDevices().first { it.isEmpty() }
        assertEquals(DeviceOperationResult.Failure(com.daltavo.devicemanagement.api.DeviceOperationFailureReason.DeviceNotFound),
            kit.executeCommand(uid, GetAppAndVersionCommand()))
    }

    @Test
    fun observesTheDeviceStateAsPollingRefreshesIt() = run {
        val (kit, uid) = connectedKit()
        val ready = kit.observeDeviceState(uid).first { it.status == DeviceStatus.READY && it.appAndVersion != null }
        assertEquals("2.4.0", ready.osVersion?.secureElementVersion)
        assertEquals("BOLOS", ready.appAndVersion?.appName)
        kit.fakeDevice!!.openApp = FAKE_SOLANA_APP
        kit.observeDeviceState(uid).first { it.appAndVersion?.appName == FAKE_SOLANA_APP }
    }

    @Test
    fun sendsApdusAndExecutesCommands() = run {
        val (kit, uid) = connectedKit()
        val raw = kit.sendApdu(uid, apdu { setClassInstruction(0xB0.toByte()); setInstructionMethod(0x01) }.uniqueApduPayload())
        assertContentEquals(byteArrayOf(0x90.toByte(), 0), assertIs<DeviceOperationResult.Success<ByteArray>>(raw).value.takeLast(2).toByteArray())

        val os = assertIs<DeviceOperationResult.Success<*>>(kit.executeCommand(uid, GetOsVersionCommand())).value
        assertEquals(0x33000004u, (os as com.daltavo.devicemanagement.api.command.getosversion.OsVersion).targetId)
        assertEquals("0", os.hardwareVersion)
        assertEquals(DeviceOperationResult.Success(Unit), kit.executeCommand(uid, OpenApplicationCommand(FAKE_SOLANA_APP)))
        assertEquals(DeviceOperationResult.Success(AppAndVersion(FAKE_SOLANA_APP, "1.10.1")), kit.executeCommand(uid, GetAppAndVersionCommand()))
        assertEquals(DeviceOperationResult.Success(Unit), kit.executeCommand(uid, CloseRunningApplicationCommand()))
        assertEquals("BOLOS", kit.fakeDevice!!.openApp)
    }

    @Test
    fun opensAnApplicationAndGoesBackToTheDashboard() = run {
        val (kit, uid) = connectedKit()
        val opening = kit.executeDeviceAction(uid, OpenApplicationDeviceAction(FAKE_SOLANA_APP)).untilEnd()
        assertTrue(opening.any {
            it is DeviceActionResult.IntermediateValue && it.interaction == OpenApplicationUserInteractionDeviceAction.ConfirmOpenApp
        })
        assertEquals(DeviceActionResult.Success(Unit), opening.last())
        assertEquals(FAKE_SOLANA_APP, kit.fakeDevice!!.openApp)

        assertEquals(DeviceActionResult.Success(Unit), kit.executeDeviceAction(uid, GoToDashboardDeviceAction()).untilEnd().last())
        assertEquals("BOLOS", kit.fakeDevice!!.openApp)
    }

    @Test
    fun reportsConnectivityAndPermissions() = run {
        location.setLocationEnabled(false)
        val kit = kit()
        val seen = mutableSetOf<ConnectivityState>()
        kit.observeDeviceConnectivity(needCurrentStates = true).first { seen += it; seen.size == 2 }
        assertEquals(setOf(ConnectivityState.BluetoothState(true), ConnectivityState.LocationState(false)), seen)
        assertEquals(DiscoveryResult.Failure.LocationDisabled, kit.startDiscoveringDevices().first { it is DiscoveryResult.Failure })
        assertEquals(ConnectivityState.BluetoothState(true), kit.getBluetoothState())
        assertTrue(kit.isBluetoothBleSupported())
        assertEquals(listOf(PermissionState.BLUETOOTH_GRANTED, PermissionState.LOCATION_GRANTED), kit.getPermissionsState())
        assertTrue(kit.isAllPermissionsGranted())
        // Android 15: Bluetooth's runtime permissions, no location permission.
        assertTrue(kit.needToAskBluetoothPermission())
        assertEquals(false, kit.needToAskLocationPermission())
    }

    @Test
    fun closesTheOpenApplicationBeforeOpeningAnother() = run {
        val (kit, uid) = connectedKit()
        kit.fakeDevice!!.openApp = "Bitcoin"
        val results = kit.executeDeviceAction(uid, OpenApplicationDeviceAction(FAKE_SOLANA_APP)).untilEnd()
        assertTrue(results.any { it is DeviceActionResult.IntermediateValue && it.state == OpenApplicationState.CloseCurrentApplication })
        assertEquals(DeviceActionResult.Success(Unit), results.last())
        assertEquals(FAKE_SOLANA_APP, kit.fakeDevice!!.openApp)
    }

    @Test
    fun waitsForTheUnlockAndGoesOn() = run {
        val (kit, uid) = connectedKit()
        kit.observeDeviceState(uid).first { it.appAndVersion != null }
        // Locked for the action's check, the unlock action's check and its first poll.
        kit.fakeDevice!!.lock(answersUntilUnlock = 3)
        val results = kit.executeDeviceAction(uid, OpenApplicationDeviceAction(FAKE_SOLANA_APP)).untilEnd()
        assertTrue(results.any { it is DeviceActionResult.IntermediateValue && it.interaction == UserInteractionRequirement.UnlockDevice })
        assertEquals(DeviceActionResult.Success(Unit), results.last())
        assertEquals(FAKE_SOLANA_APP, kit.fakeDevice!!.openApp)
    }

    @Test
    fun reportsTheUsersRefusal() = run {
        val (kit, uid) = connectedKit()
        kit.fakeDevice!!.refuse = true
        assertEquals(
            DeviceActionResult.Failure(OpenApplicationCommandFailureReason.RefusedByUser),
            kit.executeDeviceAction(uid, OpenApplicationDeviceAction(FAKE_SOLANA_APP)).untilEnd().last(),
        )
        assertEquals("BOLOS", kit.fakeDevice!!.openApp)
    }

    @Test
    fun loadsACertificateInChunks() = run {
        val (kit, uid) = connectedKit()
        val certificate = ByteArray(600) { it.toByte() }
        assertEquals(DeviceOperationResult.Success(Unit), kit.executeCommand(uid, LoadCertificateCommand(1, certificate.toHexString())))
        assertContentEquals(certificate, kit.fakeDevice!!.certificate)
        assertEquals(
            DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.EmptyPayload),
            kit.executeCommand(uid, LoadCertificateCommand(1, "")),
        )
    }
}
