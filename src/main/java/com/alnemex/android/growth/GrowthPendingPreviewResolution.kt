package com.alnemex.android.growth

data class GrowthPendingPreviewResolution(
    val state: GrowthPendingPreviewState,
    val error: GrowthPendingPreviewError? = null,
) {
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
         * These are shared instances for error-free states. Failures go through TransientFailure
         * or terminal().
         */
        val Unresolved = GrowthPendingPreviewResolution(GrowthPendingPreviewState.Unresolved)
        val Resolving = GrowthPendingPreviewResolution(GrowthPendingPreviewState.Resolving)
        val Ready = GrowthPendingPreviewResolution(GrowthPendingPreviewState.Ready)
        val TransientFailure = GrowthPendingPreviewResolution(
            GrowthPendingPreviewState.TransientFailure,
            GrowthPendingPreviewError.Transient,
        )
        /**
         * Every error except Transient. Both init and terminal() check against this set.
         */
        private val terminalErrors = setOf(
            GrowthPendingPreviewError.Expired,
            GrowthPendingPreviewError.Revoked,
            GrowthPendingPreviewError.Consumed,
            GrowthPendingPreviewError.Unknown,
        )

        /**
         * Rejects Transient, so a terminal failure never carries a retryable error.
         */
        fun terminal(error: GrowthPendingPreviewError): GrowthPendingPreviewResolution {
            require(error in terminalErrors)
            return GrowthPendingPreviewResolution(GrowthPendingPreviewState.TerminalFailure, error)
        }
    }
}
