/*
 * Drives DeviceManagementKit end to end under Robolectric. Most tests build a kit with the fake
 * device enabled, discover it, connect, and then send APDUs, run commands and device actions, or
 * watch state flows, checking both the results and the fake device's fields. Two tests switch the
 * fake off and act as the device's side of the Android Bluetooth LE stack through Robolectric
 * shadows: one for scanning and one for a GATT link that carries framed APDUs. Every kit made
 * through kit() is recorded and closed after each test, and each test body runs under one timeout,
 * so a flow that never emits fails the test instead of hanging it.
 */
package com.daltavo.devicemanagement

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.apdu
import com.daltavo.devicemanagement.api.apdu.uniqueApduPayload
import com.daltavo.devicemanagement.api.command.certificate.LoadCertificateCommand
import com.daltavo.devicemanagement.api.command.certificate.LoadCertificateCommandFailureReason
import com.daltavo.devicemanagement.api.command.closeapp.CloseRunningApplicationCommand
import com.daltavo.devicemanagement.api.command.getappandversion.AppAndVersion
import com.daltavo.devicemanagement.api.command.getappandversion.GetAppAndVersionCommand
import com.daltavo.devicemanagement.api.command.getosversion.GetOsVersionCommand
import com.daltavo.devicemanagement.api.command.getosversion.OsVersion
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
import com.daltavo.devicemanagement.api.discovery.ConnectivityType
import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice
import com.daltavo.devicemanagement.api.discovery.DiscoveryResult
import com.daltavo.devicemanagement.api.permission.PermissionState
import com.daltavo.devicemanagement.internal.devicesession.DeviceInteractionQueueService
import com.daltavo.devicemanagement.internal.event.SdkEventDispatcher
import com.daltavo.devicemanagement.internal.transport.TransportEvent
import com.daltavo.devicemanagement.transport.ble.FAKE_SOLANA_APP
import com.daltavo.devicemanagement.transport.ble.FakeDevice
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
    /**
     * The Robolectric application that every kit and system service in these tests is taken from.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Shadow of the location service, so a test can switch location on or off before the kit reads
     * it.
     */
    private val location = shadowOf(app.getSystemService(LocationManager::class.java)!!)

    /**
     * The adapter, switched on, for the tests of the real Bluetooth LE transport.
     */
    private val adapter by lazy {
        // Location is switched on here as well, so a test that touches the adapter starts with
        // both on; a test may still switch location off afterwards, as the connectivity test does.
        location.setLocationEnabled(true)
        app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
    }

    /**
     * Every kit a test creates, kept so that close() can release them even when the test fails
     * midway.
     */
    private val kits = mutableListOf<DeviceManagementKit>()

    /**
     * Builds a kit on the test application and records it; the Bluetooth LE tests pass false so
     * the kit works without the fake device.
     */
    private fun kit(enableFake: Boolean = true) = DeviceManagementKit(app, enableFake = enableFake).also { kits += it }

    /**
     * Runs after each test, passed or failed, closing the kits in the order they were made.
     */
    @After
    fun close() = kits.forEach(DeviceManagementKit::close)

    /**
     * Each test body runs in runBlocking under a 20 000 ms timeout; withTimeout throws once that
     * time passes, so a first { } that never matches ends the test with a failure.
     */
    private fun run(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(20_000, block) }

    /**
     * Waits for the first discovery result that lists at least one device and returns that device;
     * single() throws if that result lists more than one, so this helper suits only the fake
     * device's scan.
     */
    private suspend fun DeviceManagementKit.discover(): DiscoveryDevice =
        startDiscoveringDevices().first { it is DiscoveryResult.DevicesDiscovered && it.devices.isNotEmpty() }
            .let { (it as DiscoveryResult.DevicesDiscovered).devices.single() }

    /**
     * Connects a fresh kit, with the fake device enabled, to the device it discovers and returns
     * the kit together with the connected device's uid.
     */
    private suspend fun connectedKit(): Pair<DeviceManagementKit, String> {
        // Location is switched on before the kit is built, because with location off discovery
        // ends in LocationDisabled, as reportsConnectivityAndPermissions shows.
        location.setLocationEnabled(true)
        val kit = kit()
        val device = kit.connectToDevice(kit.discover())
        // assertIs fails the test on any other ConnectionResult and otherwise returns the value
        // already cast, so its uid can be read.
        return kit to assertIs<ConnectionResult.Connected>(device).connectedDevice.uid
    }

    /**
     * Collects a device action's results up to and including the first one that is not an
     * IntermediateValue, that is, its success or failure.
     */
    private suspend fun <T> Flow<DeviceActionResult<T>>.untilEnd(): List<DeviceActionResult<T>> {
        val results = mutableListOf<DeviceActionResult<T>>()
        // first stops collecting, and so cancels the upstream flow, at the first terminal result;
        // that result is added before the predicate returns true, so it is always the list's last
        // element. A flow that completes with only intermediate values makes first throw
        // NoSuchElementException.
        first { results += it; it !is DeviceActionResult.IntermediateValue }
        return results
    }

    @Test
    fun discoversOverBluetoothLeAndStops() = run {
        // Reading the lazy adapter switches location and Bluetooth on before the kit is made.
        val adapter = adapter
        val kit = kit(enableFake = false)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val bleDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(bleDevice).setName("Nano X 4455")
        // The device type's single Bluetooth LE entry supplies the service UUID the scan has to
        // match; single() throws if there is more than one entry.
        val uuid = UUID.fromString(LedgerDevice.NanoX.getBleInformations().single().serviceUuid)
        // Advertising data: the 128-bit service UUID, least significant byte first.
        val uuidBytes = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
        // One advertising structure. Its length byte, 17, counts the type byte and the 16 UUID
        // bytes, and the big-endian bytes built above are reversed to put the least significant
        // byte first.
        val record = ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuidBytes.reversedArray())

        // The shadow scanner reports its results when a scan starts.
        scanner.addScanResult(ScanResult(bleDevice, record, -60, 0))

        // Only a non-empty device list matches, so earlier empty discovery results are skipped.
        val found = kit.startDiscoveringDevices().first {
            it is DiscoveryResult.DevicesDiscovered && it.devices.isNotEmpty()
        } as DiscoveryResult.DevicesDiscovered
        // Both the name set on the shadow device and the device type have to come through the
        // scan.
        assertEquals("Nano X 4455", found.devices.single().name)
        assertEquals(LedgerDevice.NanoX, found.devices.single().type)
        kit.stopDiscoveringDevices()
        // After stopDiscoveringDevices, the shadow scanner must have no scan left running.
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun releasesTheSessionOfALostLink() = run {
        val (kit, uid) = connectedKit()
        // Before the loss, the connected list holds exactly this uid.
        assertEquals(listOf(uid), kit.getConnectedDevices().map { it.uid })
        // The loss is dispatched straight through the kit's SdkEventDispatcher, taken from its
        // Koin container, so no transport is involved.
        kit.koin.get<SdkEventDispatcher>().dispatch(TransportEvent.DeviceConnectionLost(uid))
        // Waits until the connected-devices flow emits an empty list; the session is released from
        // then on.
        kit.observeConnectedDevices().first { it.isEmpty() }
        // A command to the released uid fails with DeviceNotFound instead of reaching any device.
        assertEquals(DeviceOperationResult.Failure(DeviceOperationFailureReason.DeviceNotFound),
            kit.executeCommand(uid, GetAppAndVersionCommand()))
    }

    @Test
    fun observesTheDeviceStateAsPollingRefreshesIt() = run {
        val (kit, uid) = connectedKit()
        // Earlier states may lack the app or may not be READY yet; this waits for the first state
        // that has both.
        val ready = kit.observeDeviceState(uid).first { it.status == DeviceStatus.READY && it.appAndVersion != null }
        assertEquals("2.4.0", ready.osVersion?.secureElementVersion)
        assertEquals("BOLOS", ready.appAndVersion?.appName)
        // The fake's open app is changed behind the kit's back, so only a later refresh of the
        // state can show it, which the next line waits for.
        kit.fakeDevice!!.openApp = FAKE_SOLANA_APP
        kit.observeDeviceState(uid).first { it.appAndVersion?.appName == FAKE_SOLANA_APP }
    }

    @Test
    fun sendsApdusAndExecutesCommands() = run {
        val (kit, uid) = connectedKit()
        // A raw APDU built with the apdu builder and sent as bytes; sendApdu returns the device's
        // response whole, not parsed.
        val raw = kit.sendApdu(uid, apdu { setClassInstruction(0xB0.toByte()); setInstructionMethod(0x01) }.uniqueApduPayload())
        // The last two bytes of the raw response are its status word, here 90 00.
        assertContentEquals(byteArrayOf(0x90.toByte(), 0), assertIs<DeviceOperationResult.Success<ByteArray>>(raw).value.takeLast(2).toByteArray())

        // Matched as Success<*>, then cast to OsVersion to read its fields.
        val os = assertIs<DeviceOperationResult.Success<*>>(kit.executeCommand(uid, GetOsVersionCommand())).value
        assertEquals(0x33000004u, (os as OsVersion).targetId)
        assertEquals("0", os.hardwareVersion)
        // Opening, reading and closing run in this order on one session, so GetAppAndVersion sees
        // the app that was just opened, and closing takes the fake back to its default app.
        assertEquals(DeviceOperationResult.Success(Unit), kit.executeCommand(uid, OpenApplicationCommand(FAKE_SOLANA_APP)))
        assertEquals(DeviceOperationResult.Success(AppAndVersion(FAKE_SOLANA_APP, "1.10.1")), kit.executeCommand(uid, GetAppAndVersionCommand()))
        assertEquals(DeviceOperationResult.Success(Unit), kit.executeCommand(uid, CloseRunningApplicationCommand()))
        assertEquals("BOLOS", kit.fakeDevice!!.openApp)
    }

    @Test
    fun opensAnApplicationAndGoesBackToTheDashboard() = run {
        val (kit, uid) = connectedKit()
        // untilEnd keeps the intermediate values, so the confirmation request can be looked for
        // among them.
        val opening = kit.executeDeviceAction(uid, OpenApplicationDeviceAction(FAKE_SOLANA_APP)).untilEnd()
        assertTrue(opening.any {
            it is DeviceActionResult.IntermediateValue && it.interaction == OpenApplicationUserInteractionDeviceAction.ConfirmOpenApp
        })
        assertEquals(DeviceActionResult.Success(Unit), opening.last())
        assertEquals(FAKE_SOLANA_APP, kit.fakeDevice!!.openApp)

        // One action object is kept, so the test can check that it can be executed twice.
        val dashboard = GoToDashboardDeviceAction()
        assertEquals(DeviceActionResult.Success(Unit), kit.executeDeviceAction(uid, dashboard).untilEnd().last())
        assertEquals("BOLOS", kit.fakeDevice!!.openApp)

        // The same action runs again once its first run has ended.
        kit.fakeDevice!!.openApp = FAKE_SOLANA_APP
        assertEquals(DeviceActionResult.Success(Unit), kit.executeDeviceAction(uid, dashboard).untilEnd().last())
        assertEquals("BOLOS", kit.fakeDevice!!.openApp)
    }

    @Test
    fun reportsConnectivityAndPermissions() = run {
        // Reading the lazy adapter switches location and Bluetooth on; location is switched off
        // again at once, so the kit starts with Bluetooth on and location off.
        val adapter = adapter
        location.setLocationEnabled(false)
        // Only the scan permission is granted, which the permission results at the end depend on.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val kit = kit(enableFake = false)
        // A set, so a state emitted more than once counts only once.
        val seen = mutableSetOf<ConnectivityState>()
        kit.observeDeviceConnectivity(needCurrentStates = true).first {
            seen += it
            // Once both current states have been seen, in whatever order they came, the
            // Bluetooth-off broadcast is sent from inside the collector.
            if (seen.size == 2) {
                // The system reports Bluetooth switched off.
                app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
                // Idling the main looper delivers the broadcast to the registered receivers now;
                // until then the off state cannot reach the flow.
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Collection ends at the first BluetoothState(false).
            it == ConnectivityState.BluetoothState(false)
        }
        // Three states in all: the two current ones and the off state from the broadcast.
        assertEquals(setOf(ConnectivityState.BluetoothState(true), ConnectivityState.LocationState(false), ConnectivityState.BluetoothState(false)), seen)
        // With location off, discovery ends in LocationDisabled instead of scanning.
        assertEquals(DiscoveryResult.Failure.LocationDisabled, kit.startDiscoveringDevices().first { it is DiscoveryResult.Failure })
        // The expected value is read from the shadow adapter itself, not from the broadcast above.
        assertEquals(ConnectivityState.BluetoothState(adapter.isEnabled), kit.getBluetoothState())
        assertTrue(kit.isBluetoothBleSupported())
        // Android 15: Bluetooth's runtime permissions (connect is still missing), no location permission.
        assertEquals(listOf(PermissionState.BLUETOOTH_DENIED, PermissionState.LOCATION_GRANTED), kit.getPermissionsState())
        assertEquals(false, kit.isAllPermissionsGranted())
        assertTrue(kit.needToAskBluetoothPermission())
        assertEquals(false, kit.needToAskLocationPermission())
    }

    @Test
    fun closesTheOpenApplicationBeforeOpeningAnother() = run {
        val (kit, uid) = connectedKit()
        // A running app other than the requested one makes the action close that app first.
        kit.fakeDevice!!.openApp = "Bitcoin"
        val results = kit.executeDeviceAction(uid, OpenApplicationDeviceAction(FAKE_SOLANA_APP)).untilEnd()
        // The CloseCurrentApplication step has to show up among the intermediate states.
        assertTrue(results.any { it is DeviceActionResult.IntermediateValue && it.state == OpenApplicationState.CloseCurrentApplication })
        assertEquals(DeviceActionResult.Success(Unit), results.last())
        assertEquals(FAKE_SOLANA_APP, kit.fakeDevice!!.openApp)
    }

    @Test
    fun waitsForTheUnlockAndGoesOn() = run {
        val (kit, uid) = connectedKit()
        // The lock is set only after a state with the running app has been read.
        kit.observeDeviceState(uid).first { it.appAndVersion != null }
        // Locked for the action's check, the unlock action's check and its first poll.
        kit.fakeDevice!!.lock(answersUntilUnlock = 3)
        val results = kit.executeDeviceAction(uid, OpenApplicationDeviceAction(FAKE_SOLANA_APP)).untilEnd()
        // While the device is locked, the action asks for UnlockDevice; once the fake unlocks, the
        // action goes on and opens the app.
        assertTrue(results.any { it is DeviceActionResult.IntermediateValue && it.interaction == UserInteractionRequirement.UnlockDevice })
        assertEquals(DeviceActionResult.Success(Unit), results.last())
        assertEquals(FAKE_SOLANA_APP, kit.fakeDevice!!.openApp)
    }

    @Test
    fun reportsTheUsersRefusal() = run {
        val (kit, uid) = connectedKit()
        // With refuse set, the fake declines the open request.
        kit.fakeDevice!!.refuse = true
        assertEquals(
            DeviceActionResult.Failure(OpenApplicationCommandFailureReason.RefusedByUser),
            kit.executeDeviceAction(uid, OpenApplicationDeviceAction(FAKE_SOLANA_APP)).untilEnd().last(),
        )
        // Nothing was opened; the fake is still on its default app.
        assertEquals("BOLOS", kit.fakeDevice!!.openApp)
    }

    @Test
    fun loadsACertificateInChunks() = run {
        val (kit, uid) = connectedKit()
        // 600 bytes counting 0, 1, 2 and on, wrapping after 255 in toByte, so a misplaced chunk
        // shows up as a content mismatch.
        val certificate = ByteArray(600) { it.toByte() }
        // The certificate travels as a hex string; whatever the chunking, the fake has to end up
        // holding exactly the original 600 bytes.
        assertEquals(DeviceOperationResult.Success(Unit), kit.executeCommand(uid, LoadCertificateCommand(1, certificate.toHexString())))
        assertContentEquals(certificate, kit.fakeDevice!!.certificate)
        // An empty payload is refused with EmptyPayload.
        assertEquals(
            DeviceOperationResult.Failure(LoadCertificateCommandFailureReason.EmptyPayload),
            kit.executeCommand(uid, LoadCertificateCommand(1, "")),
        )
        // A status other than 9000 is a failed load.
        assertIs<DeviceOperationResult.Failure>(
            LoadCertificateCommand(1, "00").parseResponse(kit.getConnectedDevices().single(), byteArrayOf(0x6A, 0x80.toByte())),
        )
    }

    @Test
    fun anInteractionEndedByItsTimeoutLeavesTheQueueRunning() = run {
        // A scope of the test's own on Dispatchers.Default, for a queue built outside the kit, and
        // cancelled at the end.
        val scope = CoroutineScope(Dispatchers.Default)
        // The queue's second argument is taken from the kit's Koin container, with the type the
        // constructor asks for.
        val queue = DeviceInteractionQueueService(scope, kit().koin.get())
        val timedOut = runCatching {
            // withTimeout(1) throws TimeoutCancellationException, a CancellationException, after 1
            // ms; enqueue lets it out and runCatching catches it.
            queue.enqueue<Unit> { withTimeout(1) { delay(60_000) }; DeviceOperationResult.Success(Unit) }
        }
        assertIs<CancellationException>(timedOut.exceptionOrNull())
        // A later interaction still runs and returns its own result, so the timed-out one did not
        // leave the queue stuck.
        assertEquals(DeviceOperationResult.Success(Unit), queue.enqueue { DeviceOperationResult.Success(Unit) })
        // Cancelling the scope stops whatever the queue launched in it.
        scope.cancel()
    }

    @Test
    fun connectsAndExchangesOverBluetoothLe() = run {
        // Reading the lazy adapter switches location and Bluetooth on before the kit is made.
        val adapter = adapter
        val kit = kit(enableFake = false)
        val bleDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        // The device type's UUIDs for the service, the notify characteristic and the write
        // characteristic.
        val info = LedgerDevice.NanoX.getBleInformations().single()
        // The device's side: its APDU service, answered by a FakeDevice behind the GATT frames.
        val notify = BluetoothGattCharacteristic(UUID.fromString(info.notifyUuid), PROPERTY_NOTIFY, 0)
        // The notify characteristic carries the standard client configuration descriptor, through
        // which notifications are switched on; writes to it are the non-frame writes that the
        // answering loop ignores.
        notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), PERMISSION_WRITE))
        val write = BluetoothGattCharacteristic(UUID.fromString(info.writeUuid), PROPERTY_WRITE, PERMISSION_WRITE)
        val service = BluetoothGattService(UUID.fromString(info.serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(notify)
        service.addCharacteristic(write)
        // A FakeDevice used only to answer the APDUs that reach this link.
        val hardware = FakeDevice()

        // Built by hand instead of discovered, with the shadow device's address.
        val found = DiscoveryDevice("00:11:22:33:44:55", "Nano X 4455", LedgerDevice.NanoX, ConnectivityType.Bluetooth(-60))
        // Connecting runs in the background, since it cannot finish until the link is reported
        // connected below.
        val connecting = async { kit.connectToDevice(found) }
        // Waits, 10 ms at a time, for the kit to open a GATT client on the device; the service and
        // notifications can only be set on that client after that.
        while (shadowOf(bleDevice).bluetoothGatts.isEmpty()) delay(10)
        val gatt = shadowOf(bleDevice).bluetoothGatts.single()
        val link = shadowOf(gatt)
        link.addDiscoverableService(service)
        link.allowCharacteristicNotification(notify)
        // The answering loop runs on Dispatchers.Default, off the test's runBlocking thread, and
        // checks the last write every 5 ms.
        val answering = launch(Dispatchers.Default) {
            // The last frame answered, compared by identity, so one write is never answered twice
            // while a new write with the same bytes still is.
            var last: ByteArray? = null
            while (true) {
                val frame = link.latestWrittenBytes
                // Frames: 08 asks the frame size, 05 carries an APDU; other writes are the descriptor's.
                // Closing the app (B0 A7) goes unanswered, so that a drop finds it waiting.
                if (frame != null && frame !== last && frame[0] in byteArrayOf(5, 8) && !(frame.size > 6 && frame[6] == 0xA7.toByte())) {
                    last = frame
                    // A size request gets a fixed six-byte reply. For an APDU frame, the five
                    // header bytes are stripped, the rest goes to the FakeDevice, and its answer
                    // is sent back behind a five-byte header whose last byte is the answer's
                    // length.
                    val reply = if (frame[0] == 0x08.toByte()) byteArrayOf(8, 0, 0, 0, 0, 100) else {
                        val answer = hardware.answer(frame.copyOfRange(5, frame.size))
                        byteArrayOf(5, 0, 0, 0, answer.size.toByte()) + answer
                    }
                    // The reply reaches the kit as a notification on the notify characteristic,
                    // through the callback the kit registered on the GATT client.
                    link.gattCallback.onCharacteristicChanged(gatt, notify, reply)
                }
                delay(5)
            }
        }
        // Only now is the link reported connected, after the service and notifications are in
        // place.
        shadowOf(bleDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        val uid = assertIs<ConnectionResult.Connected>(connecting.await()).connectedDevice.uid
        // The first exchange over the framed link; the FakeDevice answers with its default app and
        // version.
        assertEquals(DeviceOperationResult.Success(AppAndVersion("BOLOS", "2.4.0")), kit.executeCommand(uid, GetAppAndVersionCommand()))

        // The link drops while a command waits for its answer: the command fails, it does not wait on.
        val waiting = async { kit.executeCommand(uid, CloseRunningApplicationCommand()) }
        // Waits until the close command's frame has been written, recognised by A7 as the APDU's
        // second byte; the loop leaves that frame unanswered.
        while (link.latestWrittenBytes?.let { it.size > 6 && it[6] == 0xA7.toByte() } != true) delay(10)
        // The disconnect arrives while the command is still waiting for its answer.
        shadowOf(bleDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        assertIs<DeviceOperationResult.Failure>(waiting.await())
        // Waits until the kit closes the GATT client on its own after the drop.
        while (!link.isClosed) delay(10)

        // Disconnecting after the link is already closed still leaves no connected device.
        kit.disconnectFromDevice(uid)
        assertTrue(link.isClosed)
        assertTrue(kit.getConnectedDevices().isEmpty())
        // The answering loop never ends on its own; without this cancel, withTimeout's scope would
        // wait for it until the 20 s timeout.
        answering.cancel()
    }
}
