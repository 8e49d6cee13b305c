/*
 * Pairs one compartment with its addresses, which the overview builder deduplicates and sorts.
 */
package com.alnemex.android.wallet

data class WalletReadOnlyCompartmentSummary(
    val compartment: WalletReadOnlyCompartment,
    val addresses: List<WalletReadOnlyAddress>,
)
