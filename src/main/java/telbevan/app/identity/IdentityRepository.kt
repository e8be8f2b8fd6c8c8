package telbevan.app.identity

import telbevan.app.chain.SolanaRpc
import telbevan.app.doors.CardLookup
import telbevan.app.ffi.Base58
import telbevan.app.net.ActiveNetwork
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Reads a wallet's identity card from the chain: the card through [cards], and beside it three
 * accounts of the attestation program, each at the SHA-256 of its name (integers little-endian):
 *
 * - the card's pass, "pass:<card>": the card's address, then `i64 expiry` (unix seconds). A pass
 *   is only issued to a unique human. 40 bytes.
 * - the card's reputation, "reputation:<card>": the card's address, then `u64 score`. 40 bytes.
 * - the pass schema, "schema:pass": `i64 validity`, the seconds a pass stays good. 8 bytes.
 *
 * Blocking: run it off the main thread.
 */
class IdentityRepository(
    private val rpc: SolanaRpc,
    private val cards: CardLookup,
    private val attestationProgramId: String = ActiveNetwork.config.sasProgramId,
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
        val (pass, reputation, schema) = rpc.getMultipleAccounts(
            listOf(named("pass:$identity"), named("reputation:$identity"), named("schema:pass")),
        ).map { account -> account?.takeIf { it.owner == attestationProgramId }?.data }
        val expiry = pass?.let { recordOf(identity, it) }?.getLong(32)
        return IdentitySnapshot(
            identityAddress = identity,
            card = IdentitySnapshot.Card(card.authority, card.extraAuthorities),
            verification = expiry?.let { IdentitySnapshot.Verification(it > now, uniqueHuman = true, expiry = it) },
            verificationValiditySeconds = schema?.takeIf { it.size == 8 }?.let { little(it).getLong(0) },
            reputation = reputation?.let { recordOf(identity, it) }?.let { IdentitySnapshot.Reputation(it.getLong(32)) },
            pendingRotation = card.pendingRotation,
            fetchedAtSeconds = now,
        )
    }

    /** A 40-byte record of [identity], or null when [data] is another's or of another size. */
    private fun recordOf(identity: String, data: ByteArray): ByteBuffer? =
        little(data).takeIf { data.size == 40 && Base58.encode(data.copyOf(32)) == identity }

    private fun named(name: String): String =
        Base58.encode(MessageDigest.getInstance("SHA-256").digest(name.toByteArray()))

    private fun little(data: ByteArray): ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
}
