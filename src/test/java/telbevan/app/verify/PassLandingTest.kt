/*
 * Enrols a pass through the check API against the stub server and feeds its attestation
 * transaction to PassLanding.prepare. It also checks that a second enrolment with the same key is
 * refused.
 */
package telbevan.app.verify

import org.junit.After
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import telbevan.app.chain.SolanaRpc
import telbevan.app.chain.UrlHttpTransport
import telbevan.app.ffi.SigningKey
import telbevan.app.signer.SoftwareSigner
import telbevan.stub.StubServer

class PassLandingTest {
    private val server = StubServer().start()
    private val api = HttpVerificationApi()
    private val key = SoftwareSigner(SigningKey.generate())

    @Before
    fun install() = server.install()

    @After
    fun stop() = server.close()

    @Test
    fun anAttestationIsCheckedBeforeSigningAndASecondCardIsRefused() {
        val pass = enrol()
        val landing = PassLanding(SolanaRpc(UrlHttpTransport()))
        val stranger = SoftwareSigner(SigningKey.generate()).address
        // prepare rejects the transaction if the signer it is given or the identity it is given
        // does not match, and it rejects input that is no transaction at all.
        assertThrows(NotTheTransaction::class.java) { landing.prepare(pass.attestationTx, stranger, pass.identityAddress) }
        assertThrows(NotTheTransaction::class.java) { landing.prepare(pass.attestationTx, key.address, stranger) }
        assertThrows(NotTheTransaction::class.java) { landing.prepare("AAAA", key.address, null) }
        // The key already holds a card, so a second enrolment is refused.
        assertThrows(CheckRefused::class.java) { enrol() }
    }

    private fun enrol(): EnrolledPass {
        val check = api.startCheck(Purpose.ENROLL, key.address, null, null, null)
        // Four bright 4×4 frames, enough for the stub check to pass.
        repeat(4) { api.send(check.sessionId, Frame(ByteArray(16) { 100 }, 4, 4, 0, 0), null) }
        // The cast fails the test if the check did not pass.
        val token = (api.finish(check.sessionId) as CheckResult.Passed).token
        val proof = proof(key, token)
        return api.enrolComplete(token, key.address, proof.signature, proof.format)
    }
}
