/*
 * Runs CancelController over RotationCancel, with an RPC client pointed at StubServer. The
 * server's card has a pending rotation and its check service holds a passed face check for the
 * scan token. The tests check that a device refusal and a chain refusal each end in their own
 * state without the change callback firing. They also check that clearing the controller while a
 * cancel is still queued discards its result.
 */
package telbevan.app.rotation

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.ffi.SignerSignature
import telbevan.app.ffi.SigningKey
import telbevan.app.ledger.LedgerException
import telbevan.app.ledger.LedgerProblem
import telbevan.app.signer.SoftwareSigner
import telbevan.app.signer.TransactionSigner
import telbevan.stub.StubCards
import telbevan.stub.StubChecks
import telbevan.stub.StubServer
import java.util.concurrent.Executor

class CancelControllerTest {
    private val server = StubServer().start()
    private val direct = Executor { it.run() }
    private val owner = SoftwareSigner(SigningKey.generate())
    private val card = SigningKey.generate().publicKey()
    private val token = "scan-token"
    /**
     * Counts calls of the controller's change callback; every test expects it to stay at zero.
     */
    private var changed = 0

    private lateinit var cancel: CancelController

    @Before
    fun install() {
        server.install()
        // The rotation carries a time one hour ahead and a fresh target key, and the card's owner
        // is the software signer.
        val rotation = StubCards.Rotation(0, System.currentTimeMillis() / 1_000 + 3_600, SigningKey.generate().publicKey())
        server.cards.put(card, StubCards.Card(owner.address, emptyList(), rotation))
        passCheck()
        // Both executors run inline here, so cancel has finished by the time it returns.
        cancel = CancelController(RotationCancel(SolanaRpc(UrlHttpTransport())), direct, direct) { changed++ }
    }

    @After
    fun stop() = server.close()

    /** The face check for the cancel passes, as the check service records it. */
    private fun passCheck() {
        // Records a passed check with purpose "cancel_rotation" for this card under the scan
        // token. The first test sets it again before its second cancel.
        server.checks.passed[token] = StubChecks.Check("cancel_rotation", null, card, null, null)
    }

    @Test
    fun aDeviceProblemAndAChainRefusalAreShownAndNothingIsChanged() {
        // A signer that throws a ledger rejection, which the controller surfaces as a Device state
        // carrying that problem.
        val device = object : TransactionSigner {
            override val address = owner.address
            override val hardware = true
            override fun signTransactionMessage(message: ByteArray): SignerSignature =
                throw LedgerException(LedgerProblem.REJECTED, "rejected on the device")
        }
        cancel.cancel(card, token, device)
        assertEquals(CancelController.State.Device(LedgerProblem.REJECTED), cancel.state)

        // A key that is not on the card: the relayer builds the cancel, the chain refuses it.
        passCheck()
        cancel.cancel(card, token, SoftwareSigner(SigningKey.generate()))
        assertTrue(cancel.state is CancelController.State.Failed)
        assertEquals(0, changed)
    }

    @Test
    fun aClearDropsTheResultOfACancelStillOnItsWay() {
        val queued = mutableListOf<Runnable>()
        // The first executor only queues the work, so the cancel is still pending, and busy is
        // true, when clear is called.
        val later = CancelController(RotationCancel(SolanaRpc(UrlHttpTransport())), { queued += it }, direct) { changed++ }
        later.cancel(card, token, owner)
        assertTrue(later.busy)

        later.clear()
        // Running the queued work after clear leaves the state Idle and never calls the change
        // callback.
        queued.forEach(Runnable::run)

        assertEquals(CancelController.State.Idle, later.state)
        assertEquals(0, changed)
    }
}
