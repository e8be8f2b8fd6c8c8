package telbevan.app.net

/**
 * The network this process talks to. [telbevan.app.WalletApplication] installs it before any
 * activity starts; everything that needs an endpoint, a program id or a storage name reads it here.
 */
object ActiveNetwork {
    @Volatile
    private var installed: NetworkConfig? = null

    /** The installed config. Reading it before [install] is a start-order bug, so it throws. */
    val config: NetworkConfig
        get() = installed ?: throw IllegalStateException("no network is installed")

    fun install(config: NetworkConfig) {
        installed = config
    }
}
