package telbevan.app.signer

/**
 * Everything the wallet can ask of one account: transaction and text signatures.
 */
interface AccountSigner : TransactionSigner, TextSigner {
    /**
     * Both parent interfaces declare these, and one value serves both.
     */
    override val address: String
    override val hardware: Boolean
}
