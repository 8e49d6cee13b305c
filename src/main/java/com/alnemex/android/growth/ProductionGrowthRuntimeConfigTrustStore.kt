package com.alnemex.android.growth

/**
 * Trust anchors for signed growth configs in production builds.
 *
 * The production signing key's public half is not part of this source tree, so no key id is
 * trusted here: every envelope is refused as UnknownKey and the growth runtime stays all-off.
 */
object ProductionGrowthRuntimeConfigTrustStore : GrowthRuntimeConfigTrustStore {
    private val rawKeysByAudienceAndKeyId: Map<String, Map<String, ByteArray>> = emptyMap()

    override fun rawEd25519PublicKey(
        keyId: String,
        context: GrowthRuntimeEvaluationContext,
    ): ByteArray? = rawKeysByAudienceAndKeyId[context.audience]?.get(keyId)?.copyOf()
}
