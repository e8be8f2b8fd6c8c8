package telbevan.app.chain

import telbevan.app.net.ActiveNetwork

/** The chain side of the active network: read at each use, so they follow [ActiveNetwork]. */
object Endpoints {
    val TELBEVAN_VAULT_PROGRAM_ID: String get() = ActiveNetwork.config.telbevanVaultProgramId

    /** The cluster's name, as in `solana:<cluster>`. */
    val CLUSTER: String get() = ActiveNetwork.config.cluster
}
