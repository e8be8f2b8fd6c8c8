package telbevan.app.ffi

import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** How many words a new phrase has; twelve words carry sixteen bytes of entropy. */
enum class WordCount(internal val entropyBytes: Int) {
    TWELVE(16),
}

/** Why a phrase was refused, or could not be shown. */
sealed class SeedException(message: String) : Exception(message) {
    /** The phrase has a count of words that BIP39 does not have (12, 15, 18, 21 or 24). */
    class WordCount(val count: Int) : SeedException("a phrase has 12, 15, 18, 21 or 24 words, not $count")

    /** [word] is not on the BIP39 English list. */
    class UnknownWord(val word: String) : SeedException("'$word' is not a phrase word")

    /** Every word is known, but the last word's checksum does not match: a word is wrong. */
    class Checksum : SeedException("the phrase's checksum does not match")

    /** The phrase is shown once only. */
    class AlreadyShown : SeedException("the phrase was already shown")
}

/**
 * A BIP39 seed: the words, shown once, and the 64-byte seed they make with the passphrase, from
 * which Solana keys are derived by SLIP-0010. [close] wipes both.
 */
class Seed private constructor(private var phrase: String?, passphrase: String) : AutoCloseable {
    internal val seed: ByteArray = PKCS5S2ParametersGenerator(SHA512Digest()).run {
        init(nfkd(phrase!!), nfkd("mnemonic$passphrase"), PBKDF2_ROUNDS)
        (generateDerivedParameters(512) as KeyParameter).key
    }

    /** The words, separated by single spaces; the second call throws [SeedException.AlreadyShown]. */
    @Throws(SeedException::class)
    fun revealPhraseOnce(): String = (phrase ?: throw SeedException.AlreadyShown()).also { phrase = null }

    /** The key at m/44'/501'/[account]'/0', Solana's path. */
    @Throws(KeyException::class)
    fun deriveSolanaKey(account: UInt): SigningKey {
        if (closed) throw KeyException("the seed is closed")
        val secret = slip10(seed, listOf(44u, 501u, account, 0u))
        return try { SigningKey.fromSecret(secret) } finally { secret.fill(0) }
    }

    private var closed = false

    override fun close() {
        closed = true
        phrase = null
        seed.fill(0)
    }

    companion object {
        private const val PBKDF2_ROUNDS = 2048

        /** A new phrase of [words] from fresh entropy, and its seed under [passphrase]. */
        fun generate(words: WordCount, passphrase: String): Seed {
            val entropy = ByteArray(words.entropyBytes).also(SecureRandom()::nextBytes)
            return try { Seed(phraseOf(entropy), passphrase) } finally { entropy.fill(0) }
        }

        /**
         * The seed of a typed [phrase]: words split on any white space, case ignored.
         *
         * @throws SeedException.WordCount, [SeedException.UnknownWord] or [SeedException.Checksum].
         */
        @Throws(SeedException::class)
        fun fromPhrase(phrase: String, passphrase: String): Seed {
            val words = phrase.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.size !in 12..24 || words.size % 3 != 0) throw SeedException.WordCount(words.size)
            val bits = BooleanArray(words.size * 11)
            words.forEachIndexed { w, word ->
                val index = WORDS.binarySearch(word).takeIf { it >= 0 } ?: throw SeedException.UnknownWord(word)
                for (b in 0 until 11) bits[w * 11 + b] = (index shr (10 - b)) and 1 == 1
            }
            val entropy = ByteArray(bits.size * 32 / 33 / 8)
            for (i in 0 until entropy.size * 8) if (bits[i]) entropy[i / 8] = (entropy[i / 8].toInt() or (0x80 ushr (i % 8))).toByte()
            val expected = phraseOf(entropy)
            entropy.fill(0)
            if (expected != words.joinToString(" ")) throw SeedException.Checksum()
            return Seed(expected, passphrase)
        }

        /** The BIP39 English list, sorted, as the standard gives it. */
        private val WORDS: List<String> by lazy {
            Seed::class.java.getResourceAsStream("bip39-english.txt")!!.bufferedReader().readLines()
        }

        /** The words of [entropy]: its bits and the first bits of its SHA-256, eleven bits a word. */
        private fun phraseOf(entropy: ByteArray): String {
            val hash = MessageDigest.getInstance("SHA-256").digest(entropy)
            val bits = entropy.size * 8 + entropy.size / 4
            fun bit(i: Int): Int {
                val byte = if (i < entropy.size * 8) entropy[i / 8] else hash[i / 8 - entropy.size]
                return (byte.toInt() ushr (7 - i % 8)) and 1
            }
            return (0 until bits / 11).joinToString(" ") { w ->
                WORDS[(0 until 11).fold(0) { acc, b -> (acc shl 1) or bit(w * 11 + b) }]
            }
        }

        private fun nfkd(text: String): ByteArray =
            Normalizer.normalize(text, Normalizer.Form.NFKD).toByteArray(Charsets.UTF_8)

    }
}

/** The SLIP-0010 Ed25519 private key of [seed] at [path], every step hardened as Ed25519 needs. */
internal fun slip10(seed: ByteArray, path: List<UInt>): ByteArray {
    var node = hmacSha512("ed25519 seed".toByteArray(), seed)
    for (index in path) {
        val data = ByteArray(37)
        node.copyInto(data, 1, 0, 32)
        val hardened = (index or 0x80000000u).toInt()
        for (i in 0 until 4) data[33 + i] = (hardened ushr (24 - 8 * i)).toByte()
        val next = hmacSha512(node.copyOfRange(32, 64), data)
        node.fill(0)
        data.fill(0)
        node = next
    }
    return node.copyOf(32).also { node.fill(0) }
}

private fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA512").run {
        init(SecretKeySpec(key, "HmacSHA512"))
        doFinal(data)
    }
