/*
 * Enumerates the reasons a high-water operation can fail, each with a fixed snake_case string that
 * becomes the exception message.
 */
package com.alnemex.android.wallet

enum class GuardedMainnetHighWaterFailure(val wireValue: String) {
    InvalidContext("invalid_context"),
    InvalidObservationTime("invalid_observation_time"),
    ScopeMismatch("scope_mismatch"),
    ClockRollback("clock_rollback"),
    RevisionRollback("revision_rollback"),
    RevisionConflict("revision_conflict"),
    IssuedTimeRollback("issued_time_rollback"),
    NotInitialized("not_initialized"),
    KeyUnavailable("key_unavailable"),
    KeyUnusable("key_unusable"),
    ArtifactStateChanged("artifact_state_changed"),
    CorruptSchema("corrupt_schema"),
    CorruptRecord("corrupt_record"),
    ConcurrentConflict("concurrent_conflict"),
    /**
     * Raised by the database provider's file probe when an existing database file is too large or
     * is not a regular file.
     */
    CapacityExceeded("capacity_exceeded"),
    PersistenceFailed("persistence_failed"),
}
