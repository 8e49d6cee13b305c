/*
 * Liquidity settings whose prepared UTXO count is always read through normalization to either 4 or
 * 8.
 */
package com.alnemex.android.chat

data class MessagingLiquiditySettings(
    val preparedUtxoCount: Int = defaultPreparedUtxoCount
) {
    val normalized: MessagingLiquiditySettings
        get() = copy(preparedUtxoCount = normalizePreparedUtxoCount(preparedUtxoCount))

    /**
     * Checks the normalized count, so a raw 10 still counts as boost mode and summary shows the
     * 8-UTXO text.
     */
    val isBoostMode: Boolean
        get() = normalized.preparedUtxoCount == boostPreparedUtxoCount

    val summary: String
        get() = if (isBoostMode) {
            "Boost-UTXO \u00b7 8 UTXOs"
        } else {
            "Standard \u00b7 4 UTXOs"
        }

    companion object {
        const val defaultPreparedUtxoCount = 4
        const val boostPreparedUtxoCount = 8

        /**
         * Any value of at least 8 becomes 8, and everything else becomes 4: 12 gives 8, while 6 or
         * -1 give 4.
         */
        fun normalizePreparedUtxoCount(value: Int): Int {
            return if (value >= boostPreparedUtxoCount) {
                boostPreparedUtxoCount
            } else {
                defaultPreparedUtxoCount
            }
        }
    }
}
