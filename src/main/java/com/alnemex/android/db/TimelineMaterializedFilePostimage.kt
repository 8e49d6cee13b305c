package com.alnemex.android.db

/**
 * Any exhaustive when over this enum must handle each added case.
 */
enum class TimelineMaterializedFilePostimage {
    Bound,
    TerminalDebt,
    NotRequired,
    RevisionChanged,
}
