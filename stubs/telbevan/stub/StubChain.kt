// Part of the stand-in Telbevan API (see StubServer): the Solana JSON-RPC at apiBase + /rpc, over
// accounts held in memory. Not a validator: it checks a transaction's signatures and blockhash and
// applies its instructions with the handlers the areas register for their programs.
package telbevan.stub

import telbevan.app.ffi.Base58
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * JSON-RPC methods served: `getAccountInfo`, `getMultipleAccounts` (base64 data, one entry per
 * address in order, null where none), `getLatestBlockhash`, `sendTransaction` (base64, legacy or
 * v0 without lookup tables) and `getSignatureStatuses`.
 */
class StubChain {
    class Account(val owner: String, val data: ByteArray, val lamports: Long = 1_000_000)

    class Meta(val address: String, val signer: Boolean, val writable: Boolean)

    class Instruction(val program: String, val accounts: List<Meta>, val data: ByteArray)

    /** A transaction whose signatures have been checked; [signers] in the message's order. */
    class Transaction(val signature: String, val signers: List<String>, val instructions: List<Instruction>)

    /** A JSON-RPC error; a handler throws one (or any exception) to fail its transaction. */
    class RpcError(val code: Int, message: String) : Exception(message)

    val accounts = ConcurrentHashMap<String, Account>()
    private val programs = ConcurrentHashMap<String, (Transaction, Instruction) -> Unit>()
    private val blockhashes = HashSet<String>()
    // Signature → error; a null error is a landed transaction.
    private val statuses = HashMap<String, String?>()
    private var slot = 1L

    /** Registers how instructions for [programId] change the accounts. */
    fun program(programId: String, handler: (Transaction, Instruction) -> Unit) {
        programs[programId] = handler
    }

    fun rpc(request: Map<String, Any?>): Map<String, Any?> {
        val params = request["params"] as? List<*> ?: emptyList<Any?>()
        val reply = mapOf("jsonrpc" to "2.0", "id" to request["id"])
        return try {
            reply + ("result" to when (request["method"]) {
                "getAccountInfo" -> context(account(params[0] as String))
                "getMultipleAccounts" -> context((params[0] as List<*>).map { account(it as String) })
                "getLatestBlockhash" -> context(mapOf("blockhash" to blockhash(), "lastValidBlockHeight" to slot + 150))
                "sendTransaction" -> send(Base64.getDecoder().decode(params[0] as String))
                "getSignatureStatuses" -> context((params[0] as List<*>).map { status(it as String) })
                else -> throw RpcError(-32601, "Method not found")
            })
        } catch (e: RpcError) {
            reply + ("error" to mapOf("code" to e.code, "message" to e.message))
        } catch (e: RuntimeException) {
            reply + ("error" to mapOf("code" to -32602, "message" to "Invalid params: $e"))
        }
    }

    private fun context(value: Any?) = mapOf("context" to mapOf("slot" to slot), "value" to value)

    private fun account(address: String): Map<String, Any?>? = accounts[address]?.let {
        mapOf(
            "data" to listOf(Base64.getEncoder().encodeToString(it.data), "base64"),
            "owner" to it.owner,
            "lamports" to it.lamports,
            "executable" to false,
            "space" to it.data.size,
        )
    }

    @Synchronized
    private fun blockhash(): String = Base58.encode(ByteArray(32).also { java.security.SecureRandom().nextBytes(it) })
        .also { blockhashes += it }

    @Synchronized
    private fun status(signature: String): Map<String, Any?>? =
        if (signature !in statuses) null
        else mapOf("slot" to slot, "confirmations" to null, "err" to statuses[signature], "confirmationStatus" to "finalized")

    @Synchronized
    private fun send(raw: ByteArray): String {
        val read = Reader(raw)
        val signatures = List(read.shortvec()) { read.take(64) }
        val message = raw.copyOfRange(read.at, raw.size)
        var first = read.u8()
        val versioned = first and 0x80 != 0
        if (versioned) {
            if (first and 0x7f != 0) throw RpcError(-32602, "unsupported transaction version")
            first = read.u8()
        }
        val required = first
        val readonlySigned = read.u8()
        val readonlyUnsigned = read.u8()
        val keys = List(read.shortvec()) { Base58.encode(read.take(32)) }
        val blockhash = Base58.encode(read.take(32))
        val compiled = List(read.shortvec()) { Triple(read.u8(), List(read.shortvec()) { read.u8() }, read.take(read.shortvec())) }
        if (versioned && read.shortvec() != 0) throw RpcError(-32602, "address lookup tables are not served")
        if (read.at != raw.size || signatures.size != required || required > keys.size) {
            throw RpcError(-32602, "failed to deserialize the transaction")
        }
        signatures.forEachIndexed { i, signature ->
            if (!Keys.verify(keys[i], message, signature)) throw RpcError(-32003, "Transaction signature verification failure")
        }
        if (blockhash !in blockhashes) throw RpcError(-32002, "Transaction simulation failed: Blockhash not found")
        val id = Base58.encode(signatures[0])
        if (id in statuses) throw RpcError(-32002, "Transaction simulation failed: This transaction has already been processed")

        fun writable(i: Int) = if (i < required) i < required - readonlySigned else i < keys.size - readonlyUnsigned
        val transaction = Transaction(id, keys.take(required), compiled.map { (program, indexes, data) ->
            Instruction(keys[program], indexes.map { Meta(keys[it], it < required, writable(it)) }, data)
        })
        // Preflight: a failing instruction leaves every account as it was and nothing lands.
        val before = HashMap(accounts)
        try {
            for (instruction in transaction.instructions) {
                val handler = programs[instruction.program] ?: throw RpcError(-32002, "unknown program ${instruction.program}")
                handler(transaction, instruction)
            }
        } catch (e: Exception) {
            accounts.clear()
            accounts.putAll(before)
            throw RpcError(-32002, "Transaction simulation failed: ${e.message}")
        }
        statuses[id] = null
        slot++
        return id
    }

    private class Reader(val bytes: ByteArray) {
        var at = 0

        fun u8(): Int = bytes[at++].toInt() and 0xff

        fun take(n: Int): ByteArray = bytes.copyOfRange(at, at + n).also { at += n }

        /** Solana's compact length: seven bits a byte, low bits first. */
        fun shortvec(): Int {
            var value = 0
            var shift = 0
            while (true) {
                val b = u8()
                value = value or ((b and 0x7f) shl shift)
                if (b and 0x80 == 0) return value
                shift += 7
            }
        }
    }
}
