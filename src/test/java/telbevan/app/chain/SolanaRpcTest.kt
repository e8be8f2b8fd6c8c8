/*
 * Exercises SolanaRpc over real HTTP against the stub chain. One test reads several accounts at
 * once; the other sends a signed legacy transaction that the stub runs through a registered
 * program. The server starts at construction, is installed before each test and is closed after
 * it.
 */
package telbevan.app.chain

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import telbevan.app.ffi.Base58
import telbevan.app.ffi.SigningKey
import telbevan.stub.StubChain
import telbevan.stub.StubServer

class SolanaRpcTest {
    private val server = StubServer().start()
    /**
     * UrlHttpTransport makes real requests, so the stub server must be installed before any call.
     */
    private val rpc = SolanaRpc(UrlHttpTransport())

    @Before
    fun install() = server.install()

    @After
    fun stop() = server.close()

    @Test
    fun getMultipleAccountsAnswersInTheOrderAskedWithNullForAMissingOne() {
        val (a, b, c) = List(3) { SigningKey.generate().publicKey() }
        server.chain.accounts[a] = StubChain.Account(Endpoints.TELBEVAN_VAULT_PROGRAM_ID, byteArrayOf(1))
        // a and c exist while b is never created, to check both order and the gap.
        server.chain.accounts[c] = StubChain.Account("11111111111111111111111111111111", byteArrayOf(3, 3))

        // Asked in the order c, b, a, so index 0 is c's data, index 1 is the missing b as null and
        // index 2 is a's owner.
        val accounts = rpc.getMultipleAccounts(listOf(c, b, a))

        assertArrayEquals(byteArrayOf(3, 3), accounts[0]!!.data)
        assertNull(accounts[1])
        assertEquals(Endpoints.TELBEVAN_VAULT_PROGRAM_ID, accounts[2]!!.owner)
        assertNull(rpc.getAccount(b))
    }

    @Test
    fun aSignedTransactionLandsAndAForgedOneIsRefused() {
        val payer = SigningKey.generate()
        val program = SigningKey.generate().publicKey()
        // The program writes each instruction's data into its first account, owned by the program,
        // so a landed transaction leaves a visible mark.
        server.chain.program(program) { _, ix -> server.chain.accounts[ix.accounts[0].address] = StubChain.Account(program, ix.data) }
        val message = legacyMessage(payer.publicKey(), program, rpc.latestBlockhash(), byteArrayOf(7))
        val signature = payer.signMessage(message)

        // Changes one byte of the signature so it no longer verifies over the message.
        val forged = signature.copyOf().also { it[0] = (it[0] + 1).toByte() }
        assertThrows(SolanaRpc.RpcException::class.java) { rpc.sendTransaction(byteArrayOf(1) + forged + message) }
        // The leading 1 is the signature count, followed by the 64-byte signature and the message.
        val id = rpc.sendTransaction(byteArrayOf(1) + signature + message)

        // The transaction id is the Base58 form of its signature.
        assertEquals(Base58.encode(signature), id)
        assertTrue(rpc.signatureStatus(id)!!.landed)
        // The payer is the instruction's only account, so it now holds the data 7.
        assertArrayEquals(byteArrayOf(7), rpc.getAccount(payer.publicKey())!!.data)
        // The refused transaction left no status.
        assertNull(rpc.signatureStatus(Base58.encode(forged)))
    }

    /** One instruction of [program] over the payer's account, in the legacy message layout. */
    private fun legacyMessage(payer: String, program: String, blockhash: String, data: ByteArray): ByteArray =
        byteArrayOf(1, 0, 1, 2) + Base58.decode(payer) + Base58.decode(program) + Base58.decode(blockhash) +
            byteArrayOf(1, 1, 1, 0, data.size.toByte()) + data
}
