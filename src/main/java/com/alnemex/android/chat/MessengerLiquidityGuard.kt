/*
 * Decides whether a balance is enough for messaging, and recognizes the low-balance error by its
 * message text.
 */
package com.alnemex.android.chat

object MessengerLiquidityGuard {
    /**
     * At 100,000,000 sompi per KAS this is 0.1 KAS. hasSpendableBalance needs strictly more, so
     * exactly 10,000,000 fails.
     */
    const val minimumBalanceSompi: ULong = 10_000_000uL
    const val lowBalanceMessage = "Messenger-Liquiditaet zu niedrig. Bitte lade mehr als 0,1 KAS auf, damit AlneMex Nachrichten senden kann."

    fun hasSpendableBalance(availableSompi: ULong): Boolean =
        availableSompi > minimumBalanceSompi

    /**
     * Walks the error and its whole cause chain, looking only at the messages of
     * IllegalArgumentException instances.
     */
    fun isLowBalanceError(error: Throwable): Boolean =
        generateSequence(error) { current -> current.cause }
            .filterIsInstance<IllegalArgumentException>()
            .mapNotNull { it.message }
            .any(::isLowBalanceMessage)

    /**
     * Requires the liquidity term plus either the phrase "zu niedrig" or the minimum amount
     * written with a comma or a point. All matches ignore case.
     */
    private fun isLowBalanceMessage(message: String): Boolean {
        val mentionsMessengerLiquidity = message.contains("Messenger-Liquiditaet", ignoreCase = true)
        val mentionsMinimum = message.contains("0,1 KAS", ignoreCase = true) ||
            message.contains("0.1 KAS", ignoreCase = true)
        return mentionsMessengerLiquidity && (message.contains("zu niedrig", ignoreCase = true) || mentionsMinimum)
    }
}
