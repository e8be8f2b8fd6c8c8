package telbevan.app.net

import java.io.File

/**
 * Per-network configuration: endpoints, program IDs, cluster moniker, storage and
 * key names. The RPC URL is derived from the API base rather than configured twice.
 */
data class NetworkConfig(
    val network: Network,

    /** The API base. Derives `/rpc`. */
    val apiBase: String,

    /** The platform origin, a different host than the API. */
    val platformOrigin: String,
    val cluster: String,
    val telbevanVaultProgramId: String,
    val sasProgramId: String,

    /** Under filesDir. Per-network so the vaults never collide. */
    val vaultDirectory: String,

    /** Key aliases. Per-network so the two networks' keys never share a name. */
    val deviceKeyAlias: String,
    val biometricKeyAlias: String,

    /** Null for devnet. */
    val webViewDataSuffix: String?,

    /** The push instance these keys belong to. */
    val pushInstance: String,

    val rotationNotificationId: Int,
) {
    /** RPC is the API base plus `/rpc` — derived, never configured independently. */
    val rpcUrl: String get() = Endpoints(apiBase).url(RPC_PATH)

    /**
     * A relative name, so each network's vault lives under the same filesDir.
     */
    fun vaultDirectory(filesDir: File): File = File(filesDir, vaultDirectory)

    /** True on devnet. */
    val isTestNetwork: Boolean get() = network == Network.DEVNET

    companion object {
        const val RPC_PATH = "/rpc"

        // The same program IDs on both clusters.
        private const val TELBEVAN_VAULT = "G7e2Unnkgs9beGUoAprjmUTKktcVLeGSp4sJySHL4jZ3"
        private const val SAS = "22zoJMtdu4tQc2PzL74ZUT7FrwgB1Udec8DdW4yw4BdG"

        /**
         * Devnet keeps the unsuffixed names and a null WebView suffix; every per-network field
         * here must differ from MAINNET's.
         */
        val DEVNET = NetworkConfig(
            network = Network.DEVNET,
            apiBase = "https://api-dev.sample-wallet.example/v1",
            platformOrigin = "https://platform-dev.sample-wallet.example",
            cluster = "devnet",
            telbevanVaultProgramId = TELBEVAN_VAULT,
            sasProgramId = SAS,
            vaultDirectory = "vault",
            deviceKeyAlias = "telbevan.app.device.v1",
            biometricKeyAlias = "telbevan.app.biometric.v1",
            webViewDataSuffix = null,
            pushInstance = "identity",
            rotationNotificationId = 1,
        )

        /**
         * Every storage name, key alias, push instance and notification ID differs from DEVNET's,
         * so both configs can coexist on one device.
         */
        val MAINNET = NetworkConfig(
            network = Network.MAINNET,
            apiBase = "https://api.sample-wallet.example/v1",
            platformOrigin = "https://platform.sample-wallet.example",
            cluster = "mainnet",
            telbevanVaultProgramId = TELBEVAN_VAULT,
            sasProgramId = SAS,
            vaultDirectory = "vault-mainnet",
            deviceKeyAlias = "telbevan.app.mainnet.device.v1",
            biometricKeyAlias = "telbevan.app.mainnet.biometric.v1",
            webViewDataSuffix = "mainnet",
            pushInstance = "identity-mainnet",

            rotationNotificationId = 2,
        )

        /**
         * The exhaustive when means a new Network entry fails to compile until it gets a config.
         */
        fun of(network: Network): NetworkConfig = when (network) {
            Network.DEVNET -> DEVNET
            Network.MAINNET -> MAINNET
        }

        /**
         * Declared after DEVNET and MAINNET so both are initialised when of() runs; holds one
         * config per network in enum order.
         */
        val ALL: List<NetworkConfig> = Network.entries.map(::of)

        /** The active config if a push came from its instance, else null. */
        fun forPushInstance(instance: String): NetworkConfig? =
            ActiveNetwork.config.takeIf { it.pushInstance == instance }
    }
}
