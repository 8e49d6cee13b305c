/*
 * Looks up raw Ed25519 public key bytes for a key id and evaluation context, or null.
 */
package com.alnemex.android.growth

interface GrowthRuntimeConfigTrustStore {
    fun rawEd25519PublicKey(
        keyId: String,
        context: GrowthRuntimeEvaluationContext,
    ): ByteArray?
}
