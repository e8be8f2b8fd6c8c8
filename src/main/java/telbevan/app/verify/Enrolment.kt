package telbevan.app.verify

import telbevan.app.account.AccountApi
import telbevan.app.doors.directBuffer
import telbevan.app.ffi.OpaqueException
import telbevan.app.ffi.RegistrationFinish
import telbevan.app.ffi.sealPasswordEnvelope
import telbevan.app.ffi.startPasswordRegistration
import telbevan.app.net.ApiException
import telbevan.app.net.JsonException
import telbevan.app.signer.TextSigner

/**
 * Runs an enrolment: the optional password backup registration first, then
 * the enrolment completion and the pass landing preparation. Storing the
 * password envelope is best-effort – a failure there never blocks enrolment.
 */
class Enrolment(
    private val api: VerificationApi,
    private val landing: PassLanding,
    private val accounts: AccountApi,
) {
    class Prepared(
        val pass: PassLanding.Prepared,
        val wallet: String,
        val sessionCookie: String?,
        /**
         * Null when no password backup was requested; otherwise whether the
         * sealed envelope was stored.
         */
        val envelopeStored: Boolean?,
    )

    @Throws(OpaqueException::class, ApiException.Rejected::class, JsonException::class, CheckRefused::class)
    fun prepare(
        enrolmentToken: String,
        account: NewAccount,
    ): Prepared {
        val signer = account.signer
        val birth = signer.address
        /**
         * The signer must be a TextSigner; any other signer fails here, before any request is
         * sent.
         */
        val proof = proof(signer as TextSigner, enrolmentToken)

        // Backup half first: register the password before completing enrolment.
        val password = account.password
        var finish: RegistrationFinish? = null
        if (password != null) {
            val startResponse = startPasswordRegistration(password)
            val reg = api.passwordEnrolStart(startResponse.request, birth)
            finish = startResponse.registration.finish(directBuffer(reg))
            // Any failure in password registration throws and leaves the enrolment uncompleted,
            // unlike the envelope storage below.
            api.passwordEnrolFinish(finish.upload, birth, proof.signature, enrolmentToken)
        }

        val mint = api.enrolComplete(enrolmentToken, birth, proof.signature, proof.format)
        val landed = landing.prepare(mint.attestationTx, birth, mint.identityAddress)
        // Seal and store the recovery envelope only when a password was
        // registered and the enrolment returned a session cookie.
        val envelopeStored =
            finish?.let { f ->
                val cookie = mint.sessionCookie
                if (cookie != null) {
                    runCatching {
                        // A missing key fails inside runCatching, so it is reported as not stored
                        // instead of failing the completed enrolment.
                        val key = checkNotNull(account.key)
                        val envelope = sealPasswordEnvelope(key, f.exportKey, mint.identityAddress)
                        accounts.storePasswordEnvelope(mint.identityAddress, envelope, cookie)
                    }.isSuccess
                } else {
                    // A password was registered but no cookie came back, so this reports false
                    // rather than null.
                    false
                }
            }
        return Prepared(landed, mint.walletAddress, mint.sessionCookie, envelopeStored)
    }
}
