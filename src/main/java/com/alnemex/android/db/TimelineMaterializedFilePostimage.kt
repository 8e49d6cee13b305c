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

/** Bound and NotRequired settle as the caller asked; debt and a changed revision do not. */
val TimelineMaterializedFilePostimage.canPublishSettledMaterialization: Boolean
    get() = this == TimelineMaterializedFilePostimage.Bound || this == TimelineMaterializedFilePostimage.NotRequired
