/*
 * Pairs a preview state with the error that explains it, and init rejects any mismatched pair.
 * Error-free states use the shared companion instances; failures use transientFailure or
 * terminal(), which checks the error before construction.
 */
package com.alnemex.android.growth

data class GrowthPendingPreviewResolution(
    val state: GrowthPendingPreviewState,
    val error: GrowthPendingPreviewError? = null,
) {
    /**
     * For example, TerminalFailure with Transient, or Ready with Expired, throws
     * IllegalArgumentException.
     */
    init {
        // Failure states must carry a matching error; all other states must carry none.
        require(
            (state == GrowthPendingPreviewState.TransientFailure && error == GrowthPendingPreviewError.Transient) ||
                (state == GrowthPendingPreviewState.TerminalFailure && error in terminalErrors) ||
                (state !in setOf(GrowthPendingPreviewState.TransientFailure, GrowthPendingPreviewState.TerminalFailure) &&
                    error == null),
        )
    }

    companion object {
        /**
         * These are shared instances for error-free states. Failures go through transientFailure
         * or terminal().
         */
        val unresolved = GrowthPendingPreviewResolution(GrowthPendingPreviewState.Unresolved)
        val resolving = GrowthPendingPreviewResolution(GrowthPendingPreviewState.Resolving)
        val ready = GrowthPendingPreviewResolution(GrowthPendingPreviewState.Ready)
        val transientFailure = GrowthPendingPreviewResolution(
            GrowthPendingPreviewState.TransientFailure,
            GrowthPendingPreviewError.Transient,
        )
        /**
         * Holds every error except Transient. It is initialised after the shared instances above,
         * which works only because none of them reaches this check in init; a terminal instance
         * placed above it would find it uninitialised.
         */
        private val terminalErrors = setOf(
            GrowthPendingPreviewError.Expired,
            GrowthPendingPreviewError.Revoked,
            GrowthPendingPreviewError.Consumed,
            GrowthPendingPreviewError.Unknown,
        )

        /**
         * Fails with IllegalArgumentException for Transient before the constructor runs its own
         * check.
         */
        fun terminal(error: GrowthPendingPreviewError): GrowthPendingPreviewResolution {
            require(error in terminalErrors)
            return GrowthPendingPreviewResolution(GrowthPendingPreviewState.TerminalFailure, error)
        }
    }
}
