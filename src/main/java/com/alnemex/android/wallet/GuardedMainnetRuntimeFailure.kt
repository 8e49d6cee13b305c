/*
 * Reasons a runtime decision can be blocked, each with a snake_case wire string. Only decisions
 * built by the blocked factory carry one of these; evaluated decisions leave the failure null.
 */
package com.alnemex.android.wallet

enum class GuardedMainnetRuntimeFailure(
    val wireValue: String,
) {
    RefreshInProgress("refresh_in_progress"),
    InvalidContext("invalid_context"),
    ScopeMismatch("scope_mismatch"),
    ObservationFailed("observation_failed"),
    InvalidObservation("invalid_observation"),
    FetchFailed("fetch_failed"),
    FetchTimedOut("fetch_timed_out"),
    InvalidFetchResponse("invalid_fetch_response"),
    ResponseTooLarge("response_too_large"),
    CacheMiss("cache_miss"),
    VerificationObservationFailed("verification_observation_failed"),
    VerificationRejected("verification_rejected"),
    RecordFailed("record_failed"),
    RecordMismatch("record_mismatch"),
    FinalObservationFailed("final_observation_failed"),
    StaleAfterRecord("stale_after_record"),
}
