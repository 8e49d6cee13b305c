/*
 * Describes one unspent output at a wallet address. Construction rejects a transaction id that
 * does not match the pattern, an out-of-range index, or a negative score or time.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceUtxo(
    val walletRootId: String,
    val address: String,
    val transactionId: String,
    val outputIndex: Long,
    val amountSompi: SompiAmount,
    val blockDaaScore: Long?,
    val isCoinbase: Boolean,
    val spendClass: WalletBalanceSpendClass,
    val observedAtMillis: Long
) {
    /**
     * Derived from spendClass on each read, so it cannot disagree with the stored class.
     */
    val isCovenantLocked: Boolean
        get() = spendClass == WalletBalanceSpendClass.Covenant

    init {
        validateWalletRootId(walletRootId)
        validateAddress(address)
        require(transactionId.matches(transactionIdPattern)) {
            malformed("Transaction id must be canonical lowercase hexadecimal")
        }
        // The index must fit an unsigned 32-bit value, 0 through 4294967295.
        require(outputIndex in 0L..0xffff_ffffL) {
            malformed("Output index is outside the supported range")
        }
        // A null score is accepted; only a present score is checked.
        require(blockDaaScore == null || blockDaaScore >= 0) {
            malformed("Block DAA score must be non-negative")
        }
        require(observedAtMillis >= 0) {
            malformed("UTXO observation time must be non-negative")
        }
    }
}
