/*
 * Checks that reviewTransaction turns a signed legacy transaction into what a signing screen
 * shows: one action per instruction, the priority fee, which signers have signed, and whether the
 * wallet pays and writes.
 */
package telbevan.app.ffi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.assertFailsWith

class ReviewTest {
    /**
     * A little-endian buffer of the given size filled by the block, as the instruction encodings
     * here need.
     */
    private fun le(size: Int, fill: ByteBuffer.() -> Unit) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    @Test
    fun transactionReadsAsItsActionsFeesAndSigners() {
        val wallet = address()
        val cosigner = address()
        val dest = address()
        val mint = address()
        val unknown = address()
        val vault = address()
        val keys = listOf(
            wallet, cosigner, dest, mint, "11111111111111111111111111111111", "MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr",
            COMPUTE_BUDGET_PROGRAM, unknown, "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA",
        )
        // Header 2, 1, 6: the wallet and cosigner sign, the cosigner read-only, and the last six
        // keys are read-only, leaving dest writable.
        val msg = message(
            listOf(2, 1, 6), keys,
            Triple(6, emptyList(), le(5) { put(2).putInt(300_000) }),
            Triple(6, emptyList(), le(9) { put(3).putLong(1_000_000) }),
            Triple(4, listOf(0, 2), le(12) { putInt(2).putLong(5_000_000) }),
            Triple(8, listOf(2, 3, 2, 0), le(10) { put(12).putLong(42).put(6) }),
            Triple(5, emptyList(), "thanks".toByteArray()),
            Triple(7, listOf(3, 0), byteArrayOf(9)),
        )
        // The limit of 300,000 units at a price of 1,000,000 micro-lamports each gives 300,000 ×
        // 1,000,000 / 1,000,000 = 300,000 lamports, and those two instructions list no action.
        val review = reviewTransaction(transaction(listOf(ByteArray(64), ByteArray(64) { 1 }), msg), wallet, vault)
        // Traced: key 4's 12-byte instruction, u32 2 with amount 5,000,000, from key 0 to key 2 is
        // a SOL transfer; tag 12 gives 42 at 6 decimals for the mint at key 3; the memo text comes
        // through; key 7's instruction is Other.
        assertEquals(
            listOf(
                RequestAction.SolTransfer(5_000_000u, true, wallet, dest),
                RequestAction.TokenTransfer(42u, 6u, mint, true, dest, wallet),
                RequestAction.Memo("thanks"),
                RequestAction.Other(true, ProgramKind.UNKNOWN, unknown),
            ),
            review.actions,
        )
        assertEquals(300_000UL, review.priorityFeeLamports)
        // The cosigner's slot is non-zero, so it counts as signed and nothing is awaited; the
        // wallet's own zero slot is not awaited.
        assertEquals(listOf(cosigner), review.cosigners)
        assertEquals(emptyList<String>(), review.awaiting)
        // The wallet is key 0, so it pays the fee, and it is a writable signer.
        assertTrue(review.walletPaysFee && review.walletWritable)
        assertEquals(ProgramKind.TOKEN, review.programs[3].kind)

        // The second signer has not signed yet, and no limit means 200,000 units an instruction.
        val plain = message(
            listOf(2, 1, 2), listOf(cosigner, wallet, COMPUTE_BUDGET_PROGRAM, unknown),
            Triple(2, emptyList(), le(9) { put(3).putLong(3) }),
            Triple(3, listOf(0), byteArrayOf(9)),
        )
        // Here the cosigner is key 0 and pays, the wallet is a read-only signer, and both slots
        // are zero, so the cosigner is awaited.
        val other = reviewTransaction(transaction(listOf(ByteArray(64), ByteArray(64)), plain), wallet, vault)
        assertEquals(listOf(cosigner), other.awaiting)
        // With no limit set and a price of 3 micro-lamports a unit, the fee reads as 1 lamport.
        assertEquals(1UL, other.priorityFeeLamports)
        assertTrue(!other.walletPaysFee && !other.walletWritable)
        assertEquals(listOf(RequestAction.Other(false, ProgramKind.UNKNOWN, unknown)), other.actions)
        // A bare message without the signature prefix is refused.
        assertFailsWith<IllegalArgumentException> { reviewTransaction(plain, wallet, vault) }
    }
}
