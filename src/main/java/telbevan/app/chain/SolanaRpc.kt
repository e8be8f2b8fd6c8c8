package telbevan.app.chain

import telbevan.app.net.ActiveNetwork
import telbevan.app.net.Json
import telbevan.app.net.JsonException
import telbevan.app.net.optionalString
import telbevan.app.net.requireObject
import telbevan.app.net.requireString
import java.io.IOException
import java.util.Base64

/**
 * Solana JSON-RPC at the active network's `rpcUrl`. Blocking calls: run them off the main thread.
 *
 * @throws RpcException when the node answers with a JSON-RPC error, [JsonException] for an answer
 *   of another shape.
 */
class SolanaRpc(private val transport: UrlHttpTransport) {
    /** An account's [data] and the program that [owner]s it. */
    class Account(val data: ByteArray, val owner: String)

    /** A transaction's state: [confirmation] is the commitment it reached, [error] its failure. */
    class SignatureStatus(val confirmation: String?, val error: String?) {
        /** Confirmed or finalized, without an error. */
        val landed: Boolean get() = error == null && (confirmation == "confirmed" || confirmation == "finalized")
    }

    /** A JSON-RPC error answer. */
    class RpcException(val code: Int, message: String) : IOException(message)

    fun getAccount(address: String): Account? =
        account(call("getAccountInfo", listOf(address, BASE64)).requireObject("result")["value"])

    /** One entry per address, in the order of [addresses]; null where no account exists. */
    fun getMultipleAccounts(addresses: List<String>): List<Account?> {
        val value = call("getMultipleAccounts", listOf(addresses, BASE64)).requireObject("result")["value"] as? List<*>
        if (value == null || value.size != addresses.size) throw JsonException("getMultipleAccounts answered another count")
        return value.map(::account)
    }

    fun latestBlockhash(): String =
        call("getLatestBlockhash", listOf(mapOf("commitment" to "confirmed")))
            .requireObject("result").requireObject("value").requireString("blockhash")

    /** Sends a signed, serialized transaction; returns its signature. */
    fun sendTransaction(transaction: ByteArray): String =
        call("sendTransaction", listOf(Base64.getEncoder().encodeToString(transaction), BASE64))
            .requireString("result")

    /** Null while the node has not seen [signature]. */
    fun signatureStatus(signature: String): SignatureStatus? {
        val status = call("getSignatureStatuses", listOf(listOf(signature)))
            .requireObject("result").objectListOrNulls("value").firstOrNull() ?: return null
        return SignatureStatus(status.optionalString("confirmationStatus"), status["err"]?.toString())
    }

    private fun account(value: Any?): Account? {
        val account = value as? Map<String, Any?> ?: return null
        val data = account["data"] as? List<*>
        val encoded = data?.getOrNull(0) as? String ?: throw JsonException("the account's data is not base64")
        return Account(Base64.getDecoder().decode(encoded), account.requireString("owner"))
    }

    private fun call(method: String, params: List<Any?>): Map<String, Any?> {
        val request = Json.encode(mapOf("jsonrpc" to "2.0", "id" to 1, "method" to method, "params" to params))
        val answer = Json.parseObject(transport.post(ActiveNetwork.config.rpcUrl, request))
        (answer["error"] as? Map<String, Any?>)?.let { error ->
            throw RpcException((error["code"] as? Double)?.toInt() ?: 0, error.optionalString("message") ?: "RPC error")
        }
        return answer
    }

    private fun Map<String, Any?>.objectListOrNulls(name: String): List<Map<String, Any?>?> =
        (this[name] as? List<*>)?.map { it as? Map<String, Any?> } ?: throw JsonException("the answer has no list '$name'")

    private companion object {
        val BASE64 = mapOf("encoding" to "base64")
    }
}
