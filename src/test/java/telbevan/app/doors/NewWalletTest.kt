/*
 * Checks that a fresh wallet hands out its 12-word phrase once and null after that, and that the
 * phrase, restored with an empty passphrase at account 0, gives the same public key the wallet
 * derives.
 */
package telbevan.app.doors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import telbevan.app.ffi.Seed

class NewWalletTest {
    @Test
    fun phraseIsHandedOverOnceAndRestoresTheSameKey() {
        NewWallet.generate().use { wallet ->
            val words = wallet.takePhrase()!!
            assertEquals(12, words.size)
            assertNull(wallet.takePhrase())
            val restored = Seed.fromPhrase(words.joinToString(" "), "").use { it.deriveSolanaKey(0u).publicKey() }
            assertEquals(restored, wallet.deriveKey().publicKey())
        }
    }
}
