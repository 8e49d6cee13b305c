/*
 * The possible results of materializing a remote group visual.
 */
package com.alnemex.android.db

enum class RemoteGroupVisualMaterialization {
    Bound,
    AlreadyBound,
    NotEligible,
    AlreadyClaimedOrTerminal,
    RevisionChanged,
    Failed,
}
