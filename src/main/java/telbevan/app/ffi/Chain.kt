package telbevan.app.ffi

import org.bouncycastle.math.ec.rfc8032.Ed25519
import java.nio.ByteBuffer
import java.nio.ByteOrder

/*
 * The vault program's accounts, as these readers parse them (all integers little-endian, all
 * addresses 32 raw bytes):
 *
 * - key link, at the address [deriveKeyLinkAddress] gives for a key: `u8 tag = 2`, then the
 *   identity card's address. 33 bytes.
 * - identity card: `u8 tag = 1`, the authority, `u8 n`, n further authorities, then `u8 pending`:
 *   0 for none, or 1 followed by `u8 tier` (0 = FAST), `i64 effective_at` (unix seconds) and the
 *   rotation's target key. 35 + 32n bytes, or 76 + 32n with a pending rotation.
 *
 * Its one instruction that this package checks, the sponsored rotation that recovery signs: data
 * `[2]`, accounts (identity card, writable; new root key, signer).
 */

private const val CARD_TAG: Byte = 1
private const val KEY_LINK_TAG: Byte = 2
private const val ROTATE_INSTRUCTION: Byte = 2
internal const val COMPUTE_BUDGET_PROGRAM = "ComputeBudget111111111111111111111111111111"

/** An account is not an identity card for the key asked about. */
class CardException(message: String) : Exception(message)

/** The tier of a pending rotation; FAST is the recovery's, which the card's holder can cancel. */
enum class RotationTier { FAST }

/** A rotation of the card to [target] that takes effect at [effectiveAt] (unix seconds). */
class PendingRotation(val tier: RotationTier, val effectiveAt: Long, val target: String)

/** An identity card: its [authority], the other keys on it, and its pending rotation. */
class IdentityCard(val authority: String, val extraAuthorities: List<String>, val pendingRotation: PendingRotation?)

/** The key-link address of [key] under [programId]: the program address of seeds ("key_link", key). */
fun deriveKeyLinkAddress(key: String, programId: String): String =
    Base58.encode(programAddress(listOf("key_link".toByteArray(), addressBytes(key)), addressBytes(programId)))

/** The identity address a key-link account names, or null when it is not the program's key link. */
fun readKeyLink(data: ByteArray, owner: String, programId: String): String? =
    if (owner != programId || data.size != 33 || data[0] != KEY_LINK_TAG) null
    else Base58.encode(data.copyOfRange(1, 33))

/**
 * The identity card at [identityAddress], when [key] is its authority or one of its other
 * authorities.
 *
 * @throws CardException when the account is not the program's, not a card, or [key] is not on it.
 */
@Throws(CardException::class)
fun readIdentityCardForKey(data: ByteArray, owner: String, programId: String, identityAddress: String, key: String): IdentityCard {
    if (owner != programId) throw CardException("$identityAddress is not owned by the vault program")
    val card = runCatching { parseCard(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)) }.getOrNull()
        ?: throw CardException("$identityAddress is not an identity card")
    if (key != card.authority && key !in card.extraAuthorities) throw CardException("$key is not on the card $identityAddress")
    return card
}

private fun parseCard(buffer: ByteBuffer): IdentityCard? {
    if (buffer.get() != CARD_TAG) return null
    val authority = buffer.address()
    val extra = List(buffer.get().toInt() and 0xff) { buffer.address() }
    val pending = when (buffer.get().toInt()) {
        0 -> null
        1 -> PendingRotation(RotationTier.entries[buffer.get().toInt()], buffer.getLong(), buffer.address())
        else -> return null
    }
    return IdentityCard(authority, extra, pending).takeIf { !buffer.hasRemaining() }
}

private fun ByteBuffer.address(): String = Base58.encode(ByteArray(32).also(::get))

/** Solana's program address: the first bump from 255 down whose hash is off the Ed25519 curve. */
internal fun programAddress(seeds: List<ByteArray>, programId: ByteArray): ByteArray {
    for (bump in 255 downTo 0) {
        val hash = sha256(*seeds.toTypedArray(), byteArrayOf(bump.toByte()), programId, "ProgramDerivedAddress".toByteArray())
        if (!Ed25519.validatePublicKeyPartial(hash, 0)) return hash
    }
    throw IllegalStateException("no program address for these seeds")
}

private fun addressBytes(address: String): ByteArray =
    requireNotNull(Base58.address(address)) { "$address is not an address" }

/** The sponsored rotation is not the one asked for. */
class SponsoredException(message: String) : Exception(message)

/** A checked rotation: the message to sign, and the signatures the sponsor already gave. */
class SponsoredRotation(val message: ByteArray, val cosignatures: List<SignerSignature>)

/**
 * Checks that [tx], a serialised transaction the backend built and co-signed, does only this:
 * the vault program at [vaultProgramId] starts the rotation of [identity] to [newRoot], with
 * compute-budget instructions beside it, a fee payer other than [newRoot], and a valid signature
 * from every other signer.
 */
@Throws(SponsoredException::class)
fun checkSponsoredRotation(tx: ByteArray, identity: String, newRoot: String, vaultProgramId: String): SponsoredRotation {
    val (signatures, message) = runCatching { SolanaTransaction.parse(tx) }.getOrNull()
        ?: throw SponsoredException("not a transaction")
    val keys = message.keys.map(Base58::encode)
    if (message.lookups > 0) throw SponsoredException("the rotation loads accounts from lookup tables")
    if (signatures.size != message.signers) throw SponsoredException("the signature count does not match the message")
    val root = keys.indexOf(newRoot)
    if (root !in 1 until message.signers) throw SponsoredException("the new root is not a signer, or pays the fee")
    val rotations = message.instructions.filter { keys[it.program] != COMPUTE_BUDGET_PROGRAM }
    val rotation = rotations.singleOrNull()
        ?: throw SponsoredException("the transaction does ${rotations.size} things besides its budget")
    if (keys[rotation.program] != vaultProgramId ||
        !rotation.data.contentEquals(byteArrayOf(ROTATE_INSTRUCTION)) ||
        rotation.accounts.map { keys[it] } != listOf(identity, newRoot) ||
        !message.isWritable(rotation.accounts[0])
    ) throw SponsoredException("the instruction is not the rotation of $identity to $newRoot")
    val cosignatures = (0 until message.signers).filter { it != root }.map { i ->
        if (!verifySignature(message.keys[i], message.bytes, signatures[i])) throw SponsoredException("${keys[i]} has not signed")
        SignerSignature(keys[i], signatures[i])
    }
    return SponsoredRotation(message.bytes, cosignatures)
}

/** A Solana transaction message, legacy or v0. */
internal class SolanaMessage(
    val bytes: ByteArray,
    val signers: Int,
    private val readonlySigners: Int,
    private val readonlyOthers: Int,
    val keys: List<ByteArray>,
    val instructions: List<Instruction>,
    /** How many address lookup tables the message loads; their accounts are not in [keys]. */
    val lookups: Int,
) {
    class Instruction(val program: Int, val accounts: List<Int>, val data: ByteArray)

    fun isWritable(index: Int): Boolean =
        if (index < signers) index < signers - readonlySigners else index in signers until keys.size - readonlyOthers
}

internal object SolanaTransaction {
    /** The signatures and the message of a serialised transaction. */
    fun parse(tx: ByteArray): Pair<List<ByteArray>, SolanaMessage> {
        val buffer = ByteBuffer.wrap(tx)
        val signatures = List(buffer.shortVec()) { ByteArray(64).also(buffer::get) }
        return signatures to message(tx.copyOfRange(buffer.position(), tx.size))
    }

    fun message(bytes: ByteArray): SolanaMessage {
        val buffer = ByteBuffer.wrap(bytes)
        val versioned = bytes[0].toInt() and 0x80 != 0
        if (versioned) require(buffer.get().toInt() and 0x7f == 0) { "only v0 messages are known" }
        val header = IntArray(3) { buffer.get().toInt() and 0xff }
        val keys = List(buffer.shortVec()) { ByteArray(32).also(buffer::get) }
        buffer.position(buffer.position() + 32)
        val instructions = List(buffer.shortVec()) {
            val program = buffer.get().toInt() and 0xff
            val accounts = List(buffer.shortVec()) { buffer.get().toInt() and 0xff }
            SolanaMessage.Instruction(program, accounts, ByteArray(buffer.shortVec()).also(buffer::get))
        }
        var lookups = 0
        if (versioned) repeat(buffer.shortVec()) {
            lookups++
            buffer.position(buffer.position() + 32)
            repeat(2) { buffer.position(buffer.position() + buffer.shortVec()) }
        }
        require(!buffer.hasRemaining() && header[0] in 1..keys.size)
        require(instructions.all { it.program < keys.size && (lookups > 0 || it.accounts.all { a -> a < keys.size }) })
        return SolanaMessage(bytes, header[0], header[1], header[2], keys, instructions, lookups)
    }

    /** Solana's compact u16: seven bits a byte, low first. */
    private fun ByteBuffer.shortVec(): Int {
        var value = 0
        for (shift in 0..14 step 7) {
            val b = get().toInt() and 0xff
            value = value or ((b and 0x7f) shl shift)
            if (b and 0x80 == 0) return value
        }
        throw IllegalArgumentException("compact u16 too long")
    }
}
