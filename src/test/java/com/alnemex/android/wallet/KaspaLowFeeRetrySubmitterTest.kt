/*
 * Checks KaspaLowFeeRetrySubmitter.submit against a scripted broadcaster. The build lambda
 * receives a fee multiplier, records it, and returns a signed transaction whose fee is 1000 scaled
 * by that multiplier, plus a context value that the result hands back. A fee-shortfall rejection
 * must lead to one rebuild at a higher multiplier. Any other rejection is rethrown after the first
 * attempt.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The low-fee retry that KNS inscription and profile submissions broadcast through. */
class KaspaLowFeeRetrySubmitterTest {
    private val settings = KaspaFeePolicySettings().normalized

    /**
     * Only the fee field, 1000 times the multiplier, varies between builds. The other fields stay
     * fixed.
     */
    private fun signed(multiplier: Double) = NativeSignedContextualMessageTransaction(
        "00", "", 10_000uL, (1_000 * multiplier).toULong(), 0uL, false, "{}", null,
    )

    /**
     * The node throws the scripted failures in order, one per call, and then accepts every later
     * submission with "tx-accepted".
     */
    private class Node(private vararg val failures: String) : KaspaTransactionBroadcaster {
        // The count includes every attempt, including the one that is accepted.
        var calls = 0
        override suspend fun submitTransaction(transaction: NativeSignedContextualMessageTransaction): String {
            val failure = failures.getOrNull(calls++) ?: return "tx-accepted"
            throw IllegalStateException(failure)
        }
    }

    @Test
    fun lowFeeRejectionIsRebuiltAtLeastAtTheRequiredRatioAndOtherErrorsAreNotRetried() = runBlocking {
        val multipliers = mutableListOf<Double>()
        // The node asks for 3000 where 1000 was paid, which is a required ratio of 3.
        val node = Node("rejected: transaction has 1000 fees which is under the required amount of 3000")
        val result = KaspaLowFeeRetrySubmitter.submit(node, settings) { multiplier, _ ->
            multipliers += multiplier
            signed(multiplier) to multipliers.size
        }
        assertEquals("tx-accepted", result.txId)
        // The context is the build count, so 2 shows exactly one rebuild.
        assertEquals(2, result.context)
        assertEquals(multipliers[1], result.feeMultiplier, 0.0)
        // The second multiplier must be at least the first times 3 times 1.1, capped by the policy
        // maximum, with 1e-9 allowed for rounding. For a first multiplier of 1.0, the floor is 3.3
        // unless the cap is lower.
        assertTrue(multipliers[1] >= minOf(multipliers[0] * 3.0 * 1.1, settings.adaptiveFeeMaxMultiplier) - 1e-9)

        // The harmless mistake: a rejection that is not about the fee is thrown after one attempt.
        val other = Node("orphan transaction")
        val thrown = runCatching { KaspaLowFeeRetrySubmitter.submit(other, settings) { m, _ -> signed(m) to Unit } }.exceptionOrNull()
        assertEquals("orphan transaction", thrown?.message)
        // A single call shows that no retry happened.
        assertEquals(1, other.calls)
    }
}
