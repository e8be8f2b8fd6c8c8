package telbevan.app.ledger

import com.daltavo.devicemanagement.DeviceManagementKit
import com.daltavo.devicemanagement.api.DeviceOperationResult
import com.daltavo.devicemanagement.api.apdu.ApduPayload
import com.daltavo.devicemanagement.api.apdu.apdu
import com.daltavo.devicemanagement.api.apdu.chunkApduPayload
import com.daltavo.devicemanagement.api.apdu.uniqueApduPayload
import kotlinx.coroutines.runBlocking
import telbevan.app.ffi.Base58

/**
 * The Solana app, open on a connected hardware wallet. Each call blocks until the device answers,
 * which for a signature or a shown key is when the person has approved or declined it there.
 *
 * The app's APDUs (class E0): 04 reads its configuration; 05 reads the Ed25519 public key at the
 * path in the data, shown on the device for approval when P1 is 1; 06 signs a transaction message
 * and 07 an off-chain message, the data being [1][path][message], sent in chunks whose P2 says
 * that more follow (02) and that the chunk continues an earlier one (01). A path is its step count
 * and then each step, hardened, as four big-endian bytes.
 *
 * @throws LedgerException from every call, for what the device answers instead.
 */
class SolanaApp internal constructor(private val kit: DeviceManagementKit, private val uid: String) : AutoCloseable {

    /** The app's version, major.minor.patch. */
    fun version(): String = configuration().copyOfRange(2, 5).joinToString(".") { (it.toInt() and 0xFF).toString() }

    /** Whether the app's blind signing setting is on; transactions that it cannot show need it. */
    fun blindSigningEnabled(): Boolean = configuration()[0].toInt() != 0

    /** The base58 public key at [path]; with [display], the person has to approve it on the device. */
    fun publicKey(path: LedgerPath, display: Boolean): String {
        val key = exchange(single(INS_PUBLIC_KEY, if (display) P1_CONFIRM else 0, pathBytes(path)))
        if (key.size != KEY_BYTES) throw LedgerException(LedgerProblem.REFUSED, "a public key of ${key.size} bytes")
        return Base58.encode(key)
    }

    /** The Ed25519 signature of the transaction [message] by the key at [path]. */
    fun signTransaction(path: LedgerPath, message: ByteArray): ByteArray = sign(INS_SIGN_TRANSACTION, path, message)

    /** The Ed25519 signature of the off-chain [message], header included, by the key at [path]. */
    fun signOffchainMessage(path: LedgerPath, message: ByteArray): ByteArray = sign(INS_SIGN_MESSAGE, path, message)

    /** Drops the connection to the device. */
    override fun close() = runBlocking { kit.disconnectFromDevice(uid) }

    private fun configuration(): ByteArray = exchange(single(INS_CONFIGURATION, 0, null)).also {
        if (it.size < 5) throw LedgerException(LedgerProblem.REFUSED, "a configuration of ${it.size} bytes")
    }

    private fun sign(ins: Int, path: LedgerPath, message: ByteArray): ByteArray {
        val data = byteArrayOf(1) + pathBytes(path) + message
        val signature = exchange(
            chunkApduPayload { first, last ->
                val p2 = (if (first) 0 else P2_EXTEND) or (if (last) 0 else P2_MORE)
                apdu {
                    classInstruction = CLA
                    instructionMethod = ins.toByte()
                    parameter1 = P1_CONFIRM.toByte()
                    parameter2 = p2.toByte()
                    this.data = data
                }
            },
        )
        if (signature.size != SIGNATURE_BYTES) throw LedgerException(LedgerProblem.REFUSED, "a signature of ${signature.size} bytes")
        return signature
    }

    private fun single(ins: Int, p1: Int, data: ByteArray?): ApduPayload = apdu {
        classInstruction = CLA
        instructionMethod = ins.toByte()
        parameter1 = p1.toByte()
        this.data = data
    }.uniqueApduPayload()

    /** The answer without its status word, which has to be 9000. */
    private fun exchange(payload: ApduPayload): ByteArray {
        val answer = when (val result = runBlocking { kit.sendApdu(uid, payload) }) {
            is DeviceOperationResult.Success -> result.value
            is DeviceOperationResult.Failure -> throw LedgerException(problemOf(result.reason), "the device failed: ${result.reason}")
        }
        if (answer.size < 2) throw LedgerException(LedgerProblem.DISCONNECTED, "an answer without a status word")
        val status = (answer[answer.size - 2].toInt() and 0xFF shl 8) or (answer.last().toInt() and 0xFF)
        if (status != SW_OK) throw LedgerException(problemOf(status), "the Solana app answered %04X".format(status))
        return answer.copyOf(answer.size - 2)
    }

    private fun pathBytes(path: LedgerPath): ByteArray =
        byteArrayOf(path.steps.size.toByte()) + path.steps.flatMap { step ->
            val hardened = step or Int.MIN_VALUE
            listOf(hardened ushr 24, hardened ushr 16, hardened ushr 8, hardened).map { it.toByte() }
        }

    private companion object {
        const val CLA = 0xE0.toByte()
        const val INS_CONFIGURATION = 0x04
        const val INS_PUBLIC_KEY = 0x05
        const val INS_SIGN_TRANSACTION = 0x06
        const val INS_SIGN_MESSAGE = 0x07
        const val P1_CONFIRM = 0x01
        const val P2_EXTEND = 0x01
        const val P2_MORE = 0x02
        const val SW_OK = 0x9000
        const val KEY_BYTES = 32
        const val SIGNATURE_BYTES = 64
    }
}
