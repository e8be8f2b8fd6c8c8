package telbevan.app.verify

import telbevan.app.chain.Endpoints
import telbevan.app.chain.SolanaRpc
import telbevan.app.doors.directBuffer
import telbevan.app.ffi.SigningKey
import telbevan.app.ffi.SponsoredException
import telbevan.app.ffi.checkSponsoredRotation
import telbevan.app.ffi.sealPasswordEnvelope
import telbevan.app.ffi.startPasswordRegistration
import telbevan.app.signer.SoftwareSigner

/**
 * Recovers a card with an enrolment token and a new password: a fresh root
 * key is enrolled under the password, sealed in a password envelope, and used
 * to sign the rotation transaction the backend returns.
 */
class Recovery(
    private val api: VerificationApi,
    private val rpc: SolanaRpc,
    private val vaultProgramId: String = Endpoints.TELBEVAN_VAULT_PROGRAM_ID,
) {
    /** The outcome of [open]: the new root key, the card, and the rotation. */
    class Opened(
        val key: SigningKey,
        val identity: String,
        /** The rotation transaction's signature. */
        val signature: String,
    )

    /**
     * Open under [password]. [identity] must be the card the backend opens a
     * rotation for, or this throws [NotTheTransaction].
     */
    fun open(enrolmentToken: String, identity: String, password: String): Opened {
        /**
         * The key is made before the try so the catch can close it if any later step throws.
         */
        val key = SigningKey.generate()
        try {
            val root = key.publicKey()

            // Register the password against the new root.
            val reg = startPasswordRegistration(password)
            val registration = api.passwordEnrolStart(reg.request, root)
            val finish = reg.registration.finish(directBuffer(registration))

            // One proof is made and sent with both the enrolment finish and the recover call.
            val proof = proof(key, enrolmentToken)
            api.passwordEnrolFinish(finish.upload, root, proof, enrolmentToken)

            // The envelope is sealed with the export key from the finished registration and bound
            // to identity.
            val sealed = sealPasswordEnvelope(key, finish.exportKey, identity)
            val recovered = api.recover(
                enrolmentToken, root, proof, identity,
                RecoveryEnvelope(
                    blob = sealed.blob,
                    wrap = sealed.wrap,
                    kdfAlg = sealed.kdf.alg,
                    kdfSalt = sealed.kdf.salt,
                    kdfInfo = sealed.kdf.info,
                    kdfVersion = sealed.kdf.version.toInt(),
                    envelopeVersion = sealed.envelopeVersion.toInt(),
                ),
            )
            // Checked before anything is signed; throwing here also closes the key through the
            // catch below.
            if (recovered.identityAddress != identity) {
                throw NotTheTransaction("the backend opened a rotation of a different card")
            }
            val signature = sendRotation(recovered.rotationTx, identity, key)
            return Opened(key, identity, signature)
        } catch (e: Exception) {
            // The key was never handed out; do not leave it alive on failure.
            key.close()
            // The same exception is rethrown. On success the key stays open and the caller owns it
            // through Opened.
            throw e
        }
    }

    /**
     * Check the sponsored rotation against [identity] and [key], then sign it
     * and send it.
     */
    internal fun sendRotation(rotationTx: String, identity: String, key: SigningKey): String {
        // The rotation is checked against identity, the new root and the vault program before the
        // key signs anything.
        val message = try {
            checkSponsoredRotation(
                decode(rotationTx), identity, key.publicKey(), vaultProgramId,
            )
        } catch (e: SponsoredException) {
            // The message falls back to the class name when the library gives none.
            throw NotTheTransaction(e.message ?: e.javaClass.simpleName, e)
        }
        return signAndSend(
            rpc, message.message, message.cosignatures,
            SoftwareSigner(key),
        )
    }

    fun finalize(identity: String): String = api.finalizeRecovery(identity)
}
