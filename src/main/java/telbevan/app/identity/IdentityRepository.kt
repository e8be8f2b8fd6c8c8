package telbevan.app.identity

import telbevan.app.chain.SolanaRpc
import telbevan.app.doors.CardLookup

/** Reads a wallet's identity card from the chain. Blocking: run it off the main thread. */
class IdentityRepository(
    private val rpc: SolanaRpc,
    private val cards: CardLookup,
    private val clock: () -> Long = { System.currentTimeMillis() / 1_000 },
) {
    /**
     * The card that [address] opens, through its key link; a snapshot without an identity when
     * the key is on no card.
     */
    fun load(address: String): IdentitySnapshot {
        val now = clock()
        val identity = cards.linkedIdentities(listOf(address))[address] ?: return IdentitySnapshot.none(now)
        return IdentitySnapshot.of(identity, cards.verify(identity, address).card, now)
    }
}
