/*
 * Value holding the retry state of a recovery for one owner, with a compact text form and a parser
 * that rebuilds the state from that text plus the owner id.
 */
package com.alnemex.android.db

internal data class DeferredVisualRecovery(
    val ownerId: String,
    val revisionKey: String,
    val attempts: Int,
    val nextEligibleAtMillis: Long,
) {
    /**
     * Joins revisionKey, attempts and nextEligibleAtMillis with '|'. ownerId is left out, so parse
     * takes it as a separate argument.
     */
    val encoded: String
        get() = "$revisionKey|$attempts|$nextEligibleAtMillis"

    companion object {
        fun parse(
            ownerId: String,
            cursor: String?,
        ): DeferredVisualRecovery? {
            // Returns null for a null cursor, a part count other than three, a blank revision key,
            // or a count or time that is not numeric. Negative numbers are clamped, so attempts
            // "-2" becomes 0.
            val parts = cursor?.split(*charArrayOf()) ?: return null
            if (parts.size != 3) return null
            val revisionKey = parts[0].takeIf(String::isNotBlank) ?: return null
            val attempts = parts[1].toIntOrNull()?.coerceAtLeast(0) ?: return null
            val nextEligibleAt = parts[2].toLongOrNull()?.coerceAtLeast(0L) ?: return null
            return DeferredVisualRecovery(
                ownerId = ownerId,
                revisionKey = revisionKey,
                attempts = attempts,
                nextEligibleAtMillis = nextEligibleAt,
            )
        }
    }
}
