// Stand-in for a hardware wallet, used through FakeBluetoothTransport: it answers APDUs as a device
// would, with a dashboard, one installed app ("Solana") and keys derived from a seed it holds.
package com.daltavo.devicemanagement.transport.ble

import com.daltavo.devicemanagement.api.utils.toInt
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

private const val DASHBOARD = "BOLOS"
private const val OS_VERSION = "2.4.0"
const val FAKE_SOLANA_APP = "Solana"
private const val SOLANA_VERSION = "1.10.1"

private const val SW_OK = 0x9000
private const val SW_LOCKED = 0x5515
private const val SW_OPEN_REFUSED = 0x5501
private const val SW_DENIED = 0x6985
private const val SW_NOT_INSTALLED = 0x6807
private const val SW_BLIND_SIGNING_OFF = 0x6808
private const val SW_INVALID_DATA = 0x6A80
private const val SW_INS_NOT_SUPPORTED = 0x6D00
private const val SW_CLA_NOT_SUPPORTED = 0x6E00

/**
 * Solana app P2 flags: more chunks follow / this chunk continues the previous ones.
 */
private const val P2_MORE = 0x02
private const val P2_EXTEND = 0x01

/**
 * A device that is unlocked on the dashboard, with blind signing on and a user who confirms.
 *
 * The Solana app (CLA E0) answers: 04 configuration [blind signing 0/1, 0, 1, 10, 1]; 05 the
 * Ed25519 public key (32 bytes) of the path in the data ([count][count × 4-byte big-endian
 * index]), P1 = 1 to show it for confirmation; 06 sign a transaction, 07 sign an off-chain
 * message: data [1][path][message], sent in chunks with P2 flags 02 (more follow) and 01 (not the
 * first), answered with the 64-byte signature. Keys follow SLIP-0010 from [seed] (all indices
 * hardened); a refused confirmation answers 6985, a transaction with blind signing off 6808.
 */
class FakeDevice(private val seed: ByteArray = ByteArray(64) { it.toByte() }) {
    /**
     * The open application, or the dashboard.
     */
    @Volatile
    var openApp: String = DASHBOARD

    /**
     * The Solana app's setting; while off, transactions are refused with 6808.
     */
    @Volatile
    var blindSigningEnabled: Boolean = true

    /**
     * While set, the user declines every confirmation the device asks for.
     */
    @Volatile
    var refuse: Boolean = false

    /**
     * The certificate bytes loaded so far.
     */
    @Volatile
    var certificate: ByteArray = ByteArray(0)
        private set

    private var lockedAnswers = 0
    private val pending = mutableMapOf<Int, ByteArray>()

    /**
     * Locks the device; it answers [answersUntilUnlock] APDUs with 5515 and is then unlocked, as
     * when the user enters the PIN.
     */
    @Synchronized
    fun lock(answersUntilUnlock: Int = Int.MAX_VALUE) {
        lockedAnswers = answersUntilUnlock
    }

    @Synchronized
    fun unlock() {
        lockedAnswers = 0
    }

    /**
     * Answers one APDU (CLA INS P1 P2 Lc data) with its reply and status word.
     */
    @Synchronized
    fun answer(apdu: ByteArray): ByteArray {
        if (lockedAnswers > 0) {
            lockedAnswers--
            return status(SW_LOCKED)
        }
        if (apdu.size < 5) return status(SW_INVALID_DATA)
        val cla = apdu[0].toInt() and 0xFF
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt()
        val p2 = apdu[3].toInt()
        val data = apdu.copyOfRange(5, minOf(apdu.size, 5 + (apdu[4].toInt() and 0xFF)))
        return when {
            cla == 0xB0 && ins == 0x01 -> lv(byteArrayOf(1), openApp, if (openApp == DASHBOARD) OS_VERSION else SOLANA_VERSION)
            cla == 0xB0 && ins == 0xA7 -> status(SW_OK).also { openApp = DASHBOARD }
            openApp == FAKE_SOLANA_APP && cla == 0xE0 -> solana(ins, p1, p2, data)
            openApp != DASHBOARD -> status(SW_CLA_NOT_SUPPORTED)
            cla == 0xB0 && ins == 0x06 -> status(SW_OK).also { certificate += data }
            cla == 0xE0 && ins == 0x01 -> osVersion()
            cla == 0xE0 && ins == 0xD8 -> openApplication(data.decodeToString())
            else -> status(SW_INS_NOT_SUPPORTED)
        }
    }

    private fun openApplication(name: String): ByteArray = when {
        name != FAKE_SOLANA_APP -> status(SW_NOT_INSTALLED)
        refuse -> status(SW_OPEN_REFUSED)
        else -> status(SW_OK).also { openApp = name }
    }

    private fun osVersion(): ByteArray =
        byteArrayOf(0x33, 0x00, 0x00, 0x04) + lv(OS_VERSION.encodeToByteArray()) + lv(ByteArray(4)) +
            lv("2.61".encodeToByteArray()) + lv("1.16".encodeToByteArray()) + lv(byteArrayOf(0)) + lv(byteArrayOf(0)) +
            status(SW_OK)

    private fun solana(ins: Int, p1: Int, p2: Int, data: ByteArray): ByteArray = when (ins) {
        0x04 -> byteArrayOf(if (blindSigningEnabled) 1 else 0, 0, 1, 10, 1) + status(SW_OK)
        0x05 -> {
            val key = path(data, 0)?.let { publicKey(it.first) }
            when {
                key == null -> status(SW_INVALID_DATA)
                p1 == 1 && refuse -> status(SW_DENIED)
                else -> key + status(SW_OK)
            }
        }
        0x06, 0x07 -> {
            val whole = (if (p2 and P2_EXTEND != 0) pending.remove(ins) ?: ByteArray(0) else ByteArray(0)) + data
            if (p2 and P2_MORE != 0) {
                pending[ins] = whole
                status(SW_OK)
            } else {
                sign(whole, transaction = ins == 0x06)
            }
        }
        else -> status(SW_INS_NOT_SUPPORTED)
    }

    private fun sign(data: ByteArray, transaction: Boolean): ByteArray {
        // The first byte counts the signers; this device signs for one.
        val path = path(data, 1) ?: return status(SW_INVALID_DATA)
        return when {
            transaction && !blindSigningEnabled -> status(SW_BLIND_SIGNING_OFF)
            refuse -> status(SW_DENIED)
            else -> {
                val message = data.copyOfRange(path.second, data.size)
                val signer = Ed25519Signer().apply { init(true, privateKey(path.first)) }
                signer.update(message, 0, message.size)
                signer.generateSignature() + status(SW_OK)
            }
        }
    }

    /**
     * The path at [offset] and the offset just past it, or null when the data is too short.
     */
    private fun path(data: ByteArray, offset: Int): Pair<List<Int>, Int>? {
        val count = data.getOrNull(offset)?.toInt() ?: return null
        val end = offset + 1 + 4 * count
        if (count <= 0 || end > data.size) return null
        return List(count) { data.copyOfRange(offset + 1 + 4 * it, offset + 5 + 4 * it).toInt() } to end
    }

    private fun publicKey(path: List<Int>): ByteArray = privateKey(path).generatePublicKey().encoded

    private fun privateKey(path: List<Int>): Ed25519PrivateKeyParameters {
        var node = hmac("ed25519 seed".encodeToByteArray(), seed)
        for (index in path) {
            val hardened = index or Int.MIN_VALUE
            val indexBytes = ByteArray(4) { (hardened ushr (24 - 8 * it)).toByte() }
            node = hmac(node.copyOfRange(32, 64), byteArrayOf(0) + node.copyOfRange(0, 32) + indexBytes)
        }
        return Ed25519PrivateKeyParameters(node, 0)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").apply { init(SecretKeySpec(key, "HmacSHA512")) }.doFinal(data)

    private fun lv(value: ByteArray): ByteArray = byteArrayOf(value.size.toByte()) + value

    /**
     * [prefix], each string with its length byte, then 9000.
     */
    private fun lv(prefix: ByteArray, vararg values: String): ByteArray =
        values.fold(prefix) { acc, value -> acc + lv(value.encodeToByteArray()) } + status(SW_OK)

    private fun status(word: Int): ByteArray = byteArrayOf((word shr 8).toByte(), word.toByte())
}
