package telbevan.app.identity

import telbevan.app.ffi.PendingRotation

/**
 * The wallet's identity card as read from the chain at [fetchedAtSeconds] (unix seconds). A null
 * [identityAddress] means the wallet's key opens no card yet, and every other field is null too.
 */
class IdentitySnapshot(
    val identityAddress: String?,
    val card: Card?,
    /** The card's pass; null when it has none. */
    val verification: Verification?,
    /** How long a pass stays good; null when that could not be read. */
    val verificationValiditySeconds: Long?,
    val reputation: Reputation?,
    /** A move of the card to a new key that has not taken effect yet. */
    val pendingRotation: PendingRotation?,
    val fetchedAtSeconds: Long,
) {
    /** The keys that act for the card, its [authority] first. */
    class Card(val authority: String, val extraAuthorities: List<String>)

    /**
     * [valid] until [expiry] (unix seconds) while it marks a unique human; a pass that no longer
     * does was revoked.
     */
    class Verification(val valid: Boolean, val uniqueHuman: Boolean, val expiry: Long)

    class Reputation(val score: Long)
}
