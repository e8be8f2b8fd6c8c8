// Part of the stand-in Telbevan API (see StubServer): identity cards on the stand-in chain, with
// their key links, passes and pending rotations, and the relayer that takes the cancel of a
// rotation. Not the real vault program or service.
package telbevan.stub

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import telbevan.app.ffi.Base58
import telbevan.app.ffi.deriveKeyLinkAddress
import telbevan.app.net.NetworkConfig
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * The vault program's cards and the attestation program's passes and reputations, in the layouts
 * the app's readers parse (`ffi.readIdentityCardForKey`, `identity.IdentityRepository`). The vault
 * program's instructions go through [vaultInstructions], by their first data byte (the check service
 * adds the sponsored rotation `[2]`); this file adds the cancel of a pending rotation, `[3]` over
 * (card, writable; a key on the card, signer).
 */
class StubCards(private val chain: StubChain) {
    class Rotation(val tier: Int, val effectiveAt: Long, val target: String)

    class Card(val authority: String, val extraAuthorities: List<String>, val pending: Rotation?)

    // The server's config is devnet's (see [StubServer.install]).
    val vault: String = NetworkConfig.DEVNET.telbevanVaultProgramId
    private val sas: String = NetworkConfig.DEVNET.sasProgramId

    /** Handlers of the vault program's instructions, by their first data byte. */
    val vaultInstructions = ConcurrentHashMap<Int, (StubChain.Transaction, StubChain.Instruction) -> Unit>()

    /** False while the relayer is down. */
    @Volatile var relayerUp = true

    private val relayerKey = Ed25519PrivateKeyParameters(SecureRandom())
    val relayer: String = Base58.encode(relayerKey.generatePublicKey().encoded)

    init {
        vaultInstructions[CANCEL] = { _, ix -> cancel(ix) }
        // The pass schema: a pass stays good for a year, as the check service issues it.
        chain.accounts[named("schema:pass")] = StubChain.Account(sas, little(8).putLong(YEAR_S).array())
    }

    /** Puts [card] at [identity], with a key link for each of its keys. */
    fun put(identity: String, card: Card) {
        chain.accounts[identity] = StubChain.Account(vault, encode(card))
        for (key in listOf(card.authority) + card.extraAuthorities) {
            val link = ByteArray(1) { 2 } + Base58.decode(identity)
            chain.accounts[deriveKeyLinkAddress(key, vault)] = StubChain.Account(vault, link)
        }
    }

    fun card(identity: String): Card? = chain.accounts[identity]?.takeIf { it.owner == vault }?.let { decode(it.data) }

    /**
     * Gives [identity] a pass until [expiry] and a [reputation], in the attestation program's
     * accounts at the SHA-256 of their names; the pass is laid out as the check service lands it.
     */
    fun attest(identity: String, expiry: Long, reputation: Long) {
        chain.accounts[named("pass:$identity")] = StubChain.Account(sas, Base58.decode(identity) + little(8).putLong(expiry).array())
        chain.accounts[named("reputation:$identity")] =
            StubChain.Account(sas, Base58.decode(identity) + little(8).putLong(reputation).array())
    }

    /** The relayer's cancel of [identity]'s rotation for [authority]: paid and signed by the relayer. */
    fun cancelTransaction(identity: String, authority: String, blockhash: String): ByteArray {
        val message = ByteArrayOutputStream().apply {
            // Two signers, the second read-only; the program is the one read-only other account.
            write(byteArrayOf(2, 1, 1, 4))
            for (key in listOf(relayer, authority, identity, vault, blockhash)) write(Base58.decode(key))
            write(byteArrayOf(1, 3, 2, 2, 1, 1, CANCEL.toByte()))
        }.toByteArray()
        val signature = Ed25519Signer().run {
            init(true, relayerKey)
            update(message, 0, message.size)
            generateSignature()
        }
        return byteArrayOf(2) + signature + ByteArray(64) + message
    }

    private fun cancel(ix: StubChain.Instruction) {
        val (account, key) = ix.accounts
        val card = card(account.address) ?: error("${account.address} is not a card")
        require(account.writable && key.signer) { "the cancel needs the card writable and a key's signature" }
        require(key.address == card.authority || key.address in card.extraAuthorities) { "${key.address} is not on the card" }
        require(card.pending != null) { "no rotation is pending" }
        chain.accounts[account.address] = StubChain.Account(vault, encode(Card(card.authority, card.extraAuthorities, null)))
    }

    private fun encode(card: Card): ByteArray = ByteArrayOutputStream().apply {
        write(1)
        write(Base58.decode(card.authority))
        write(card.extraAuthorities.size)
        card.extraAuthorities.forEach { write(Base58.decode(it)) }
        val pending = card.pending
        if (pending == null) write(0) else {
            write(1)
            write(pending.tier)
            write(little(8).putLong(pending.effectiveAt).array())
            write(Base58.decode(pending.target))
        }
    }.toByteArray()

    private fun decode(data: ByteArray): Card {
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        fun address() = Base58.encode(ByteArray(32).also(buffer::get))
        require(buffer.get().toInt() == 1) { "not a card" }
        val authority = address()
        val extra = List(buffer.get().toInt()) { address() }
        val pending = if (buffer.get().toInt() == 0) null else Rotation(buffer.get().toInt(), buffer.getLong(), address())
        return Card(authority, extra, pending)
    }

    private fun little(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private fun named(name: String) = Base58.encode(MessageDigest.getInstance("SHA-256").digest(name.toByteArray()))

    companion object {
        const val CANCEL = 3
        const val YEAR_S = 365L * 24 * 3600
    }
}

/**
 * The vault program on the chain, and `POST /rotation/cancel` {identity, authority, scan_token}
 * → {transaction (base64)}: the relayer's cancel, for the authority to sign and send. The scan
 * token is a passed cancel check of the card (see [StubChecks]), good for one cancel. 503 while
 * the relayer is down, 410 for a scan token it does not take: `rotation.RotationCancel`.
 */
internal fun StubServer.cardRoutes() {
    chain.program(cards.vault) { tx, ix ->
        val handler = ix.data.firstOrNull()?.let { cards.vaultInstructions[it.toInt()] } ?: error("unknown vault instruction")
        handler(tx, ix)
    }
    route("POST", "/rotation/cancel") { call ->
        if (!cards.relayerUp) throw StubServer.Refused(503, "the relayer is down")
        val identity = call.string("identity")
        val token = call.string("scan_token")
        val scan = checks.passed[token]
        if (scan == null || scan.purpose != "cancel_rotation" || scan.identity != identity) {
            throw StubServer.Refused(410, "the scan token is not good for this card")
        }
        checks.passed.remove(token)
        val latest = chain.rpc(mapOf("id" to 1, "method" to "getLatestBlockhash", "params" to emptyList<Any>()))
        @Suppress("UNCHECKED_CAST")
        val blockhash = ((latest["result"] as Map<String, Any?>)["value"] as Map<String, Any?>)["blockhash"] as String
        val tx = cards.cancelTransaction(identity, call.string("authority"), blockhash)
        mapOf("transaction" to Base64.getEncoder().encodeToString(tx))
    }
}
