/*
 * Drives IdentityController against a stub chain server. refresh(key) asks IdentityRepository,
 * through SolanaRpc and CardLookup, for the card that names the key, and leaves a State.Ready
 * snapshot holding any pending rotation and verification. IdentityStore keeps the last known card
 * in a temporary directory that each test deletes. Both executors run work inline, so refresh has
 * finished when it returns, except in the last test, which queues the first executor's work to run
 * later.
 */
package telbevan.app.identity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.doors.CardLookup
import telbevan.app.ffi.RotationTier
import telbevan.app.ffi.SigningKey
import telbevan.stub.StubCards
import telbevan.stub.StubServer
import java.util.concurrent.Executor
import kotlin.io.path.createTempDirectory

class IdentityControllerTest {
    private val server = StubServer().start()
    private val dir = createTempDirectory().toFile()
    private val store = IdentityStore(dir)
    /**
     * Runs each task on the calling thread, so state can be read right after refresh.
     */
    private val direct = Executor { it.run() }
    private val key = SigningKey.generate().publicKey()
    private val cardAddress = SigningKey.generate().publicKey()
    /**
     * Unix time in seconds, the unit the card's expiry and rotation times are given in here.
     */
    private val now = System.currentTimeMillis() / 1_000

    private lateinit var identity: IdentityController

    @Before
    fun install() {
        server.install()
        val rpc = SolanaRpc(UrlHttpTransport())
        // The same inline executor fills both executor slots; the last test swaps the first for a
        // queue.
        identity = IdentityController(IdentityRepository(rpc, CardLookup(rpc)), direct, direct, store)
    }

    @After
    fun stop() {
        server.close()
        dir.deleteRecursively()
    }

    @Test
    fun aPendingRotationAndALapsedPassAreReadFromTheCard() {
        val target = SigningKey.generate().publicKey()
        server.cards.put(cardAddress, StubCards.Card(key, emptyList(), StubCards.Rotation(0, now + 3_600, target)))
        // An expiry one second in the past makes the pass lapsed.
        server.cards.attest(cardAddress, expiry = now - 1, reputation = 0)

        identity.refresh(key)
        val snapshot = (identity.state as IdentityController.State.Ready).snapshot
        // The rotation comes back with the time and target that were put on the card.
        val rotation = snapshot.pendingRotation!!
        assertEquals(RotationTier.FAST, rotation.tier)
        assertEquals(now + 3_600, rotation.effectiveAt)
        assertEquals(target, rotation.target)
        // Lapsed, not revoked: the renewal is offered.
        assertFalse(snapshot.verification!!.valid)
        assertTrue(snapshot.verification!!.uniqueHuman)
    }

    @Test
    fun aKeyOnNoCardHasNoIdentityAndForgetsTheStoredCard() {
        // A stored record points the key at a card the stub server does not hold.
        store.write(IdentityStore.Record(key, cardAddress))

        identity.refresh(key)

        val snapshot = (identity.state as IdentityController.State.Ready).snapshot
        assertNull(snapshot.identityAddress)
        assertNull(snapshot.verificationValiditySeconds)
        // The stale record is deleted, not just ignored.
        assertNull(store.read())
    }

    @Test
    fun aRefreshThatAnswersAfterTheAccountsRemovalRecordsNothing() {
        server.cards.put(cardAddress, StubCards.Card(key, emptyList(), null))
        // Work sent to the first executor is held here instead of run, so the chain's answer can
        // be delayed until after the removal.
        val queued = mutableListOf<Runnable>()
        val rpc = SolanaRpc(UrlHttpTransport())
        val removed = IdentityController(IdentityRepository(rpc, CardLookup(rpc)), { queued += it }, direct, store)
        removed.refresh(key)
        // The removal's wipe, as MainActivity runs it; then the chain answers.
        removed.clear()
        dir.deleteRecursively()
        queued.single().run()
        // The late answer ran after clear and after the directory was removed, and the directory
        // is still absent, so nothing was written for the removed account.
        assertFalse(dir.exists())
    }
}
