/*
 * Implements Bluetooth Low Energy discovery and connection for the SDK on Android. A scan,
 * filtered on the service UUIDs of every Bluetooth-capable device model, feeds a shared working
 * list. The scan callback adds, replaces or removes entries in that list, and a periodic coroutine
 * prunes stale entries and publishes the rest through a state flow. Connections are kept in a map
 * keyed by device address, so each address has at most one entry. An entry leaves the map when its
 * connect attempt fails or when its disconnect callback fires. Adapter on/off events from the SDK
 * event dispatcher update the published Bluetooth state, and a disable event also closes every
 * connection and stops scanning.
 */
package com.daltavo.devicemanagement.transport.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.debug
import com.daltavo.corekmputils.logger.info
import com.daltavo.devicemanagement.api.device.LedgerDevice
import com.daltavo.devicemanagement.api.discovery.ConnectivityType
import com.daltavo.devicemanagement.api.discovery.DiscoveryDevice
import com.daltavo.devicemanagement.internal.connection.InternalConnectionResult
import com.daltavo.devicemanagement.internal.event.SdkEventDispatcher
import com.daltavo.devicemanagement.internal.transport.BluetoothTransportEvent
import com.daltavo.devicemanagement.internal.transport.TransportEvent
import com.daltavo.devicemanagement.internal.transport.ble.BluetoothTransport
import com.daltavo.devicemanagement.internal.transport.ble.model.BleError
import com.daltavo.devicemanagement.internal.transport.ble.model.BluetoothState
import com.daltavo.devicemanagement.transport.ble.connection.AndroidBleApduSender
import com.daltavo.devicemanagement.transport.ble.connection.AndroidBluetoothDeviceApduSender
import com.daltavo.devicemanagement.transport.ble.connection.AndroidBluetoothDeviceConnection

import java.util.Date
import java.util.UUID

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class AndroidBluetoothTransport(
    private val context: Context,
    private val eventDispatcher: SdkEventDispatcher,
    private val loggerService: LoggerService,
    private val coroutineDispatcher: CoroutineDispatcher,
) : BluetoothTransport {
    /**
     * The event listener, the scan launcher and the pruning loop all run here on the injected
     * dispatcher; the scope has no parent job and is not cancelled anywhere in this class.
     */
    private val scope = CoroutineScope(coroutineDispatcher)
    /**
     * Handle to the pruning loop. It is non-null only while a scan is active, and stopScan clears
     * it so the next scan launches a new loop.
     */
    private var scanningJob: Job? = null

    private val bluetoothManager = context.getSystemService(BluetoothManager::class.java)!!
    private val bluetoothAdapter = bluetoothManager.adapter

    /**
     * Seeded from the adapter at construction, so collectors get a real value before any event
     * arrives.
     */
    private val _bluetoothStateFlow =
        MutableStateFlow(if (bluetoothAdapter.isEnabled) BluetoothState.Enabled else BluetoothState.Disabled)
    override val bluetoothStateFlow: Flow<BluetoothState>
        get() = _bluetoothStateFlow

    /**
     * Read again on every access because the adapter can return no scanner, for example while
     * Bluetooth is off; callers use safe calls.
     */
    private val bluetoothScanner: BluetoothLeScanner?
        get() = bluetoothAdapter.bluetoothLeScanner

    /**
     * Keyed by device address, which is the DiscoveryDevice uid; connect rejects an address that
     * is already present.
     */
    private val deviceConnections = mutableMapOf<String, AndroidBluetoothDeviceConnection>()

    init {
        // Stays subscribed for the lifetime of scope, so adapter state changes reach
        // handleBleTransportEvent.
        eventDispatcher
            .listen()
            .onEach { event -> handleBleTransportEvent(event) }
            .launchIn(scope)

        // Re-reads the adapter after the listener is attached. MutableStateFlow ignores a value
        // equal to its current one, so this publishes only if the state changed since
        // construction.
        scope.launch {
            if (isBluetoothEnabled()) {
                _bluetoothStateFlow.emit(BluetoothState.Enabled)
            } else {
                _bluetoothStateFlow.emit(BluetoothState.Disabled)
            }
        }
    }

    /**
     * Only the two adapter events are acted on; any other transport event is logged and ignored.
     */
    private suspend fun handleBleTransportEvent(event: TransportEvent) {
        when (event) {
            is BluetoothTransportEvent.BluetoothDisabled -> {
                _bluetoothStateFlow.emit(BluetoothState.Disabled)
                // Only requests closing; this loop removes no map entries, since removals happen
                // only in connect and its onDisconnect callback.
                deviceConnections.forEach { (_, deviceConnection) -> deviceConnection.requestCloseConnection() }
                stopScan()
            }

            is BluetoothTransportEvent.BluetoothEnabled -> {
                _bluetoothStateFlow.emit(BluetoothState.Enabled)
            }

            else -> loggerService.info(TAG, "Event not handled by Ble Transport")
        }
    }

    /**
     * Working list changed by the scan callback. Collectors see its changes only when the pruning
     * loop emits it, so a newly found device can take up to SCAN_THROTTLE_MS (2000 ms) to appear.
     */
    private var scannedDevices = listOf<DiscoveryDevice>()
    /**
     * Every startScan call returns a read-only view of this same flow, so successive scans publish
     * to one stream.
     */
    private var scannedDeviceFlow = MutableStateFlow(listOf<DiscoveryDevice>())
    private var isScanning = false
    /**
     * Scanning starts asynchronously, so the returned flow can briefly hold the previous list
     * until internalStartScanning resets it to empty. With the adapter off nothing starts and the
     * flow keeps its last value.
     */
    override fun startScan(): Flow<List<DiscoveryDevice>> {
        loggerService.debug(TAG, "Start Scanning")
        scope.launch {
            internalStartScanning()
        }
        return scannedDeviceFlow.asStateFlow()
    }

    /**
     * Cancelling the loop first stops any further publishing; the platform scanner is told to stop
     * only while the adapter is enabled.
     */
    override fun stopScan() {
        loggerService.debug(TAG, "Stop Scanning")
        scanningJob?.cancel()
        scanningJob = null

        if (bluetoothAdapter.isEnabled) {
            bluetoothScanner?.stopScan(scanCallback)
        }

        isScanning = false
    }

    @SuppressLint("MissingPermission")
    private fun internalStartScanning(): Boolean {
        // With Bluetooth off, this returns false and leaves the current list and flow untouched.
        if (!bluetoothAdapter.isEnabled) return false

        // Tearing down any earlier scan also sets scanningJob to null, so the check below always
        // launches a new loop for this scan.
        stopScan()
        isScanning = true

        // Builder setters keep their last value, so the scan runs in SCAN_MODE_BALANCED.
        // ALL_MATCHES makes each matching advertisement reach onScanResult, which refreshes that
        // device's entry.
        val scanSettings: ScanSettings =
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build()

        // One filter is built per service UUID of each Bluetooth-capable device model. A result is
        // reported when it matches any filter, so only advertisements carrying one of these UUIDs
        // arrive.
        val scanFilters: MutableList<ScanFilter> = mutableListOf()
        LedgerDevice
            .getAllDevicesWithBluetooth()
            .forEach {
                it.getBleInformations().forEach { bleInfo ->
                    val scanFilter =
                        ScanFilter
                            .Builder()
                            .setServiceUuid(ParcelUuid(UUID.fromString(bleInfo.serviceUuid)))
                            .build()
                    scanFilters.add(scanFilter)
                }
            }

        // Both the working list and the published flow are cleared, so a new scan never shows
        // devices left over from the previous one.
        scannedDevices = emptyList()
        scannedDeviceFlow.value = emptyList()

        bluetoothScanner?.startScan(scanFilters, scanSettings, scanCallback)

        if (scanningJob == null) {
            // Periodically drop devices not seen within SCAN_MATCH_TTL and publish the remaining ones
            scanningJob =
                scope.launch {
                    // Runs until stopScan cancels the job, which happens at the delay. Each pass
                    // drops entries whose timestamp plus SCAN_MATCH_TTL is earlier than now: an
                    // entry stamped 10000 ms is kept at 12000 and removed at 12001. The remaining
                    // entries are then emitted.
                    while (true) {
                        val currentTimestamp = Date().time
                        scannedDevices =
                            scannedDevices
                                .toMutableList()
                                .apply {
                                    removeAll { it.timestamp + SCAN_MATCH_TTL < currentTimestamp }
                                }.toList()
                        scannedDeviceFlow.emit(scannedDevices)
                        loggerService.debug(TAG, "Scanned Devices ${scannedDevices.toString()}")
                        delay(SCAN_THROTTLE_MS)
                    }
                }
        }

        return true
    }

    private val scanCallback =
        object : ScanCallback() {
            @SuppressLint("MissingPermission")
            override fun onScanResult(
                callbackType: Int,
                result: ScanResult,
            ) {
                // FIRST_MATCH is accepted as well, even though the settings request ALL_MATCHES.
                if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES || callbackType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH) {
                    val discoveryDevice = parseScanResult(result)

                    discoveryDevice?.let {
                        // Deduplicates by uid, which is the address. A known device is replaced at
                        // its current position, keeping list order stable; an unknown device is
                        // appended.
                        val index = scannedDevices.indexOfFirst { device -> device.uid == it.uid }
                        scannedDevices =
                            scannedDevices
                                .toMutableList()
                                .let { devices ->
                                    if (index == -1) {
                                        devices.add(discoveryDevice)
                                    } else {
                                        devices[index] = discoveryDevice
                                    }
                                    devices
                                }
                    }
                } else if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                    // Lost matches are removed by address at once, rather than waiting for the TTL
                    // prune.
                    loggerService.debug(TAG, "Scan result => Lost")
                    scannedDevices =
                        scannedDevices.toMutableList().apply {
                            removeIf { scannedDevice -> scannedDevice.uid == result.device.address }
                        }
                }
            }

            // Batched results only add devices that are not yet listed; unlike onScanResult, they
            // never replace an existing entry.
            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                results?.let {
                    it.forEach { result ->
                        val discoveryDevice = parseScanResult(result)

                        discoveryDevice?.let {
                            if (scannedDevices.none { device -> device.uid == discoveryDevice.uid }) {
                                scannedDevices =
                                    scannedDevices.toMutableList().apply {
                                        add(discoveryDevice)
                                    }
                            }
                        }
                    }
                }
            }

            // Failures are only logged. The pruning loop keeps running, so listed devices drop out
            // as their TTL passes.
            override fun onScanFailed(errorCode: Int) {
                loggerService.debug(TAG, "Bluetooth scan failed $errorCode")
            }
        }

    /**
     * Devices with no name yield null and never enter the list. The model type comes from the
     * first advertised service UUID through toDeviceModel.
     */
    @SuppressLint("MissingPermission")
    private fun parseScanResult(result: ScanResult): DiscoveryDevice? {
        val device = result.device
        val rssi = result.rssi
        val serviceUuids = getServiceUUIDsList(result)
        val deviceName = device.name
        val deviceId = serviceUuids.first().toString()

        if (deviceName == null || serviceUuids.isEmpty()) return null

        return DiscoveryDevice(
            uid = device.address,
            name = deviceName,
            type = deviceId.toDeviceModel(),
            connectivityType = ConnectivityType.Bluetooth(rssi = rssi),
        )
    }

    /**
     * Returns the advertised service UUIDs in their order with duplicates removed; for example,
     * [A, B, A] becomes [A, B].
     */
    @SuppressLint("MissingPermission")
    private fun getServiceUUIDsList(scanResult: ScanResult): List<UUID> {
        val uuids = mutableListOf<UUID>()
        val serviceUuids = scanResult.scanRecord!!.serviceUuids

        uuids.let {
            for (i in 0 until serviceUuids.count()) {
                val uuid = serviceUuids[i].uuid
                if (!uuids.contains(uuid)) {
                    uuids.add(uuid)
                }
            }
        }

        return uuids
    }

    override suspend fun connect(discoveryDevice: DiscoveryDevice): InternalConnectionResult {
        loggerService.debug(TAG, "Try Connecting to device with address ${discoveryDevice.uid}")

        // Connecting ends discovery, so the published list stops updating from here on.
        stopScan()

        // Rejects a second connection to any address that already has an entry, including one
        // still connecting, because entries are added before connect runs.
        if (deviceConnections.values.map { it.device.address }.none { it == discoveryDevice.uid }.not()) {
            return InternalConnectionResult.ConnectionError(InternalConnectionResult.Failure.Unknown("Device already connected"))
        }

        val bluetoothDevice = bluetoothAdapter.getRemoteDevice(discoveryDevice.uid)
        val bluetoothDeviceConnection =
            AndroidBluetoothDeviceConnection(
                deviceId = discoveryDevice.uid,
                device = bluetoothDevice,
                discoveryDevice = discoveryDevice,
                bluetoothAdapter = bluetoothAdapter,
                loggerService = loggerService,
                dispatcher = coroutineDispatcher,
                onDisconnect = {
                    deviceConnections.remove(discoveryDevice.uid)
                    eventDispatcher.dispatch(TransportEvent.DeviceConnectionLost(id = discoveryDevice.uid))
                },
                connectionTimeout = CONNECTION_TIMEOUT,
                reconnectionTimeout = RECONNECTION_TIMEOUT,
                reconnectionTries = RECONNECTION_TRIES,
                apduSenderFactory = object : AndroidBluetoothDeviceConnection.ApduSenderFactory {
                    // Given to the connection to build the APDU sender for a device. The sender is
                    // wired with the supplied disconnect handler and this transport's context and
                    // logger.
                    override fun create(
                        device: BluetoothDevice,
                        onDisconnected: (BleError) -> Unit,
                    ): AndroidBleApduSender {
                        return AndroidBluetoothDeviceApduSender(
                            context = context,
                            bleDevice = device,
                            onDisconnect = onDisconnected,
                            loggerService = loggerService,
                        )
                    }
                },
            )

        // The entry is registered before the suspending connect, so a concurrent connect for the
        // same address hits the check above.
        deviceConnections[discoveryDevice.uid] = bluetoothDeviceConnection
        val connectionResult = bluetoothDeviceConnection.connect()

        // Only a Connected result keeps the entry. Any other result removes it, so the address can
        // be tried again.
        when (connectionResult) {
            is InternalConnectionResult.Connected -> {
                // Nothing to do
            }

            else -> deviceConnections.remove(discoveryDevice.uid)
        }

        return connectionResult
    }

    /**
     * An unknown id does nothing. This method removes no map entry itself.
     */
    override suspend fun disconnect(deviceId: String) {
        loggerService.debug(TAG, "Called disconnect for id: $deviceId")
        val deviceConnection = deviceConnections[deviceId]
        deviceConnection?.requestCloseConnection()
    }

    override fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter.isEnabled
    }

    /**
     * From Android 12 (API level S), both BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions
     * must be granted. On older versions this returns true without checking anything.
     */
    override fun isPermissionGranted(): Boolean {
        val permissionNeeded =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

        if (permissionNeeded) {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN,
            ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT,
                ) == PackageManager.PERMISSION_GRANTED
        } else {
            return true
        }
    }

    /**
     * Reports whether the device hardware declares Bluetooth Low Energy support.
     */
    override fun isBleSupported(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    private companion object {
        const val TAG = "AndroidBluetoothTransport"
        // Both values are Long milliseconds, so they compare directly with Date().time and can be
        // passed to delay.
        val SCAN_MATCH_TTL = 2000.milliseconds.inWholeMilliseconds
        val SCAN_THROTTLE_MS = 2000.milliseconds.inWholeMilliseconds
        // The timeouts and the retry count are passed unchanged to each
        // AndroidBluetoothDeviceConnection.
        val CONNECTION_TIMEOUT: Duration = 1.minutes
        val RECONNECTION_TIMEOUT: Duration = 10.seconds
        const val RECONNECTION_TRIES = 5
    }
}
