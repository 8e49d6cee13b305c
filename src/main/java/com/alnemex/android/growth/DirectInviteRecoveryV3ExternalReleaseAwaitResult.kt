/*
 * Result of awaiting an external release: either Applied, built only through afterExternalResult
 * once the proof, result and request checks pass, or Failed, which wraps a barrier result.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3ExternalReleaseAwaitResult {
    /**
     * Applied is produced only by [afterExternalResult]; its constructor is private.
     */
    class Applied private constructor(
        val request: DirectInviteRecoveryV3DedicatedBarrierRequest,
        private val provenance: Any
    ) : DirectInviteRecoveryV3ExternalReleaseAwaitResult {
        /**
         * Recomputed on each read, this is true only when the stored proof is the marker instance
         * and the request still reports itself as factory-produced.
         */
        val isFactoryProduced: Boolean
            get() = provenance === DIRECT_INVITE_D6_EXTERNAL_RELEASE_APPLIED_PROVENANCE &&
                request.isFactoryProduced

        companion object {
        fun afterExternalResult(
                request: DirectInviteRecoveryV3DedicatedBarrierRequest,
                result: DirectInviteRecoveryV3DedicatedBarrierResult,
                factoryProof: Any
            ): Applied? {
                // This is an identity check (===), so any other object, even an equal one, yields
                // null.
                if (factoryProof !== DIRECT_INVITE_D6_EXTERNAL_RELEASE_APPLIED_PROVENANCE) return null
                if (
                    result !== DirectInviteRecoveryV3DedicatedBarrierResult.Applied ||
                    !request.isFactoryProduced
                ) {
                    return null
                }
                return Applied(
                    request = request,
                    provenance = factoryProof
                )
            }
        }
    }

    /**
     * Unlike Applied, Failed has a public constructor and no provenance check.
     */
    class Failed(
        val result: DirectInviteRecoveryV3BarrierResult
    ) : DirectInviteRecoveryV3ExternalReleaseAwaitResult
}
