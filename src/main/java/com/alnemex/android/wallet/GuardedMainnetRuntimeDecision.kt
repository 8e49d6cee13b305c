/*
 * Outcome of a guarded mainnet runtime check, built only through the internal factories. A blocked
 * decision carries a failure and an optional detail but no request. An evaluated decision carries
 * a request and no failure.
 */
package com.alnemex.android.wallet

class GuardedMainnetRuntimeDecision private constructor(
    val status: GuardedMainnetRuntimeStatus,
    val failure: GuardedMainnetRuntimeFailure?,
    val failureDetail: String?,
    val request: GuardedMainnetRecordedRemoteFundingRequest?,
) {
    /**
     * The kill switch counts as active unless a request exists and asks for new funding, so every
     * blocked decision reports it active.
     */
    val newFundingKillSwitchActive: Boolean
        get() = request?.directive != GuardedMainnetRemoteFundingDirective.RequestNewFunding

    internal companion object {
        fun blocked(
            failure: GuardedMainnetRuntimeFailure,
            detail: String? = null,
        ): GuardedMainnetRuntimeDecision = GuardedMainnetRuntimeDecision(
            status = GuardedMainnetRuntimeStatus.Blocked,
            failure = failure,
            failureDetail = detail,
            request = null,
        )

        fun evaluated(
            request: GuardedMainnetRecordedRemoteFundingRequest,
        ): GuardedMainnetRuntimeDecision = GuardedMainnetRuntimeDecision(
            status = GuardedMainnetRuntimeStatus.Evaluated,
            failure = null,
            failureDetail = null,
            request = request,
        )
    }
}
