package telbevan.app.verify

import telbevan.app.chain.SolanaRpc

/**
 * Renews a pass: the backend cosigns it and [PassLanding] prepares its
 * attestation transaction.
 */
class Renewal(
    private val api: VerificationApi,
    private val landing: PassLanding,
) {
    /**
     * The prepared attestation, paired with the renewal session's cookie.
     */
    fun prepare(
        sessionId: String,
        session: String,
        authority: String,
    ): Pair<PassLanding.Prepared, String> {
        val cosigned = api.cosign(sessionId, session)
        // The cookie comes from the cosign response, so it is returned alongside the prepared
        // attestation.
        return landing.prepare(cosigned.attestationTx, authority, null) to cosigned.sessionCookie
    }
}
