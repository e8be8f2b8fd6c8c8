package telbevan.app.net

/**
 * The network a build talks to.
 */
enum class Network(val id: String) {
    DEVNET("devnet"),
    MAINNET("mainnet");

    /**
     * BUILD resolves when the companion first loads; an unknown id fails that load.
     */
    companion object {
        /** The network this build is wired to. */
        val BUILD: Network = ofId("devnet")
            ?: throw IllegalStateException("unknown network devnet")

        fun ofId(id: String): Network? = entries.find { it.id == id }
    }
}
