package telbevan.app.ledger

import android.content.Context
import com.daltavo.devicemanagement.DeviceManagementKit
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.connection.ConnectionResult
import com.daltavo.devicemanagement.api.deviceaction.DeviceActionResult
import com.daltavo.devicemanagement.api.deviceaction.UserInteractionRequirement
import com.daltavo.devicemanagement.api.deviceaction.openapp.OpenApplicationDeviceAction
import com.daltavo.devicemanagement.api.deviceaction.openapp.OpenApplicationUserInteractionDeviceAction
import com.daltavo.devicemanagement.api.discovery.DiscoveryResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import telbevan.app.signer.AccountSigner
import telbevan.app.vault.HardwareKeyRecord
import kotlin.time.Duration.Companion.seconds

/**
 * The hardware wallets in reach, through the device SDK: the search, the connection with the Solana
 * app opened, and the signer of a stored hardware account. Every call blocks, so none may run on
 * the main thread.
 *
 * The SDK talks to its fake device instead of Bluetooth when the `ENABLE_FAKE` system property is
 * true, as the tests and the README's start set it.
 */
class DmkLedgerDevices private constructor(private val context: Context) {
    internal val kit = DeviceManagementKit(context, enableFake = java.lang.Boolean.getBoolean(ENABLE_FAKE))

    /**
     * The devices that the search sees in the time it is given.
     *
     * @throws LedgerException when Bluetooth, location or a permission stops the search.
     */
    fun scan(): List<FoundDevice> = search { false }

    /**
     * Connects to [device] and opens its Solana app; [waiting] hears what the device waits for the
     * person to do before it can.
     *
     * @throws LedgerException when the device cannot be reached or its app not opened.
     */
    fun open(device: FoundDevice, waiting: (LedgerPrompt) -> Unit): SolanaApp = runBlocking {
        val uid = when (val connection = kit.connectToDevice(device.device)) {
            is ConnectionResult.Connected -> connection.connectedDevice.uid
            is ConnectionResult.Disconnected ->
                throw LedgerException(problemOf(connection.reason), "no connection to ${device.name}: ${connection.reason}")
        }
        var prompt: LedgerPrompt? = null
        val end = kit.executeDeviceAction(uid, OpenApplicationDeviceAction(SOLANA)).first { step ->
            when ((step as? DeviceActionResult.IntermediateValue)?.interaction) {
                UserInteractionRequirement.UnlockDevice -> LedgerPrompt.UNLOCK
                OpenApplicationUserInteractionDeviceAction.ConfirmOpenApp -> LedgerPrompt.CONFIRM_OPEN_APP
                else -> null
            }?.let { prompt = it; waiting(it) }
            step !is DeviceActionResult.IntermediateValue
        }
        if (end is DeviceActionResult.Failure) {
            kit.disconnectFromDevice(uid)
            // The wait for the PIN ends without an answer when the person never gave it.
            val problem = if (prompt == LedgerPrompt.UNLOCK && end.failure == DeviceOperationFailureReason.NoResponse) {
                LedgerProblem.LOCKED
            } else {
                problemOf(end.failure)
            }
            throw LedgerException(problem, "the Solana app did not open on ${device.name}: ${end.failure}")
        }
        SolanaApp(kit, uid)
    }

    /** The signer of the hardware account in [record]; it reaches the device for each signature. */
    fun signer(record: HardwareKeyRecord): AccountSigner = LedgerSigner(record) {
        val device = search { found -> found.any { it.name == record.deviceName } }.firstOrNull { it.name == record.deviceName }
            ?: throw LedgerException(LedgerProblem.NOT_FOUND, "${record.deviceName} is not in reach")
        open(device) {}
    }

    /** Searches until [enough] holds for what was seen, the search ends, or [SEARCH] has passed. */
    private fun search(enough: (List<FoundDevice>) -> Boolean): List<FoundDevice> = runBlocking {
        // Each result lists what was in reach at that moment, and a device seen once stays listed.
        val seen = LinkedHashMap<String, FoundDevice>()
        try {
            withTimeoutOrNull(SEARCH) {
                kit.startDiscoveringDevices().first { result ->
                    when (result) {
                        is DiscoveryResult.DevicesDiscovered -> result.devices.forEach { seen[it.uid] = FoundDevice(it) }
                        is DiscoveryResult.Failure -> throw LedgerException(problemOf(result), "the search stopped: $result")
                        DiscoveryResult.Ended -> return@first true
                    }
                    enough(seen.values.toList())
                }
            }
        } finally {
            kit.stopDiscoveringDevices()
        }
        seen.values.toList()
    }

    companion object {
        private const val ENABLE_FAKE = "ENABLE_FAKE"
        private const val SOLANA = "Solana"
        private val SEARCH = 4.seconds

        private var shared: DmkLedgerDevices? = null

        /** The one instance for [context]'s application, so the SDK starts once per process. */
        @Synchronized
        fun get(context: Context): DmkLedgerDevices {
            val app = context.applicationContext
            return shared?.takeIf { it.context == app } ?: DmkLedgerDevices(app).also { shared = it }
        }
    }
}
