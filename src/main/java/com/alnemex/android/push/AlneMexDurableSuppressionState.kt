/*
 * Pairs a list of suppression records with a quarantine flag and its expiry time.
 */
package com.alnemex.android.push

/** Suppression records plus quarantine state. */
data class AlneMexDurableSuppressionState(
    val records: List<AlneMexDurableSuppressionRecord>,
    val quarantineUntilMillis: Long = 0L,
    val quarantined: Boolean = false,
) {
    /**
     * Inclusive expiry: a state still counts as quarantined when nowMillis equals
     * quarantineUntilMillis.
     */
    fun isQuarantined(nowMillis: Long): Boolean = quarantined && quarantineUntilMillis >= nowMillis
}
