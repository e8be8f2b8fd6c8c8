/*
 * Drives DonationSettings against the stub server, with separate single-thread background and main
 * executors. Every call is made on main through on(); await then polls main until the wanted state
 * shows. The count comes from donations the stub holds for the signer's card. Ages are given
 * relative to now so the tests can tell fresh pictures from those already in the data set.
 */
package telbevan.app.verify

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import telbevan.app.ffi.SigningKey
import telbevan.app.net.PlatformSession
import telbevan.app.signer.SoftwareSigner
import telbevan.app.verify.DonationSettings.Note
import telbevan.app.verify.DonationSettings.State
import telbevan.stub.StubDonations
import telbevan.stub.StubServer
import telbevan.stub.identity
import java.util.concurrent.Executors

/** The You tab's donations section, as MainActivity wires it, against the stand-in API. */
class DonationSettingsTest {
    private val server = StubServer().start()
    private val background = Executors.newSingleThreadExecutor()
    private val main = Executors.newSingleThreadExecutor()
    private val signer = SoftwareSigner(SigningKey.generate())
    /**
     * Built without a signer; each call that needs the account takes the signer as an argument.
     */
    private val settings = DonationSettings(api = HttpDonationApi(), session = PlatformSession(), background = background, main = main)

    @Before
    fun start() = server.install()

    @After
    fun stop() {
        server.close()
        background.shutdown()
        main.shutdown()
    }

    @Test
    fun loadsTheCountAndDeletesAfterAskingWhenNotKept() {
        // Registers a card whose one key is the signer, so the donations below belong to this
        // account.
        val card = server.identity(signer.address).address
        // Two donations, 12 h and 8 h old, which the loaded state reports as a count of 2.
        give(card, DAY_MS / 2, DAY_MS / 3)
        on { settings.load(signer) }
        assertEquals(State.Ready(2, null, false, false, false, 30), await { settings.state as? State.Ready })
        // askDelete only sets confirming; keep clears it again and leaves the rest of the state as
        // loaded.
        on { settings.askDelete() }
        assertEquals(true, (settings.state as State.Ready).confirming)
        on { settings.keep() }
        assertEquals(State.Ready(2, null, false, false, false, 30), settings.state)

        on { settings.askDelete() }
        on { settings.delete(signer) }
        // Pictures still in intake are erased at once.
        assertEquals(Note.Erased, await { (settings.state as? State.Ready)?.note })
        assertEquals(0, (settings.state as State.Ready).donations)
        // The stub holds no entry for the card once the deletion is done.
        assertEquals(null, server.donations.given[card])
    }

    @Test
    fun picturesAlreadyInTheDataSetArePendingForItsDays() {
        // A single donation two days old, old enough that deleting it reports Pending(30) instead
        // of Erased.
        give(server.identity(signer.address).address, DAY_MS * 2)
        on { settings.load(signer) }
        await { settings.state as? State.Ready }
        on { settings.delete(signer) }
        assertEquals(Note.Pending(30), await { (settings.state as? State.Ready)?.note })
    }

    @Test
    fun aLockClearsTheSectionAndDropsTheAnswerStillOnItsWay() {
        // load and clear run in the same main task, so clear happens before load's answer can be
        // posted.
        on {
            settings.load(signer)
            settings.clear()
        }
        // Drains background, then main, so any answer load posted has been handled before the
        // state is read.
        background.submit {}.get()
        main.submit {}.get()
        assertEquals(State.Hidden, settings.state)
    }

    /** Donations of [card] given [ages] ago. */
    private fun give(card: String, vararg ages: Long) {
        server.donations.given[card] = ages.mapTo(mutableListOf()) {
            // Each age is subtracted from the current time to give the donation's timestamp.
            StubDonations.Donation(server.token(), System.currentTimeMillis() - it, null, null)
        }
    }

    /**
     * Runs action on main and blocks until it ends, so state changes happen on one thread as in
     * the app.
     */
    private fun on(action: () -> Unit) = main.submit(action).get()

    /**
     * Polls every 10 ms for up to 10 s, flushing main before each look; on timeout it fails with
     * the current state.
     */
    private fun <T : Any> await(what: () -> T?): T {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            main.submit {}.get()
            what()?.let { return it }
            check(System.currentTimeMillis() < until) { "still ${settings.state}" }
            Thread.sleep(10)
        }
    }

    private companion object {
        /**
         * 86 400 000 ms.
         */
        const val DAY_MS = 24 * 3600 * 1000L
    }
}
