/*
 * Holds optional values observed after an effect and checks their format. isSafe passes only when
 * every present value matches its pattern; absent values are skipped.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3EffectEvidence(
    val observedTransactionId: String? = null,
    val observedPayloadSha256: String? = null,
    val observedFullAlias: String? = null,
    val peerBindingHash: String? = null
) {
    fun isSafe(): Boolean {
        val sha256 = Regex("^[0-9a-f]{64}$")
        val kbs1Alias = Regex("^crin_[0-9a-f]{16}__kbs1$")
        // Example: evidence with all fields null passes, while a 63-character or uppercase hex
        // transaction id fails.
        return (observedTransactionId == null || sha256.matches(observedTransactionId)) &&
            (observedPayloadSha256 == null || sha256.matches(observedPayloadSha256)) &&
            (observedFullAlias == null || kbs1Alias.matches(observedFullAlias)) &&
            (peerBindingHash == null || sha256.matches(peerBindingHash))
    }
}
