package telbevan.app.ledger

/**
 * Where on a hardware wallet an account's key lies: account [index] in one of the two path forms
 * that Solana wallets use. Paths compare by value, and [toString] is what [parse] reads back.
 */
data class LedgerPath(val form: Form, val index: Int) {
    init {
        require(index >= 0) { "an account index is not negative: $index" }
    }

    /** The two ways Solana wallets number their accounts. */
    enum class Form {
        /** m/44'/501'/index'/0', the path this app derives seed phrase keys at. */
        TELBEVAN,

        /** m/44'/501'/index', the path Ledger Live numbers its accounts by. */
        LEDGER_LIVE,
    }

    /** The path's steps, each one hardened on the device. */
    internal val steps: List<Int>
        get() = when (form) {
            Form.TELBEVAN -> listOf(44, 501, index, 0)
            Form.LEDGER_LIVE -> listOf(44, 501, index)
        }

    override fun toString(): String = steps.joinToString("/", prefix = "m/") { "$it'" }

    companion object {
        private val PATH = Regex("""m/44'/501'/(\d{1,10})'(/0')?""")

        /** @throws IllegalArgumentException when [text] is not a path that [toString] writes. */
        fun parse(text: String): LedgerPath {
            val match = PATH.matchEntire(text) ?: throw IllegalArgumentException("not a Solana account path: $text")
            val index = match.groupValues[1].toLongOrNull()?.takeIf { it <= Int.MAX_VALUE }
                ?: throw IllegalArgumentException("the account index of $text is too large")
            val form = if (match.groups[2] != null) Form.TELBEVAN else Form.LEDGER_LIVE
            return LedgerPath(form, index.toInt())
        }
    }
}
