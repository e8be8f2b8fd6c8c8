package telbevan.app.verify

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import telbevan.app.net.ApiException
import telbevan.stub.StubServer

class HttpVerificationApiTest {
    private val server = StubServer().start()
    private val api = HttpVerificationApi()

    @Before
    fun install() = server.install()

    @After
    fun stop() = server.close()

    @Test
    fun aCaptureThatShowsNoFaceFailsWithItsAdviceUntilTheTriesRunOut() {
        val dark = Frame(ByteArray(16), 4, 4, 0, 0)
        repeat(2) { attempt ->
            val check = api.startCheck(Purpose.VERIFY, "key", null, null, null)
            assertEquals(listOf(ServerMessage.Seen(Hint.TOO_DARK, false, null)), api.send(check.sessionId, dark, null))
            val failed = api.finish(check.sessionId) as CheckResult.Failed
            assertEquals(attempt + 1, failed.attempts)
            assertEquals(ResultHint.Quality(QualityHint.DARK), failed.advice)
        }
        val last = api.startCheck(Purpose.VERIFY, "key", null, null, null)
        assertEquals(CheckResult.OutOfTries, api.finish(last.sessionId))
    }

    @Test
    fun anExpiredHandoffIsRefused() {
        val live = server.checks.handoff("recover", username = "alice")
        val purpose = api.handoff(live)
        assertEquals(Purpose.RECOVER, purpose.purpose)
        assertEquals("alice", purpose.targetUsername)
        val expired = server.checks.handoff("verify", ttlMs = -1)
        assertEquals(410, assertThrows(ApiException.Rejected::class.java) { api.handoff(expired) }.status)
        assertTrue(api.identityFor("nobody_yet") == null)
    }
}
