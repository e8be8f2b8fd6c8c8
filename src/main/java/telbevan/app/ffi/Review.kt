package telbevan.app.ffi

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The programs a review names; UNKNOWN is every other. */
enum class ProgramKind { SYSTEM, COMPUTE_BUDGET, TOKEN, TOKEN2022, ASSOCIATED_TOKEN, MEMO, TELBEVAN_VAULT, UNKNOWN }

/** One instruction call: the program's kind and its id. */
data class ProgramCall(val kind: ProgramKind, val programId: String)

/**
 * What one instruction does, in the terms a person approves. An address is null when the
 * instruction takes it from a lookup table, which the review does not load.
 */
sealed class RequestAction {
    data class LinkKey(val isThisWallet: Boolean, val identity: String, val existingAuthority: String, val newAuthority: String) : RequestAction()
    data class SolTransfer(val lamports: ULong, val fromThisWallet: Boolean, val from: String?, val to: String?) : RequestAction()
    data class TokenTransfer(
        val amount: ULong, val decimals: UByte?, val mint: String?, val byThisWallet: Boolean, val destination: String?, val authority: String?,
    ) : RequestAction()
    data class CreateAccount(val fromThisWallet: Boolean, val account: String?, val owner: String, val lamports: ULong, val funder: String?) : RequestAction()
    data class Assign(val account: String?, val owner: String) : RequestAction()
    data class Approve(
        val byThisWallet: Boolean, val delegate: String?, val amount: ULong, val decimals: UByte?, val mint: String?, val source: String?,
    ) : RequestAction()
    data class Revoke(val source: String?) : RequestAction()
    data class SetAuthority(val account: String?, val current: String?, val newAuthority: String?) : RequestAction()
    data class CloseAccount(val byThisWallet: Boolean, val toThisWallet: Boolean, val account: String?, val destination: String?) : RequestAction()
    data class Burn(val byThisWallet: Boolean, val amount: ULong, val decimals: UByte?, val mint: String?, val account: String?) : RequestAction()
    data class CreateTokenAccount(val paidByThisWallet: Boolean, val owner: String?, val mint: String?, val payer: String?) : RequestAction()
    data class Memo(val text: String) : RequestAction()

    /** An instruction this review does not read; [dangerous] when it is handed this wallet. */
    data class Other(val dangerous: Boolean, val kind: ProgramKind, val programId: String) : RequestAction()
}

/**
 * A transaction as the wallet shows it before signing: what each instruction does, which
 * programs it calls, who pays, and who has signed or is still to sign besides this wallet.
 */
data class TransactionReview(
    val actions: List<RequestAction>,
    val programs: List<ProgramCall>,
    val walletWritable: Boolean,
    val walletPaysFee: Boolean,
    val feePayer: String,
    val priorityFeeLamports: ULong,
    val cosigners: List<String>,
    val awaiting: List<String>,
    val usesLookupTables: Boolean,
)

private val KNOWN = mapOf(
    "11111111111111111111111111111111" to ProgramKind.SYSTEM,
    COMPUTE_BUDGET_PROGRAM to ProgramKind.COMPUTE_BUDGET,
    "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA" to ProgramKind.TOKEN,
    "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb" to ProgramKind.TOKEN2022,
    "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL" to ProgramKind.ASSOCIATED_TOKEN,
    "MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr" to ProgramKind.MEMO,
    "Memo1UhkJRfHyvLMcVucJwxXeuD728EqVDDwQDxFMNo" to ProgramKind.MEMO,
)

/** Compute units a transaction gets per instruction when it sets no limit. */
private const val DEFAULT_UNITS = 200_000UL

/**
 * Reads [tx], a serialised transaction for [wallet] to sign, into a review. The vault program at
 * [vaultProgramId] links keys with instruction `[1]` over (identity card, key link, existing
 * authority, new key).
 *
 * @throws IllegalArgumentException when [tx] is not a transaction.
 */
fun reviewTransaction(tx: ByteArray, wallet: String, vaultProgramId: String): TransactionReview {
    val (signatures, message) = runCatching { SolanaTransaction.parse(tx) }.getOrNull()
        ?: throw IllegalArgumentException("not a transaction")
    require(signatures.size == message.signers) { "the signature count does not match the message" }
    val keys = message.keys.map(Base58::encode)
    val kinds = KNOWN + (vaultProgramId to ProgramKind.TELBEVAN_VAULT)
    var price = 0UL
    var units: ULong? = null
    val actions = mutableListOf<RequestAction>()
    val programs = message.instructions.map { ix ->
        val programId = keys[ix.program]
        val kind = kinds[programId] ?: ProgramKind.UNKNOWN
        val data = ByteBuffer.wrap(ix.data).order(ByteOrder.LITTLE_ENDIAN)
        val at = { i: Int -> ix.accounts.getOrNull(i)?.let(keys::getOrNull) }
        val other = RequestAction.Other(ix.accounts.any { keys.getOrNull(it) == wallet }, kind, programId)
        val action = runCatching {
            when (kind) {
                ProgramKind.COMPUTE_BUDGET -> when (data.get().toInt()) {
                    2 -> null.also { units = data.getInt().toUInt().toULong() }
                    3 -> null.also { price = data.getLong().toULong() }
                    else -> other
                }
                ProgramKind.SYSTEM -> system(data, at, wallet) ?: other
                ProgramKind.TOKEN, ProgramKind.TOKEN2022 -> token(data, at, wallet) ?: other
                ProgramKind.ASSOCIATED_TOKEN -> if (ix.data.size <= 1 && ix.data.all { it <= 1 }) {
                    RequestAction.CreateTokenAccount(at(0) == wallet, at(2), at(3), at(0))
                } else other
                ProgramKind.MEMO -> RequestAction.Memo(ix.data.toString(Charsets.UTF_8))
                ProgramKind.TELBEVAN_VAULT -> if (ix.data.contentEquals(byteArrayOf(1))) {
                    RequestAction.LinkKey(at(3) == wallet, at(0)!!, at(2)!!, at(3)!!)
                } else other
                ProgramKind.UNKNOWN -> other
            }
        }.getOrElse { other }
        action?.let(actions::add)
        ProgramCall(kind, programId)
    }
    val others = message.instructions.count { keys[it.program] != COMPUTE_BUDGET_PROGRAM }.toULong()
    val limit = units ?: (DEFAULT_UNITS * others)
    val signed = (0 until message.signers).filter { keys[it] != wallet }.partition { i -> signatures[i].any { it != 0.toByte() } }
    return TransactionReview(
        actions = actions,
        programs = programs,
        walletWritable = keys.indexOf(wallet).let { it >= 0 && message.isWritable(it) },
        walletPaysFee = keys[0] == wallet,
        feePayer = keys[0],
        // The price is in micro-lamports per unit, rounded up as the runtime charges it.
        priorityFeeLamports = (BigInteger(price.toString()) * BigInteger(limit.toString()) + BigInteger.valueOf(999_999))
            .divide(BigInteger.valueOf(1_000_000)).min(BigInteger(ULong.MAX_VALUE.toString())).toString().toULong(),
        cosigners = signed.first.map(keys::get),
        awaiting = signed.second.map(keys::get),
        usesLookupTables = message.lookups > 0,
    )
}

/** A system-program instruction: create account, assign, or transfer; null for any other. */
private fun system(data: ByteBuffer, at: (Int) -> String?, wallet: String): RequestAction? = when (data.getInt()) {
    0 -> {
        val lamports = data.getLong().toULong()
        data.getLong()
        RequestAction.CreateAccount(at(0) == wallet, at(1), address(data), lamports, at(0))
    }
    1 -> RequestAction.Assign(at(0), address(data))
    2 -> RequestAction.SolTransfer(data.getLong().toULong(), at(0) == wallet, at(0), at(1))
    else -> null
}

/** An SPL token instruction this review reads; null for any other. */
private fun token(data: ByteBuffer, at: (Int) -> String?, wallet: String): RequestAction? = when (data.get().toInt()) {
    3 -> RequestAction.TokenTransfer(data.getLong().toULong(), null, null, at(2) == wallet, at(1), at(2))
    12 -> RequestAction.TokenTransfer(data.getLong().toULong(), data.get().toUByte(), at(1), at(3) == wallet, at(2), at(3))
    4 -> RequestAction.Approve(at(2) == wallet, at(1), data.getLong().toULong(), null, null, at(0))
    13 -> RequestAction.Approve(at(3) == wallet, at(2), data.getLong().toULong(), data.get().toUByte(), at(1), at(0))
    5 -> RequestAction.Revoke(at(0))
    6 -> {
        data.get()
        RequestAction.SetAuthority(at(0), at(1), if (data.get().toInt() == 1) address(data) else null)
    }
    9 -> RequestAction.CloseAccount(at(2) == wallet, at(1) == wallet, at(0), at(1))
    8 -> RequestAction.Burn(at(2) == wallet, data.getLong().toULong(), null, at(1), at(0))
    15 -> RequestAction.Burn(at(2) == wallet, data.getLong().toULong(), data.get().toUByte(), at(1), at(0))
    else -> null
}

private fun address(data: ByteBuffer) = Base58.encode(ByteArray(32).also(data::get))
