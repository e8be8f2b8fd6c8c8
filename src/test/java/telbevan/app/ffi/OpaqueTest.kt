/*
 * Checks the OPAQUE password client in two ways. First it is compared byte for byte with a fixed
 * test vector, using set blinds, nonces and key seeds. Then it runs round trips against the
 * OpaqueServer stub through the ffi's registration and login starters. Login with the registered
 * password and the same credential id must give back the same export key. A wrong password, a
 * tampered answer or a bad finalization must each fail.
 */
package telbevan.app.ffi

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import telbevan.stub.OpaqueServer
import java.math.BigInteger
import java.nio.ByteBuffer
import kotlin.test.assertFailsWith

class OpaqueTest {
    /** RFC 9807 appendix D.1.5, OPAQUE-3DH Real Test Vector 5 (P256-SHA256, no identities). */
    @Test
    fun clientMatchesTheRfcVector() {
        val password = hex("436f7272656374486f72736542617474657279537461706c65")
        // The server's OPRF key, derived from the vector's two inputs, so evaluate() can produce
        // the server's answer.
        val oprfKey = Opaque.oprfKey(hex("62f60b286d20ce4fd1d64809b0021dad6ed5d52a2c8cf27ae6582543a0a8dce2"), hex("31323334"))
        val blindReg = BigInteger(1, hex("411bf1a62d119afe30df682b91a0a33d777972d4f2daa4b34ca527d597078153"))
        // A fixed blind makes the request deterministic, so it can be compared with the vector.
        val request = Opaque.blind(password, blindReg)
        assertEquals("029e949a29cfa0bf7c1287333d2fb3dc586c41aa652f5070d26a5315a1b50229f8", request.hex())
        val serverKey = hex("035f40ff9cf88aa1f5cd4fe5fd3da9ea65a4923a5594f84fd9f2092d6067784874")
        // The registration response is the evaluated element followed by the server's public key;
        // the last argument is a fixed value that reappears inside the expected upload.
        val (upload, export) = Opaque.finishRegistration(password, blindReg, Opaque.evaluate(oprfKey, request) + serverKey,
            hex("a921f2a014513bd8a90e477a629794e89fec12d12206dde662ebdcf65670e51f"))
        assertEquals("""03b218507d978c3db570ca994aaf36695a731ddb2db272c817f79746fc37ae52147f0ed53532d3ae8e505ecc70d42d2b814b6b0e48156def71ea0
29148b2803aafa921f2a014513bd8a90e477a629794e89fec12d12206dde662ebdcf65670e51fad30bbcfc1f8eda0211553ab9aaf26345ad59a128e80188f035fe4924fad67b8""".replace("\n", ""), upload.hex())
        assertEquals("c3c9a1b0e33ac84dd83d0b7e8af6794e17e7a3caadff289fbd9dc769a853c64b", export.hex())

        val blindLogin = BigInteger(1, hex("c497fddf6056d241e6cf9fb7ac37c384f49b357a221eb0a802c989b9942256c1"))
        // Only the private half of the client's key pair from the vector's seed is needed.
        val secret = Opaque.dhKeyPair(hex("63367b7d97f07c5deaf493d018956c07ef66c9eb60989027343bda5b380e9ebf")).first
        // The fixed nonce reappears inside the expected KE1, right after the blinded element.
        val ke1 = Opaque.ke1(password, blindLogin, hex("ab3bc15b9ceed27584254211ca2fb2d3052a313d2f01bcd91440af35d5fb7b21"), secret)
        assertEquals("""037342f0bcb3ecea754c1e67576c86aa90c1de3875f390ad599a26686cdfee6e07ab3d33bde0e93eda72392346a7a73051110674bbf6b1b7ffab8be4f91fdaeeb1022
ed3f32f318f81bab80da321fecab3cd9b6eea11a95666dfa6beeaab321280b6""".replace("\n", ""), ke1.hex())
        val ke2 = hex("""0246da9fe4d41d5ba69faa6c509a1d5bafd49a48615a47a8dd4b0823cc147648
1138fe59af0df2c79f57b8780278f5ae47355fe1f817119041951c80f612fdfc6d2f0
c547f70deaeca54d878c14c1aa5e1ab405dec833777132eea905c2fbb12504a67dcbe
0e66740c76b62c13b04a38a77926e19072953319ec65e41f9bfd2ae26837b6ce688bf
9af2542f04eec9ab96a1b9328812dc2f5c89182ed47fead61f09f71cd9960ecef2fe0
d0f7494986fa3d8b2bb01963537e60efb13981e138e3d4a103c1701353219b53acf33
7bf6456a83cefed8f563f1040b65afbf3b65d3bc9a19b50a73b145bc87a157e8c58c0
342e2047ee22ae37b63db17e0a82a30fcc4ecf7b""")
        // finishLogin takes the vector's context string along with the same password, blind,
        // secret and both earlier messages.
        val done = Opaque.finishLogin("OPAQUE-POC".toByteArray(), password, blindLogin, secret, ke1, ke2)
        assertEquals("e97cab4433aa39d598e76f13e768bba61c682947bdcf9936035e8a3a3ebfb66e", done.ke3.hex())
        assertEquals("484ad345715ccce138ca49e4ea362c6183f0949aaaa1125dc3bc3f80876e7cd1", done.sessionKey.hex())
    }

    private val server = OpaqueServer()
    /**
     * Both registration and login use this id, so the server's answers line up with the stored
     * record.
     */
    private val id = "birth-address".toByteArray()

    /** Registers [password] the way Enrolment does, and returns the stored record and export key. */
    private fun register(password: String): Pair<ByteArray, ByteArray> {
        val start = startPasswordRegistration(password)
        val finish = start.registration.finish(direct(server.registrationResponse(start.request, id)))
        return finish.upload to finish.exportKey.bytes()
    }

    /**
     * Copies into a direct buffer and flips it so its position is 0 and its limit the byte count;
     * without the flip, finish would see no remaining bytes.
     */
    private fun direct(bytes: ByteArray) = ByteBuffer.allocateDirect(bytes.size).put(bytes).flip()

    @Test
    fun registeredPasswordLogsInWithTheSameExportKey() {
        val (record, exportKey) = register("correct horse")
        val start = startPasswordLogin("correct horse")
        val (ke2, login) = server.respond(record, id, start.request)
        // use closes the login handle once it has finished.
        val done = start.login.use { it.finish(direct(ke2)) }
        // The server accepts the client's finalization, completing the exchange on both sides.
        assertTrue(server.finish(login, done.finalization))
        // Login reproduces the export key that registration gave.
        assertArrayEquals(exportKey, done.exportKey.bytes())
        done.exportKey.close()
        // A closed Secret refuses further reads with IllegalStateException.
        assertFailsWith<IllegalStateException> { done.exportKey.bytes() }
    }

    @Test
    fun wrongPasswordFailsAtFinishAndForgedAnswersAreRefused() {
        val (record, _) = register("correct horse")
        val wrong = startPasswordLogin("correct h0rse")
        // A wrong password is reported as WrongPassword, apart from the Malformed failures below.
        assertFailsWith<OpaqueException.WrongPassword> { wrong.login.finish(direct(server.respond(record, id, wrong.request).first)) }

        val start = startPasswordLogin("correct horse")
        val (ke2, login) = server.respond(record, id, start.request)
        // A server that does not hold the key share's secret cannot make the MAC.
        ke2[ke2.size - 1] = (ke2[ke2.size - 1] + 1).toByte()
        // A tampered KE2 and a KE2 cut to 100 bytes are both Malformed.
        assertFailsWith<OpaqueException.Malformed> { start.login.finish(direct(ke2)) }
        assertFailsWith<OpaqueException.Malformed> { start.login.finish(direct(ke2.copyOf(100))) }
        // An all-zero finalization is rejected.
        assertFalse(server.finish(login, ByteArray(32)))
        val reg = startPasswordRegistration("x")
        // A 66-byte registration response of repeated 7s is not a valid response and is refused as
        // Malformed.
        assertFailsWith<OpaqueException.Malformed> { reg.registration.finish(direct(ByteArray(66) { 7 })) }
    }
}
