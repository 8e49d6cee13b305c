/*
 * Sorts failures from transaction submission by searching for known node rejection phrases in the
 * messages of a throwable and every cause beneath it. Every public check builds that text through
 * text(), so a phrase held only by a nested cause still counts. The id lookups first test a plain
 * marker and then pull a 64-character hex id from the matching regex. The fee helpers read the
 * paid and required amounts and turn them into a clamped fee multiplier for a retry. The object
 * holds only precompiled patterns and no changing state.
 */
package com.alnemex.android.wallet

object KaspaSubmitErrorClassifier {
    /**
     * Only lowFeeRequirement creates this, and it does so only when paid is above zero and
     * required is greater than paid.
     */
    data class LowFeeRequirement internal constructor(val paidFeeSompi: ULong, val requiredFeeSompi: ULong)

    /**
     * The (?i) flag also lets uppercase hex match, and txIdFrom lowercases the captured id before
     * returning it.
     */
    private val acceptedByConsensusPattern =
        Regex("""(?i)\btransaction\s+([0-9a-f]{64})\s+was already accepted by the consensus\b""")
    private val alreadyInMempoolPattern =
        Regex("""(?i)\btransaction\s+([0-9a-f]{64})\s+is already in the mempool\b""")
    private val spentByMempoolTransactionPattern =
        Regex("""(?i)\balready spent by transaction\s+([0-9a-f]{64})\s+in the mempool\b""")
    /**
     * Group 1 is the paid fee and group 2 the required fee, each a run of decimal digits.
     */
    private val lowFeeRequiredAmountPattern =
        Regex("""(?i)\btransaction\s+has\s+([0-9]+)\s+fees\s+which\s+is\s+under\s+the\s+required\s+amount\s+of\s+([0-9]+)\b""")

    fun acceptedNetworkTxId(error: Throwable): String? {
        /**
         * When both phrases are present, the consensus id is returned in place of the mempool id.
         */
        return acceptedConsensusTxId(error) ?: alreadyInMempoolTxId(error)
    }

    fun acceptedConsensusTxId(error: Throwable): String? {
        return txIdFrom(error, "already accepted by the consensus", acceptedByConsensusPattern)
    }

    fun alreadyInMempoolTxId(error: Throwable): String? {
        return txIdFrom(error, "already in the mempool", alreadyInMempoolPattern)
    }

    fun spentByMempoolTransactionTxId(error: Throwable): String? {
        return txIdFrom(error, "already spent by transaction", spentByMempoolTransactionPattern)
    }

    fun isSpendConflictOrOrphan(error: Throwable): Boolean {
        return spentByMempoolTransactionTxId(error) != null || isOrphanDisallowed(error)
    }

    fun isOrphanDisallowed(error: Throwable): Boolean {
        return text(error).contains("is an orphan where orphan is disallowed", ignoreCase = true)
    }

    fun isStorageMassTooLarge(error: Throwable): Boolean {
        val value = text(error)
        return (value.contains("transient (storage) mass", ignoreCase = true) ||
            value.contains("transaction storage mass", ignoreCase = true)) &&
            value.contains("larger than max allowed size", ignoreCase = true)
    }

    fun isLowFeeRejection(error: Throwable): Boolean {
        val value = text(error).lowercase()
        // Because && binds tighter than ||, any text holding "required amount" sets this flag on
        // its own.
        val mentionsRequiredAmount = value.contains("required amount") ||
            value.contains("under the required amount") && value.contains("compute mass")
        val mentionsFee = value.contains("fee") || value.contains("feerate") || value.contains("minimum relay")
        val mentionsRejection = value.contains("reject") || value.contains("too low") || value.contains("insufficient") ||
            value.contains("below") || value.contains("minimum")
        // A fee word also needs a rejection word, so "fee too low" counts while a bare mention of
        // "fee" does not.
        return mentionsRequiredAmount || mentionsFee && mentionsRejection
    }

    fun lowFeeRequirement(error: Throwable): LowFeeRequirement? {
        val matchResult = lowFeeRequiredAmountPattern.find(text(error)) ?: return null
        // A digit run too large for ULong makes toULongOrNull return null, so the whole result is
        // null.
        val paid = matchResult.groupValues.getOrNull(1)?.toULongOrNull() ?: return null
        val required = matchResult.groupValues.getOrNull(2)?.toULongOrNull() ?: return null
        // A zero paid fee gives null, which keeps the ratio in lowFeeRetryMultiplierFloor from
        // dividing by zero.
        return if (paid == 0UL || required <= paid) null else LowFeeRequirement(paid, required)
    }

    fun lowFeeRetryMultiplierFloor(
        error: Throwable,
        currentMultiplier: Double,
        maxFeeMultiplier: Double,
        safetyMultiplier: Double = 1.10,
    ): Double? {
        val requirement = lowFeeRequirement(error) ?: return null
        val paid = requirement.paidFeeSompi.toDouble()
        val required = requirement.requiredFeeSompi.toDouble()
        if (paid <= 0.0 || required <= 0.0) return null
        // Non-finite multipliers fall back to 1.0.
        val cappedMaximum = maxOf(1.0, maxFeeMultiplier.takeIf { it.isFinite() } ?: 1.0)
        val current = maxOf(1.0, currentMultiplier.takeIf { it.isFinite() } ?: 1.0)
        val safety = maxOf(1.0, safetyMultiplier.takeIf { it.isFinite() } ?: 1.0)
        // For example, with current 1.5, paid 1000, required 2000 and safety 1.10, the product is
        // 3.3; with a max of 3.0 it is clamped to 3.0, and the result is never below 1.0.
        return (current * (required / paid) * safety).coerceIn(1.0, cappedMaximum)
    }

    private fun txIdFrom(
        error: Throwable,
        requiredMarker: String,
        pattern: Regex,
    ): String? {
        val value = text(error)
        // This substring test is case-insensitive and lets text without the marker skip the regex
        // search.
        if (!value.contains(requiredMarker, ignoreCase = true)) return null
        return pattern.find(value)
            ?.groupValues
            ?.getOrNull(1)
            ?.lowercase()
    }

    private fun text(error: Throwable): String {
        // The sequence ends at the first null cause, and a cause with a null message adds an empty
        // line.
        return generateSequence(error) { it.cause }
            .joinToString("\n") { it.message ?: "" }
    }
}
