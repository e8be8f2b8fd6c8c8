package telbevan.app.identity

import telbevan.app.ffi.IdentityCard
import telbevan.app.ffi.PendingRotation

/**
 * The wallet's identity card as read from the chain at [fetchedAtSeconds] (unix seconds). A null
 * [identityAddress] means the wallet's key opens no card yet, and every other field is null too.
 */
class IdentitySnapshot(
    val identityAddress: String?,
    val card: Card?,
    /** The card's last verification; null when it was never verified. */
    val verification: Verification?,
    /** How long a verification stays good; null when the card does not say. */
    val verificationValiditySeconds: Long?,
    val reputation: Reputation?,
    /** A move of the card to a new key that has not taken effect yet. */
    val pendingRotation: PendingRotation?,
    val fetchedAtSeconds: Long,
) {
    /** The keys that act for the card: its [authority] first. */
    class Card(val authority: String, val extraAuthorities: List<String>)

    /**
     * [valid] while it has not expired and still marks a unique human; a verification that no
     * longer does was revoked.
     */
    class Verification(val valid: Boolean, val uniqueHuman: Boolean, val expiry: Long)

    class Reputation(val score: Long)

    companion object {
        fun none(fetchedAtSeconds: Long) = IdentitySnapshot(null, null, null, null, null, null, fetchedAtSeconds)

        /** The snapshot of [card], the card at [identityAddress]. */
        fun of(identityAddress: String, card: IdentityCard, fetchedAtSeconds: Long) = IdentitySnapshot(
            identityAddress = identityAddress,
            card = Card(card.authority, card.extraAuthorities),
            verification = card.verification?.let {
                Verification(it.uniqueHuman && it.expiry > fetchedAtSeconds, it.uniqueHuman, it.expiry)
            },
            verificationValiditySeconds = card.verificationValiditySeconds,
            reputation = card.reputation?.let { Reputation(it) },
            pendingRotation = card.pendingRotation,
            fetchedAtSeconds = fetchedAtSeconds,
        )
    }
}
