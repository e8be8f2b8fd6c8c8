package telbevan.app.doors

import telbevan.app.ledger.LedgerException
import telbevan.app.ledger.LedgerPath
import telbevan.app.ledger.LedgerProblem
import telbevan.app.ledger.SolanaApp

/**
 * The Ledger login flow: enumerate the keys a device holds, find the identity cards they open, and
 * confirm a chosen key on the device itself.
 *
 * A hardware wallet can tell its keys but not which identity card a key belongs to, so that
 * question goes to the chain through [CardLookup].
 */
class HardwareDoor(private val cards: CardLookup) {

    /**
     * The accounts on [app] whose public keys open an identity card, followed by account 0 of every
     * [LedgerPath.Form] that opened nothing there.
     *
     * A null [Candidate.identityAddress] is the normal case for a fresh device and not an error.
     *
     * @return the opening accounts in [LedgerPath.Form] order, then account index order; then the
     *   remaining account-0 entries in [LedgerPath.Form] order.
     *
     * @throws BrokenCardException when the keys on the device open more than one identity card.
     */
    fun scan(app: SolanaApp): List<Candidate> {
        // Form-major: indices 0 to 4 of the first form, then of the next, which gives the order
        // scan documents.
        val paths = LedgerPath.Form.entries.flatMap { form ->
            (0 until 5).map { LedgerPath(form, it) }
        }
        // Passed false here, unlike confirm, which passes true so the key is checked on the
        // device.
        val publicKeys = paths.map { app.publicKey(it, false) }
        // All the keys go to the chain in one lookup, not one call per key.
        val cardOf = cards.linkedIdentities(publicKeys)

        // More than one card on one device is not a list to present.
        val identities = cardOf.values.distinct()
        // Several keys opening the same card are fine; only distinct identity addresses count.
        if (identities.size > 1) {
            throw BrokenCardException("the keys on this device open ${identities.size} different identity cards")
        }

        // Filtering path indices keeps form-then-index order; each opening key costs one more
        // account read, and a card that fails to verify aborts the whole scan.
        val opened = paths.indices
            .filter { cardOf[publicKeys[it]] != null }
            .map { i ->
                val card = cards.verify(cardOf.getValue(publicKeys[i]), publicKeys[i])
                Candidate(paths[i], publicKeys[i], card.identityAddress, card.isPrimaryAuthority)
            }

        // Account 0 of every form is offered as well, unless a card already opened there.
        val fresh = LedgerPath.Form.entries
            .map { LedgerPath(it, 0) }
            .filter { path -> opened.none { it.path == path } }
            .map { Candidate(it, publicKeys[paths.indexOf(it)], identityAddress = null, isPrimaryAuthority = false) }

        // No path appears twice: an account-0 path that opened a card is left out of the fresh
        // list.
        return opened + fresh
    }

    /**
     * A key the scan found, and the card it opens.
     *
     * @property path the derivation path the key was read at.
     * @property address the public key the scan read at [path].
     * @property identityAddress the card this key opens, or null when it opens none.
     */
    data class Candidate(
        val path: LedgerPath,
        val address: String,
        val identityAddress: String?,
        val isPrimaryAuthority: Boolean,
    )

    /**
     * Prove, on the device, that [candidate] is an address this player holds.
     *
     * @throws LedgerException with [LedgerProblem.WRONG_DEVICE] when the device shows a different
     *   key than the scan did.
     */
    fun confirm(app: SolanaApp, candidate: Candidate) {
        /**
         * Read again at the same path, so a key that differs from the scan's reading is caught
         * before login.
         */
        val displayed = app.publicKey(candidate.path, true)
        if (displayed != candidate.address) {
            throw LedgerException(
                LedgerProblem.WRONG_DEVICE,
                "the device now shows $displayed at ${candidate.path}, not ${candidate.address}",
            )
        }
    }
}
