/*
 * Lists the possible outcomes of one visual recovery attempt.
 */
package com.alnemex.android.db

internal enum class VisualRecoveryResult {
    Bound,
    Missing,
    Invalid,
    StaleRevision,
    NotApplicable,
}
