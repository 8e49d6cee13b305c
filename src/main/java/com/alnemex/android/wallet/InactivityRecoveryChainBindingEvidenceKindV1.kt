/*
 * Maps each chain evidence kind to a lowercase wire string and parses that string back.
 */
package com.alnemex.android.wallet

enum class InactivityRecoveryChainBindingEvidenceKindV1(val wireValue: String) {
    Unknown("unknown"),
    Unspent("unspent"),
    Ready("ready");

    companion object {
        fun parse(value: String): InactivityRecoveryChainBindingEvidenceKindV1 {
            // Matching is exact and case-sensitive, so "Ready" or an empty string throws.
            return entries.singleOrNull { it.wireValue == value } ?: throw IllegalArgumentException("Unsupported chain evidence kind")
        }
    }
}
