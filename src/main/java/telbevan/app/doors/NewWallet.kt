package telbevan.app.doors

import telbevan.app.ffi.Seed
import telbevan.app.ffi.SigningKey
import telbevan.app.ffi.WordCount

/**
 * A wallet that exists nowhere but on this device.
 */
class NewWallet private constructor(
    private val seed: Seed,
    phrase: String,
) : AutoCloseable {

    /** The twelve words, once. */
    private var phrase: List<String>? = phrase.split(' ')

    /**
     * Hand over the phrase.
     *
     * @return `null` the second and every later time, and after [close].
     */
    fun takePhrase(): List<String>? =
        phrase.also {
            // also returns the old value before clearing, so only the first call sees the words.
            phrase = null
        }

    /**
     * The interactive key, at account 0.
     */
    fun deriveKey(): SigningKey =
        seed.deriveSolanaKey(ACCOUNT)

    override fun close() {
        // Cleared before the seed, so the phrase is gone even if closing the seed throws.
        phrase = null
        seed.close()
    }

    companion object {
        /** One interactive key, and no other. */
        private const val ACCOUNT = 0u

        /** No passphrase. */
        private const val PASSPHRASE = ""

        /** Twelve words is what sixteen bytes of entropy is. */
        private val WORDS = WordCount.TWELVE

        /** A fresh seed and its phrase; the seed is closed if revealing the phrase fails. */
        fun generate(): NewWallet {
            val seed = Seed.generate(WORDS, PASSPHRASE)
            return try {
                // If revealing the phrase throws, no NewWallet exists to close the seed, so it is
                // closed here and the original error rethrown.
                NewWallet(seed, seed.revealPhraseOnce())
            } catch (e: Throwable) {
                seed.close()
                throw e
            }
        }
    }
}
