package telbevan.app.identity

import telbevan.app.chain.SolanaRpc
import telbevan.app.doors.CardLookup
import telbevan.app.ffi.Base58
import telbevan.app.ffi.programAddress
import telbevan.app.net.ActiveNetwork
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads a wallet's identity card from the chain: the card through [cards], and beside it, from
 * the attestation program, the card's pass and the pass schema. Those two accounts, integers
 * little-endian:
 *
 * - pass, at the program address of seeds ("attestation", card): `u8 tag = 1`, `u8 unique_human`,
 *   `u64 reputation`, `i64 expiry` (unix seconds). 18 bytes.
 * - pass schema, at the program address of seeds ("schema", "telbevan_pass"): `u8 tag = 2`,
 *   `i64 validity` (seconds a pass stays good). 9 bytes.
 *
 * Blocking: run it off the main thread.
 */
class IdentityRepository(
    private val rpc: SolanaRpc,
    private val cards: CardLookup,
    private val sasProgramId: String = ActiveNetwork.config.sasProgramId,
    private val clock: () -> Long = { System.currentTimeMillis() / 1_000 },
) {
    /**
     * The card that [address] opens through its key link; a snapshot without an identity when the
     * key is on no card.
     */
    fun load(address: String): IdentitySnapshot {
        val now = clock()
        val identity = cards.linkedIdentities(listOf(address))[address]
            ?: return IdentitySnapshot(null, null, null, null, null, null, now)
        val card = cards.verify(identity, address).card
        val (pass, schema) = rpc.getMultipleAccounts(
            listOf(attestationAddress("attestation", Base58.decode(identity)), attestationAddress("schema", SCHEMA)),
        ).map { account -> account?.takeIf { it.owner == sasProgramId }?.data }
        val passData = pass?.takeIf { it.size == PASS_SIZE && it[0] == PASS_TAG }?.let(::little)
        val uniqueHuman = passData?.get(1)?.toInt() == 1
        val reputation = passData?.getLong(2)
        val expiry = passData?.getLong(10)
        return IdentitySnapshot(
            identityAddress = identity,
            card = IdentitySnapshot.Card(card.authority, card.extraAuthorities),
            verification = expiry?.let { IdentitySnapshot.Verification(uniqueHuman && it > now, uniqueHuman, it) },
            verificationValiditySeconds = schema?.takeIf { it.size == SCHEMA_SIZE && it[0] == SCHEMA_TAG }
                ?.let { little(it).getLong(1) },
            reputation = reputation?.let { IdentitySnapshot.Reputation(it) },
            pendingRotation = card.pendingRotation,
            fetchedAtSeconds = now,
        )
    }

    private fun attestationAddress(kind: String, seed: ByteArray): String =
        Base58.encode(programAddress(listOf(kind.toByteArray(), seed), Base58.decode(sasProgramId)))

    private fun little(data: ByteArray): ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    private companion object {
        val SCHEMA = "telbevan_pass".toByteArray()
        const val PASS_TAG: Byte = 1
        const val PASS_SIZE = 18
        const val SCHEMA_TAG: Byte = 2
        const val SCHEMA_SIZE = 9
    }
}
