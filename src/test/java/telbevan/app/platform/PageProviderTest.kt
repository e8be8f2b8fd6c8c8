/*
 * Drives PageProvider, which answers a page's wallet requests, through JSON requests sent to
 * handle. Each request either answers at once or raises a Sheet, which accept, decline, dismiss or
 * onDevice then move on. Signing runs on a background executor that the test drains by hand.
 * Connect grants live in a ConnectGrantStore on a temporary folder, so a second provider can see
 * them. Replies are parsed and popped from the end, and signatures are checked with BouncyCastle
 * against the wallet key.
 */
package telbevan.app.platform

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import telbevan.app.ffi.Base58
import telbevan.app.ffi.KeyException
import telbevan.app.ffi.SignerSignature
import telbevan.app.ffi.SigningKey
import telbevan.app.ledger.LedgerException
import telbevan.app.ledger.LedgerProblem
import telbevan.app.net.ActiveNetwork
import telbevan.app.net.Json
import telbevan.app.net.NetworkConfig
import telbevan.app.platform.PageProvider.Ask
import telbevan.app.platform.PageProvider.Refusal
import telbevan.app.platform.PageProvider.Sheet
import telbevan.app.signer.AccountSigner
import telbevan.app.signer.SoftwareSigner
import telbevan.app.signer.TextSignature
import java.util.Base64

class PageProviderTest {
    @get:Rule
    val folder = TemporaryFolder()

    init {
        // The network is installed in the constructor, before any provider exists.
        ActiveNetwork.install(NetworkConfig.DEVNET)
    }

    private val queued = ArrayDeque<Runnable>()
    /**
     * Lazy, because the temporary folder's root exists only once the rule has run, which is after
     * the test class is built.
     */
    private val provider by lazy {
        // Background work is queued for runBackground; the last executor runs its task at once.
        PageProvider(PlatformOrigin("https://platform.example"), ConnectGrantStore(folder.root), { queued += it }, { it.run() })
    }
    private val key = SigningKey.generate()
    private val wallet = key.publicKey()
    private val software = PageProvider.Signers.software(key, SoftwareSigner(key))
    private val replies = mutableListOf<Map<String, Any?>>()

    /**
     * Every request carries id 1; each reply is parsed and appended to replies.
     */
    private fun send(method: String, params: Map<String, Any?> = emptyMap(), signers: PageProvider.Signers? = software) =
        provider.handle(Json.encode(mapOf("id" to 1.0, "method" to method, "params" to params)), signers) {
            replies += Json.parseObject(it)
        }

    /**
     * result and errorCode both pop the newest reply, so each assertion consumes exactly one.
     */
    private fun result() = replies.removeLast()["result"] as Map<*, *>
    private fun errorCode() = (replies.removeLast()["error"] as Map<*, *>)["code"]
    /**
     * Keeps taking from the front until the queue is empty, so work queued while draining also
     * runs.
     */
    private fun runBackground() = generateSequence { queued.removeFirstOrNull() }.forEach { it.run() }
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun bytes(value: Any?) = Base64.getDecoder().decode(value as String)

    private fun verifies(signature: ByteArray, message: ByteArray) = Ed25519Signer().run {
        init(false, Ed25519PublicKeyParameters(Base58.decode(wallet), 0))
        update(message, 0, message.size)
        verifySignature(signature)
    }

    /**
     * Accepts the connect sheet and drops its reply, so later pops see only new replies.
     */
    private fun connect() {
        send("connect")
        provider.accept()
        replies.clear()
    }

    /**
     * A refusal shows on the sheet and also, as the enum's name, in the error reply; dismiss must
     * clear the sheet.
     */
    private fun refusedWith(reason: Refusal) {
        assertEquals(reason, (provider.sheet as Sheet.Refused).reason)
        assertEquals(reason.name, (replies.removeLast()["error"] as Map<*, *>)["reason"])
        provider.dismiss()
        assertNull(provider.sheet)
    }

    /** A legacy message [signer] signs, calling [program] (System by default) once with each of [data]. */
    private fun message(
        vararg data: ByteArray,
        signer: ByteArray = Base58.decode(wallet),
        program: ByteArray = ByteArray(32),
    ): ByteArray = byteArrayOf(1, 0, 1, 2) + signer + program + ByteArray(32) + byteArrayOf(data.size.toByte()) +
        data.fold(ByteArray(0)) { all, it -> all + byteArrayOf(1, 1, 0, it.size.toByte()) + it }

    /**
     * Prefixes one signature slot of 64 zero bytes. The message runs four header bytes, the signer
     * key, the program key and 32 zero bytes, then a one-byte instruction count. Each instruction
     * follows as four bytes ending in its data length, then the data. All sizes are single bytes,
     * so the data stays short.
     */
    private fun transaction(message: ByteArray) = byteArrayOf(1) + ByteArray(64) + message

    @Test
    fun connectIsAskedOnceAndRememberedForTheOrigin() {
        // Without a stored grant, a silent connect fails with 4001 instead of asking.
        send("connect", mapOf("silent" to true))
        assertEquals(4001.0, errorCode())
        send("connect")
        assertEquals(Sheet.Asking(Ask.Connect, false), provider.sheet)
        provider.decline()
        // Declining answers the same 4001.
        assertEquals(4001.0, errorCode())
        send("connect")
        provider.accept()
        assertEquals(listOf(wallet), result()["accounts"])
        assertNull(provider.sheet)
        // A new provider over the same store answers without asking.
        PageProvider(PlatformOrigin("https://platform.example"), ConnectGrantStore(folder.root), {}, {})
            .handle("""{"id":2,"method":"connect"}""", software) { replies += Json.parseObject(it) }
        // The second provider's no-op executors are enough, since a remembered grant answers
        // without a sheet or signing.
        assertEquals(listOf(wallet), result()["accounts"])
        // After disconnect, this provider answers a signing request with 4100.
        send("disconnect")
        send("signMessage", mapOf("message" to b64("hi".toByteArray())))
        assertEquals(4100.0, errorCode())
    }

    @Test
    fun aMessageIsSignedOnceApprovedAndOneRequestIsOpenAtATime() {
        connect()
        val text = "Vote for hill 7".toByteArray()
        send("signMessage", mapOf("message" to b64(text)))
        // The bytes decode as text, so the ask carries that text beside the raw bytes.
        assertEquals(Sheet.Asking(Ask.Message("Vote for hill 7", text), false), provider.sheet)
        send("signMessage", mapOf("message" to b64(text)))
        // A second request while a sheet is open gets -32002 and leaves the first sheet in place.
        assertEquals(-32002.0, errorCode())
        provider.accept()
        // Accepting moves to Signing; the signature arrives only once the background queue runs.
        assertEquals(Sheet.Signing(Ask.Message("Vote for hill 7", text), false), provider.sheet)
        runBackground()
        assertTrue(verifies(bytes(result()["signature"]), text))
        assertNull(provider.sheet)
        // Bytes that are not text are shown as such and still signed by a key held here.
        send("signMessage", mapOf("message" to b64(byteArrayOf(1, 2, 3))))
        // Bytes that are not text leave the ask's text null.
        assertNull((provider.sheet as Sheet.Asking).ask.let { (it as Ask.Message).text })
        provider.decline()
        assertEquals(4001.0, errorCode())
    }

    @Test
    fun messagesThatAreNotThePagesToSignAreRefused() {
        connect()
        // Refused here: a full transaction, a bare transaction message, text that starts with the
        // app's own sign-in statement, and bytes carrying the offchain-message prefix.
        val refused = mapOf(
            transaction(message(byteArrayOf(2, 0, 0, 0))) to Refusal.MESSAGE_IS_TRANSACTION,
            message(byteArrayOf(2, 0, 0, 0)) to Refusal.MESSAGE_IS_TRANSACTION,
            "Sign in to Telbevan\naddress: $wallet".toByteArray() to Refusal.APP_STATEMENT,
            byteArrayOf(-1) + "solana offchain".toByteArray() to Refusal.UNSUPPORTED_MESSAGE,
        )
        for ((bytes, reason) in refused) {
            send("signMessage", mapOf("message" to b64(bytes)))
            refusedWith(reason)
        }
    }

    @Test
    fun signInBuildsTheMessageForThisSiteAndConnects() {
        // A domain other than the origin's host fails the checks.
        send("signIn", mapOf("domain" to "evil.example"))
        refusedWith(Refusal.CHECKS)
        // The app's own sign-in statement is refused here as well.
        send("signIn", mapOf("statement" to "Sign in to Telbevan"))
        refusedWith(Refusal.APP_STATEMENT)
        send("signIn", mapOf("statement" to "Welcome", "nonce" to "n1"))
        val ask = (provider.sheet as Sheet.Asking).ask as Ask.SignIn
        // The text is built from the origin's host, the wallet, the statement and the nonce.
        assertEquals(
            "platform.example wants you to sign in with your Solana account:\n$wallet\n\nWelcome\n\nNonce: n1",
            ask.signIn.text(),
        )
        provider.accept()
        runBackground()
        val signed = result()
        assertEquals(wallet, signed["account"])
        assertTrue(verifies(bytes(signed["signature"]), ask.signIn.text().toByteArray()))
        // Signing in also granted the connection, so connect answers at once.
        send("connect")
        assertEquals(listOf(wallet), result()["accounts"])
    }

    @Test
    fun aTransactionIsSignedInTheWalletsSlot() {
        connect()
        val message = message(byteArrayOf(2, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0))
        send("signTransaction", mapOf("transaction" to b64(transaction(message))))
        assertTrue((provider.sheet as Sheet.Asking).ask is Ask.Transaction)
        provider.accept()
        runBackground()
        val signed = bytes(result()["signedTransaction"])
        // Bytes 1 to 64 are the filled slot and must verify over the message; the message follows
        // unchanged.
        assertTrue(verifies(signed.copyOfRange(1, 65), message))
        assertTrue(signed.copyOfRange(65, signed.size).contentEquals(message))
    }

    @Test
    fun transactionsTheWalletMustNotSignAreRefused() {
        connect()
        // use closes the other key once its address is read.
        val other = SigningKey.generate().use { Base58.decode(it.publicKey()) }
        // Three bytes cannot parse as a transaction, and a message whose signer is another key
        // fails the same checks.
        val refused = mapOf(
            byteArrayOf(1, 2, 3) to Refusal.CHECKS,
            transaction(message(byteArrayOf(2, 0, 0, 0), signer = other)) to Refusal.CHECKS,
            transaction(message(byteArrayOf(4, 0, 0, 0))) to Refusal.DURABLE_NONCE,
            transaction(message(byteArrayOf(1, 0, 0, 0) + ByteArray(32) { 7 })) to Refusal.GIVES_AWAY_THE_WALLET,
            // A million units at 20 lamports each: 0.02 SOL.
            transaction(
                message(
                    byteArrayOf(2, 0x40, 0x42, 0x0f, 0),
                    byteArrayOf(3, 0, 0x2d, 0x31, 0x01, 0, 0, 0, 0),
                    program = Base58.decode("ComputeBudget111111111111111111111111111111"),
                ),
            ) to Refusal.PRIORITY_FEE,
        )
        for ((bytes, reason) in refused) {
            send("signTransaction", mapOf("transaction" to b64(bytes)))
            refusedWith(reason)
        }
    }

    @Test
    fun aHardwareWalletSignsTextAfterTheDeviceSheetAndRefusesBytes() {
        // The first signText throws LOCKED and later ones succeed; the list is replaced with
        // REJECTED further down.
        var problems = mutableListOf(LedgerProblem.LOCKED)
        val ledger = object : AccountSigner {
            override val address = wallet
            override val hardware = true
            override fun signTransactionMessage(message: ByteArray) = SignerSignature(wallet, ByteArray(64))
            override fun signText(text: String): TextSignature {
                problems.removeFirstOrNull()?.let { throw LedgerException(it, "device") }
                return TextSignature(ByteArray(64) { 9 }, TextSignature.Format.OFFCHAIN)
            }
        }
        val signers = PageProvider.Signers.ledger(ledger)
        send("connect", signers = signers)
        provider.accept()
        replies.clear()
        // Bytes that are not text are refused for a hardware account.
        send("signMessage", mapOf("message" to b64(byteArrayOf(0, 1))), signers)
        refusedWith(Refusal.HARDWARE)
        val text = "hello".toByteArray()
        send("signMessage", mapOf("message" to b64(text)), signers)
        provider.accept()
        runBackground()
        // The device problem holds the ask on a Device sheet, and onDevice tries again.
        assertEquals(Sheet.Device(Ask.Message("hello", text), LedgerProblem.LOCKED), provider.sheet)
        provider.onDevice()
        runBackground()
        // The reply names the format that signText reported.
        assertEquals("offchain", result()["format"])
        // Rejected on the device is a decline.
        problems = mutableListOf(LedgerProblem.REJECTED)
        send("signMessage", mapOf("message" to b64(text)), signers)
        provider.accept()
        runBackground()
        // A REJECTED device error answers 4001 and closes the sheet.
        assertEquals(4001.0, errorCode())
        assertNull(provider.sheet)
    }

    @Test
    fun aFailedSignatureIsRefusedAndALeftDocumentIsNotAnswered() {
        connect()
        // Closing the key makes its signing throw, which the provider reports as FAILED.
        key.close()
        send("signMessage", mapOf("message" to b64("a".toByteArray())))
        provider.accept()
        runBackground()
        refusedWith(Refusal.FAILED)
        send("signMessage", mapOf("message" to b64("a".toByteArray())))
        provider.accept()
        // The page moves to a new document before the signature is made, so no reply is sent and
        // the sheet is cleared.
        provider.newDocument()
        runBackground()
        assertTrue(replies.isEmpty())
        assertNull(provider.sheet)
        // With no signers at all, connect answers 4900.
        send("connect", signers = null)
        assertEquals(4900.0, errorCode())
    }

    @Test
    fun thePagesSessionReportIsKeptAndPassedOn() {
        val reports = mutableListOf<PageSession>()
        provider.onSessionReport = { reports += it }
        // A session report has no id and gets no reply; it is kept as session and passed to
        // onSessionReport.
        provider.handle("""{"method":"session","params":{"signedIn":false,"wallet":null}}""", null) { replies += Json.parseObject(it) }
        assertEquals(listOf(PageSession(false, null)), reports)
        assertEquals(PageSession(false, null), provider.session)
        assertTrue(replies.isEmpty())
        provider.newDocument()
        // A new document forgets the report.
        assertNull(provider.session)
    }
}
