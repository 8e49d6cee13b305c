/*
 * Binds high-water records to one audience, environment, platform and set of trusted signing keys.
 * from builds a scope from a config context by hashing each trust root. The scope digest is
 * computed once, at construction. contains decides whether a verified config belongs under this
 * scope.
 */
package com.alnemex.android.wallet

import java.security.MessageDigest

/**
 * What a high-water record is bound to: audience, environment, platform and the digests of the
 * trusted signing keys.
 */
internal class GuardedMainnetHighWaterScope private constructor(
    private val audience: String,
    private val environment: String,
    private val platform: String,
    private val trustRootDigests: Map<String, ByteArray>,
) {
    /**
     * This is computed once per instance from the fields, which never change.
     */
    val digest: ByteArray = GuardedMainnetHighWaterContract.scopeDigest(audience, environment, platform, trustRootDigests)

    /**
     * Every part must match. A key id that is missing from the trust roots gives null and so
     * false, and the signer's digest must equal the SHA-256 of that root.
     */
    fun contains(config: VerifiedGuardedMainnetConfig): Boolean =
        config.payload.audience == audience &&
            config.payload.environment == environment &&
            config.matchedTarget.platform == platform &&
            trustRootDigests[config.keyId]?.contentEquals(config.signerPublicKeyDigest) == true

    companion object {
        fun from(context: GuardedMainnetConfigContext): GuardedMainnetHighWaterScope =
            GuardedMainnetHighWaterScope(
                audience = context.audience,
                environment = context.environment,
                platform = context.platform,
                trustRootDigests = context.trustRoots.mapValues {
                    // Only the SHA-256 of each root's bytes is kept, under the same key id.
                    MessageDigest.getInstance("SHA-256").digest(it.value)
                },
            )
    }
}
