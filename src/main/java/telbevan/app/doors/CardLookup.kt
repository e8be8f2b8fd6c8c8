package telbevan.app.doors

import telbevan.app.chain.Endpoints
import telbevan.app.chain.SolanaRpc
import telbevan.app.ffi.IdentityCard
import telbevan.app.ffi.deriveKeyLinkAddress
import telbevan.app.ffi.readIdentityCardForKey
import telbevan.app.ffi.readKeyLink

/**
 * Given a public key, find the identity card that key is a member of.
 */
class CardLookup(

    private val rpc: SolanaRpc,

    private val vaultProgramId: String = Endpoints.TELBEVAN_VAULT_PROGRAM_ID,
) {

    /**
     * Ask the chain which of [keys] are on an identity card, in one [SolanaRpc.getMultipleAccounts]
     * call.
     *
     * @return the subset of [keys] that are linked to an identity, each mapped to that identity's
     *   address. Keys absent from the result are not on a card, which is a normal answer and not an
     *   error.
     */
    fun linkedIdentities(keys: List<String>): Map<String, String> {
        // Zero keys return before any chain call, so an empty list costs no request.
        if (keys.isEmpty()) return emptyMap()

        // One derived address per key, so this list keeps the length and order of keys.
        val derived = keys.map { deriveKeyLinkAddress(it, vaultProgramId) }
        // The loop below reads accounts by the index of keys, so this relies on one entry per
        // derived address, in the same order.
        val accounts = rpc.getMultipleAccounts(derived)

        // Keyed by the key the caller asked about, not by the address from the server: the mapping
        // the caller wants is `key -> identity`, and handing back `link_address -> identity` would
        // make it their problem to rejoin the two arrays by index.
        return buildMap {
            // Keys whose account is missing are skipped and leave no entry, the same as a key that
            // is not linked.
            keys.forEachIndexed { index, key ->
                val account = accounts[index] ?: return@forEachIndexed
                // Null here is one of two things, and this method cannot tell them apart: the key
                // is not a member, or the account at this address is not a key link in the
                // expected form.
                readKeyLink(account.data, account.owner, vaultProgramId)?.let { identity ->
                    put(key, identity)
                }
            }
        }
    }

    /**
     * Read [identityAddress] and confirm it is an identity card for [key].
     *
     * @throws BrokenCardException when no account exists at [identityAddress].
     * @throws telbevan.app.ffi.CardException when the account cannot be read as a card for [key].
     */
    fun verify(identityAddress: String, key: String): Card {
        // A missing account throws here; an account that exists but does not read as a card for
        // this key is left to readIdentityCardForKey.
        val account = rpc.getAccount(identityAddress)
            ?: throw BrokenCardException("the lookup account points at $identityAddress, and no such account exists")

        // The authority comparison below is made only after this read has accepted the account as
        // a card for key.
        val card = readIdentityCardForKey(account.data, account.owner, vaultProgramId, identityAddress, key)

        // Primary when the card's authority is this very key.
        return Card(
            identityAddress = identityAddress,
            isPrimaryAuthority = card.authority == key,
            card = card,
        )
    }

    class Card(
        val identityAddress: String,
        val isPrimaryAuthority: Boolean,
        val card: IdentityCard,
    )
}
