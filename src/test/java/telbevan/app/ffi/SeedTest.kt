/*
 * Checks the path a recovery phrase takes. Seed.fromPhrase turns words and a passphrase into a
 * seed, deriveSolanaKey and slip10 derive ed25519 keys from it, and Seed.generate makes a phrase
 * that revealPhraseOnce hands out a single time. Imported and generated seeds are compared byte
 * for byte, and a closed seed must refuse to derive. The two hex helpers at the end serve the
 * other tests in this package too.
 */
package telbevan.app.ffi

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import kotlin.test.assertFailsWith

class SeedTest {
    /**
     * Eleven "abandon" and a final "about", joined by single spaces; the tests below cut or edit
     * this text to provoke each refusal.
     */
    private val abandon = (List(11) { "abandon" } + "about").joinToString(" ")

    @Test
    fun phraseGivesTheStandardSeedAndSolanaAddress() {
        // BIP39's first English vector, with its passphrase.
        Seed.fromPhrase(abandon, "TREZOR").use {
            assertEquals(
                "c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e53495531f09a6987599d18264c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04",
                it.seed.hex(),
            )
        }
        // Typed with stray case and spaces; m/44'/501'/0'/0' as Solana wallets derive it.
        Seed.fromPhrase("  " + abandon.uppercase().replace(" ", "  \n"), "").use {
            // Each space became two spaces and a newline, with two more spaces in front, so
            // fromPhrase must fold case and treat any run of whitespace as one break.
            assertEquals("HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk", it.deriveSolanaKey(0u).publicKey())
            // Different account indexes must give different keys, so the index really enters the
            // path.
            assertNotEquals(it.deriveSolanaKey(0u).publicKey(), it.deriveSolanaKey(1u).publicKey())
        }
    }

    @Test
    fun slip10MatchesItsFirstEd25519Vector() {
        val seed = "000102030405060708090a0b0c0d0e0f".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // slip10 takes the raw seed and a list of path indexes; the single index 0 must yield this
        // 32-byte key.
        assertEquals("68e0fe46dfb67e368c75379acec591dad19df3cde26e63b93a8e704f1dade7a3", slip10(seed, listOf(0u)).hex())
    }

    @Test
    fun newPhraseIsShownOnceAndImportsToTheSameKeys() {
        val seed = Seed.generate(WordCount.TWELVE, "")
        val phrase = seed.revealPhraseOnce()
        assertEquals(12, phrase.split(" ").size)
        // A second reveal is refused, so a Seed shows its phrase only once.
        assertFailsWith<SeedException.AlreadyShown> { seed.revealPhraseOnce() }
        Seed.fromPhrase(phrase, "").use { assertArrayEquals(seed.seed, it.seed) }
        seed.close()
        // After close, derivation throws KeyException.
        assertFailsWith<KeyException> { seed.deriveSolanaKey(0u) }
    }

    @Test
    fun typedPhraseIsRefusedForCountWordAndChecksum() {
        // Dropping the first word leaves 11, and the exception carries that count.
        assertEquals(11, assertFailsWith<SeedException.WordCount> { Seed.fromPhrase(abandon.substringAfter(" "), "") }.count)
        assertEquals("abandonn", assertFailsWith<SeedException.UnknownWord> { Seed.fromPhrase(abandon.replace("about", "abandonn"), "") }.word)
        // Twelve "abandon" are all known words, so only the checksum can fail.
        assertFailsWith<SeedException.Checksum> { Seed.fromPhrase(abandon.replace("about", "abandon"), "") }
    }
}

internal fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

/**
 * All whitespace, newlines included, is stripped before the text is read two hex digits at a time.
 */
internal fun hex(s: String) = s.replace(Regex("\\s"), "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
