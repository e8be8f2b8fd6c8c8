package telbevan.app.doors

import telbevan.app.ffi.Seed
import telbevan.app.ffi.SeedException
import telbevan.app.ffi.SigningKey

/**
 * The seed phrase door: a typed phrase and its account index, made into the
 * account's key, and the identity card that key opens, if any, found through [cards].
 */
class SeedPhraseDoor(private val cards: CardLookup) {

    /**
     * @throws SeedException when the phrase has a wrong word count, an unknown word or a bad
     *   checksum.
     * @throws BrokenCardException or [telbevan.app.ffi.CardException] when the chain's answer about
     *   the key's card does not hold together.
     */
    fun open(phrase: String, account: UInt): Opened {
        // No passphrase: phrases made with one are not supported, as the import screen says.
        val key = Seed.fromPhrase(phrase, "").use { it.deriveSolanaKey(account) }
        return try {
            val address = key.publicKey()
            // A key on no card is a normal answer: it is offered alone.
            val card = cards.linkedIdentities(listOf(address))[address]?.let { cards.verify(it, address) }
            Opened(key, card)
        } catch (e: Throwable) {
            key.close()
            throw e
        }
    }

    /** The derived [key], which the caller now holds, and its [card], null when it has none. */
    class Opened(val key: SigningKey, val card: CardLookup.Card?)
}
