/*
 * Result of waiting after an external release: either Confirmed, tied to an exact local
 * confirmation, or Failed, wrapping a barrier result. Confirmed can be built only through
 * afterLocalConfirmation. That factory requires the D6 provenance token by reference identity and
 * an applied result that reports factory production.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3PostExternalAwaitResult {
    class Confirmed private constructor(
        val confirmation: DirectInviteRecoveryV3LocalConfirmation.Exact,
        private val applied: DirectInviteRecoveryV3ExternalReleaseAwaitResult.Applied,
        private val provenance: Any,
    ) : DirectInviteRecoveryV3PostExternalAwaitResult {
        /**
         * Repeats the construction checks each time it is called, reading the current value of
         * applied.isFactoryProduced.
         */
        fun isFactoryProduced(): Boolean =
            provenance === DIRECT_INVITE_D6_POST_EXTERNAL_CONFIRMED_PROVENANCE &&
                applied.isFactoryProduced

        companion object {
            fun afterLocalConfirmation(
                confirmation: DirectInviteRecoveryV3LocalConfirmation.Exact,
                applied: DirectInviteRecoveryV3ExternalReleaseAwaitResult.Applied,
                factoryProof: Any,
            ): Confirmed? {
                // === compares references, so an object that looks equal but is a different
                // instance does not pass.
                return if (
                    factoryProof === DIRECT_INVITE_D6_POST_EXTERNAL_CONFIRMED_PROVENANCE &&
                    applied.isFactoryProduced
                ) {
                    Confirmed(confirmation, applied, factoryProof)
                } else {
                    null
                }
            }
        }
    }

    /**
     * Failed has a public constructor and no provenance check.
     */
    class Failed(
        val result: DirectInviteRecoveryV3BarrierResult,
    ) : DirectInviteRecoveryV3PostExternalAwaitResult
}
